package com.Mirenix;

/**
 * Build values read by reflection through Cordova's BuildHelper.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.Mirenix";
}
