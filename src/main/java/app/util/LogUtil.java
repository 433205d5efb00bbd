/*
 * Logging entry points with empty bodies, so every call discards its tag and message.
 */
package app.util;

public class LogUtil {

    public static void logDebug(String tag, String message) {
    }

    public static void logWarning(String tag, String message) {
    }

    public static void logError(String tag, String message) {
    }
}
