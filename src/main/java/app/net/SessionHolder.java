package app.net;

/**
 * Process-wide mutable state with no locking. Both fields are null until assigned.
 */
public class SessionHolder {
    public static String csrfToken;
    public static String cookie;
}
