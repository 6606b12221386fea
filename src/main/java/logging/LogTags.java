package logging;

/**
 * The log tag of the push SDK.
 */
public final class LogTags {

    private LogTags() {
    }

    /**
     * Returns the tag the SDK logs under.
     *
     * @return the tag
     */
    public static String tag() {
        return "PribeLixSdk";
    }
}
