/*
 * Shared timing values in milliseconds, a 35-minute total and a one-second tick, plus a
 * three-state result enum.
 */
package com.obtenor.androidcommons.util;

import java.util.concurrent.TimeUnit;

public final class MagentaConstants {

    private MagentaConstants() {
    }

    public static final long TESTING_TOTAL_TIME = TimeUnit.MINUTES.toMillis(35);
    public static final long TICK_INTERVAL = TimeUnit.SECONDS.toMillis(1);

    public enum TestResult {
        NONE,
        FAILED,
        SUCCESS,
    }
}
