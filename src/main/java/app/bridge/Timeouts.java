/*
 * Holds a shared default timeout of ten seconds, kept as 10000 milliseconds.
 */
package app.bridge;

import java.util.concurrent.TimeUnit;

public class Timeouts {
    public static final long defaultTimeoutMillis = TimeUnit.SECONDS.toMillis(10);
}
