package com.melbevia.venuezone.utils;

/**
 * Customized Log Utility; all output is currently disabled.
 */
public final class Logger {
    /**
     * Call sites still build their message strings, but every method below discards them, so
     * nothing reaches logcat.
     */
    private final static String TAG = "venuezone-test";
    private static final boolean wtfEnabled = false;
    private static final boolean debugEnabled = true;
    private static final boolean verboseEnabled = false;
    private static final boolean infoEnabled = false;
    private static final boolean warningEnabled = false;
    private static final boolean DEBUG = true;

    /**
     * Constructor of the class
     */
    private Logger() {
        // Not instantiable.
    }

    /**
     * Does nothing; logging is disabled.
     *
     * @param message error message
     */
    public synchronized static void wtf(final String message) {
    }

    /**
     * Does nothing; logging is disabled.
     *
     * @param message error message
     */
    public synchronized static void e(final String message) {
    }


    /**
     * Does nothing; logging is disabled.
     *
     * @param message warning message
     */
    public synchronized static void w(final String message) {
    }


    /**
     * Does nothing; logging is disabled.
     *
     * @param message information message
     */
    public synchronized static void i(final String message) {
    }

    /**
     * Does nothing; logging is disabled.
     *
     * @param message debug message
     */
    public synchronized static void d(final String message) {
    }

    /**
     * Does nothing; logging is disabled.
     *
     * @param message verbose message
     */
    public synchronized static void v(final String message) {
    }
}
