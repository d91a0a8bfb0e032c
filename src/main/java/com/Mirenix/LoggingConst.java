package com.Mirenix;

/**
 * Switch for debug logging
 *
 */
public class LoggingConst {
    /**
     * Checked before the optional Log.i calls; false keeps them silent, while other logging still
     * runs.
     */
    public static boolean LoggingEnabled = false;
}
