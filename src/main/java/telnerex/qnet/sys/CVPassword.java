/*
 * Declares two instance methods that map a string to a string and are implemented in native code
 * rather than Java.
 */
package telnerex.qnet.sys;

public class CVPassword {
    public native String decrypt(String input);
    public native String encrypt(String input);
}
