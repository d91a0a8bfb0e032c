/*
 * Stand-in for the MobileFirst (Worklight) runtime's WLConfig. The root URL of the MobileFirst
 * server comes from the setting (system property) wl.rootURL, which points at this machine; the
 * example session and the tests set it to the sync server stand-in they start.
 */
package com.worklight.common;

public class WLConfig {
    public static final String ROOT_URL_SETTING = "wl.rootURL";
    private static final WLConfig INSTANCE = new WLConfig();

    public static WLConfig getInstance() {
        return INSTANCE;
    }

    public String getRootURL() {
        return System.getProperty(ROOT_URL_SETTING, "http://localhost:10080/Mirenix");
    }
}
