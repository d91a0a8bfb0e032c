/*
 * Stand-in for the MobileFirst (Worklight) hybrid runtime's WL. sendActionToJS hands the action and
 * its payload to the web part, which is not in this repository: the hand-over is logged.
 */
package com.worklight.androidgap.api;

import android.util.Log;

import org.json.JSONObject;

public class WL {
    private static final WL INSTANCE = new WL();

    public static WL getInstance() {
        return INSTANCE;
    }

    public void sendActionToJS(String action, JSONObject data) {
        Log.i("WL", "sendActionToJS: " + action + " " + data);
    }

    /** The web part's start page, as the runtime serves it from the app's assets. */
    public String getMainHtmlFilePath() {
        return "file:///android_asset/www/index.html";
    }
}
