package display;

/**
 * Gives the title of a notification that has none of its own.
 */
public interface DefaultTitleProvider {
    /**
     * Returns the default notification title.
     *
     * @return the title
     */
    String getDefaultTitle();
}
