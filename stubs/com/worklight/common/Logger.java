/*
 * Stand-in for the MobileFirst (Worklight) hybrid runtime's Logger: its SDK needs native libraries
 * for Android devices and a MobileFirst server. Each message goes to android.util.Log under the
 * logger's name.
 */
package com.worklight.common;

import android.util.Log;

public class Logger {
    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getInstance(String name) {
        return new Logger(name);
    }

    public void debug(String message) {
        Log.d(name, message);
    }

    public void info(String message) {
        Log.i(name, message);
    }

    public void warn(String message) {
        Log.w(name, message);
    }

    public void error(String message) {
        Log.e(name, message);
    }

    public void error(String message, Throwable t) {
        Log.e(name, message, t);
    }
}
