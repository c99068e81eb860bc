package com.dortefen.xxzl.dayu.util;

/**
 * Facade for logging from within the SDK.
 */
public class Logger {
    /**
     * Interface of SDK-internal logging operations.
     */
    protected interface LogSink {
        /**
         * Logs a message with the given tag.
         */
        public void logTagged(String tag, String message);

        /**
         * Logs an exception.
         */
        public void logException(Exception e);

        /**
         * Returns a string describing the specified object.
         */
        public String describe(Object object);
    }

    /**
     * Implementation of LogSink does nothing.
     */
    protected static class NoOpLogSink implements LogSink {

        @Override
        public void logTagged(String tag, String message) {
            // do nothing
        }

        @Override
        public void logException(Exception e) {
            // do nothing
        }

        @Override
        public String describe(Object object) {
            return "";
        }
    }

    public static String TAG = "ADSDK";

    protected static LogSink sink = new NoOpLogSink();

    public static void logException(Exception e) {
        sink.logException(e);
    }

    public static void logObject(Object object) {
        logMessage(describe(object));
    }

    public static void logMessage(String message) {
        sink.logTagged(TAG, message);
    }

    public static void logTagged(String tag, String message) {
        sink.logTagged(tag, message);
    }

    public static String describe(Object object) {
        return sink.describe(object);
    }

}
