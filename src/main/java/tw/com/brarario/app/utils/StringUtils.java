/*
 * Null-safe emptiness test: null and "" count as empty, whitespace does not.
 */
package tw.com.brarario.app.utils;

public class StringUtils {
	public static final boolean isEmpty(final String string) {
        return string == null || string.equals("");
    }
}
