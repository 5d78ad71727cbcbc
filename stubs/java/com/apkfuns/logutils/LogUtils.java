// Stand-in for the LogUtils logging library (com.apkfuns.logutils): writes to android.util.Log when allowed.
package com.apkfuns.logutils;

import android.util.Log;

public class LogUtils {
    private static final LogConfig config = new LogConfig();

    public static LogConfig getLogConfig() {
        return config;
    }

    public static Printer tag(String tag) {
        return new Printer(tag);
    }

    public static void i(Object msg) {
        tag("LogUtils").i(msg);
    }

    public static class LogConfig {
        private boolean allowLog = true;

        public LogConfig configAllowLog(boolean allowLog) {
            this.allowLog = allowLog;
            return this;
        }
    }

    public static class Printer {
        private final String tag;

        Printer(String tag) {
            this.tag = tag;
        }

        public void i(Object msg) {
            if (config.allowLog) {
                // Logs String.valueOf(msg) unchanged, whereas the real library formats objects
                // such as collections before logging them.
                Log.i(tag, String.valueOf(msg));
            }
        }

        public void e(Object msg) {
            if (config.allowLog) {
                Log.e(tag, String.valueOf(msg));
            }
        }
    }
}
