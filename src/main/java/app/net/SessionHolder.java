package app.net;

/**
 * Process-wide mutable state with no locking. The fields are null until
 * EnvironmentViewModel.loadEnvironment() assigns the site base URL.
 */
public class SessionHolder {
    /** The site base URL, ending with "/". */
    public static String BASE_URL;
    public static String overrideBaseUrl;
    public static String defaultBaseUrl;
}
