package app.config;

/** Site addresses; set from the current environment by EnvironmentViewModel.loadEnvironment(). */
public class Url {
    /** The main site's base URL, ending with "/". */
    public static String MainPage;
}
