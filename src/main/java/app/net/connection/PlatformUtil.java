/*
 * Static lookups for names, feature support and properties, plus a logging hook; as written each
 * lookup returns a fixed value (null, false or 0, ignoring defaultValue) and printInfo has an
 * empty body.
 */
package app.net.connection;

public class PlatformUtil {

	public static String[] listNames(boolean java) {
		return null;
	}

	public static boolean isSupported(String name) {
		return false;
	}

	public static long getLongProperty(String key, long defaultValue) {
		return 0;
	}

	public static String getPropertyValue(String key) {
		return null;
	}

	public static String getSystemProperty(String key) {
		return null;
	}

	public static void printInfo(String aTag, String aTitle, String aMsg) {
	}

}
