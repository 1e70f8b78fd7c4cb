/*
 * Looks up a platform class by name, so a caller can catch ClassNotFoundException and skip
 * StrictMode set-up where the class is absent.
 */
package tw.com.brarario.app.utils;

/**
 * Tells whether android.os.StrictMode exists on this platform.
 */
public class StrictModeWrapper {

	/**
	 * Throws when StrictMode is missing (before Gingerbread).
	 */
	public static void checkAvailable() throws ClassNotFoundException {
		Class.forName("android.os.StrictMode");
	}
}
