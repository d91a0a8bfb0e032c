/*
 * Stand-in for the Leanplum SDK (a marketing and messaging service): its start never completes
 * here without its service. No service is contacted: variables keep the values they are defined
 * with, variables-changed handlers run once the session has started (at once when added after
 * that), the device id is made once and kept, and events, states and user data are logged.
 */
package com.leanplum;

import android.content.Context;
import android.util.Log;

import com.leanplum.callbacks.VariablesChangedCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Leanplum {
    private static final String TAG = "Leanplum";
    private static final String PREFS_NAME = "__leanplum__";
    private static Context context;
    private static boolean started = false;
    private static final List<VariablesChangedCallback> handlers = new ArrayList<VariablesChangedCallback>();

    public static void setApplicationContext(Context applicationContext) {
        context = applicationContext;
    }

    public static void setAppIdForDevelopmentMode(String appId, String accessKey) {
        Log.i(TAG, "App id " + appId + " in development mode");
    }

    public static void setAppIdForProductionMode(String appId, String accessKey) {
        Log.i(TAG, "App id " + appId + " in production mode");
    }

    public static void setDeviceIdMode(LeanplumDeviceIdMode mode) {
        Log.i(TAG, "Device id mode " + mode);
    }

    public static synchronized void start(Context startContext, String userId, Map<String, ?> attributes) {
        if (context == null) {
            context = startContext.getApplicationContext();
        }
        Log.i(TAG, "Session started for user " + (userId != null ? userId : getDeviceId()) + " with attributes " + attributes);
        started = true;
        for (VariablesChangedCallback handler : new ArrayList<VariablesChangedCallback>(handlers)) {
            handler.variablesChanged();
        }
    }

    /** Made on first use and kept in the app's preferences. */
    public static synchronized String getDeviceId() {
        if (context == null) {
            return null;
        }
        String deviceId = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("deviceId", deviceId).commit();
        }
        return deviceId;
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "User id set to " + userId);
    }

    public static void setUserAttributes(Map<String, ?> attributes) {
        Log.i(TAG, "User attributes set to " + attributes);
    }

    public static void track(String event) {
        Log.i(TAG, "Tracked event " + event);
    }

    public static void track(String event, Map<String, ?> params) {
        Log.i(TAG, "Tracked event " + event + " with " + params);
    }

    public static void advanceTo(String state, String info, Map<String, ?> params) {
        Log.i(TAG, "Advanced to state " + state + " (" + info + ") with " + params);
    }

    public static void forceContentUpdate() {
        Log.i(TAG, "Content update: no service overrides the variables");
    }

    public static synchronized void addVariablesChangedHandler(VariablesChangedCallback handler) {
        handlers.add(handler);
        if (started) {
            handler.variablesChanged();
        }
    }
}
