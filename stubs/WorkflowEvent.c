/*
 * Stand-in for the installation's WorkflowEvent.dll, built by stubs/node.sh with gcc into the file
 * that ExecStartStopCmd loads: gives CVPassword.decrypt, which here returns its input unchanged.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_telnerex_qnet_sys_CVPassword_decrypt(JNIEnv *env, jobject password, jstring input)
{
	return input;
}
