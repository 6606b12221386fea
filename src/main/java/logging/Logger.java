package logging;

import timber.log.Timber;

/**
 * The push SDK's log, written through Timber under {@link LogTags#tag()} unless a tag is given.
 */
public final class Logger {

    private Logger() {
    }

    /** Logs at verbose level. */
    public static void verbose(String message) {
        Timber.tag(LogTags.tag()).v(message);
    }

    /** Logs at debug level. */
    public static void debug(String message) {
        Timber.tag(LogTags.tag()).d(message);
    }

    /** Logs at debug level under the given tag. */
    public static void debugWithTag(String tag, String message) {
        Timber.tag(tag).d(message);
    }

    /** Logs at info level. */
    public static void info(String message) {
        Timber.tag(LogTags.tag()).i(message);
    }

    /** Logs at info level. */
    public static void log(String message) {
        info(message);
    }

    /** Logs at warning level. */
    public static void warn(String message) {
        Timber.tag(LogTags.tag()).w(message);
    }

    /** Logs at warning level. */
    public static void warning(String message) {
        warn(message);
    }

    /** Logs at warning level under the given tag. */
    public static void warnWithTag(String tag, String message) {
        Timber.tag(tag).w(message);
    }

    /** Logs at error level. */
    public static void error(String message) {
        Timber.tag(LogTags.tag()).e(message);
    }

    /** Logs an error with its cause. */
    public static void error(String message, Throwable cause) {
        Timber.tag(LogTags.tag()).e(cause, message);
    }

    /** Logs at error level under the given tag. */
    public static void errorWithTag(String tag, String message) {
        Timber.tag(tag).e(message);
    }

    /** Logs a failed operation with its cause. */
    public static void failure(String message, Throwable cause) {
        error(message, cause);
    }

    /** Logs a caught exception. */
    public static void exception(String message, Throwable cause) {
        error(message, cause);
    }
}
