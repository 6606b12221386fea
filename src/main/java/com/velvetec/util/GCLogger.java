package com.velvetec.util;

import android.content.Context;
import android.util.Log;

import com.velvetec.client.VelveTecClientListenerWrapper;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * The library's log: each line goes to Timber, to the in-memory log sent with the next engine
 * request, and, while a transaction's log is open, to that transaction's log file.
 */
public class GCLogger {
    private static final String TAG = "VelveTec";
    private static final StringBuilder logs = new StringBuilder();
    private static String openLog;

    /** Logs an information line; fmt is a MessageFormat pattern when args are given. */
    public static void info(String fmt, Object... args) {
        log(Log.INFO, "INFO", fmt, args);
    }

    /** Logs a warning. */
    public static void warn(String fmt, Object... args) {
        log(Log.WARN, "WARN", fmt, args);
    }

    /** Logs a caught exception. */
    public static void excp(String fmt, Object... args) {
        log(Log.WARN, "EXCP", fmt, args);
    }

    /** Logs a critical failure. */
    public static void crit(String fmt, Object... args) {
        log(Log.ERROR, "CRIT", fmt, args);
    }

    /** Logs an error. */
    public static void erro(String fmt, Object... args) {
        log(Log.ERROR, "ERRO", fmt, args);
    }

    private static synchronized void log(int priority, String level, String fmt, Object... args) {
        String text = String.valueOf(fmt);
        if (args != null && args.length > 0) {
            try {
                text = MessageFormat.format(text.replace("'", "''"), args);
            } catch (IllegalArgumentException e) {
                // not a valid pattern: keep the text as it is
            }
        }
        Timber.tag(TAG).log(priority, "%s", text);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + level + " " + text;
        logs.append(line).append('\n');
        Context context = WeakContext.getContext();
        if (openLog != null && context != null) {
            FileUtils.append(context, openLog, new String[] {line});
        }
    }

    /**
     * @return the lines logged since the last {@link #clear()}
     */
    public static synchronized String getLogs() {
        return logs.toString();
    }

    /**
     * Empties the in-memory log.
     */
    public static synchronized void clear() {
        logs.setLength(0);
    }

    /**
     * Opens (start) or closes the log file of a transaction, named LOG_PREFIX + uuid.
     */
    public static synchronized void triggerStoreLog(boolean start, String uuid) {
        String name = VelveTecClientListenerWrapper.LOG_PREFIX + uuid;
        if (start) {
            openLog = name;
        } else if (name.equals(openLog)) {
            openLog = null;
        }
    }
}
