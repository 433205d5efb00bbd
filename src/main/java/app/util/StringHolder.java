package app.util;

public class StringHolder {
    /**
     * Process-wide mutable value shared through a static field. It starts as an empty string.
     */
    public static String value = "";
}
