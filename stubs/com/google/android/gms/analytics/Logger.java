// Stand-in for Google Analytics v4 (not served): the log level of the analytics stand-in.
package com.google.android.gms.analytics;

/** Sets how much the analytics stand-in logs. */
public interface Logger {
    void setLogLevel(int level);

    class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;
    }
}
