package app.util;

public class ServerUrl {
    /**
     * The wallet server's base URL, which BaseApp.applyServerUrl sets. It starts as an empty string.
     */
    public static String value = "";
}
