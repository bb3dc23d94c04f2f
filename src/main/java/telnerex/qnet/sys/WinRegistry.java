/*
 * Reads a string value from the Windows registry by running reg query for one key and value name
 * and scanning its output for the REG_SZ line whose name matches. Only the two hkey codes mapped
 * below are accepted. A failure to run or read the command is logged and leaves the result null.
 */
package telnerex.qnet.sys;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/**
 * Reads registry values through "reg query"; the key is passed as one argument since it holds
 * spaces.
 */
public class WinRegistry {
	static Logger logger = Logger.getLogger(WinRegistry.class.getName());

	/**
	 * Returns the REG_SZ value, or null when the key or the value is absent.
	 */
	public static String readString(int hkey, String key, String valueName)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		String root;
		// Any other hkey throws IllegalArgumentException before a process starts.
		if (hkey == -2147483646) {
			root = "HKEY_LOCAL_MACHINE\\";
		} else if (hkey == -2147483647) {
			root = "HKEY_CURRENT_USER\\";
		} else {
			throw new IllegalArgumentException("hkey=" + hkey);
		}
		String value = null;
		try {
			Process p = new ProcessBuilder("reg", "query", root + key, "/v", valueName).start();
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				// A value line: "    <name>    REG_SZ    <value>"
				String[] parts = line.trim().split("\\s+REG_SZ\\s*", 2);
				// The exit code is not checked: an absent key or value simply yields no matching
				// line and a null result. The last matching line wins.
				if (parts.length == 2 && parts[0].equalsIgnoreCase(valueName)) {
					value = parts[1];
				}
			}
			input.close();
			// Waits only after the output is read to its end.
			p.waitFor();
		} catch (IOException e) {
			logger.info("reg query failed for '" + root + key + "': " + e.getMessage());
		} catch (InterruptedException e) {
			logger.info("reg query interrupted for '" + root + key + "'");
		}
		return value;
	}
}
