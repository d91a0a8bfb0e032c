/*
 * Cordova plugin whose get action looks up each argument string as a key in the config preferences
 * and returns the values it finds as one JSON object.
 */
package com.Mirenix;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova ConfigPreferencePlugin class
 *
 */
public class PriGetConfigPreferencesPlugin extends CordovaPlugin {
    
    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext cbCtx) throws JSONException {

        JSONObject response = new JSONObject();

        if (action.equals("get")) {
            try {
                for (int i = 0; i < data.length(); i++) {
                    String key = data.getString(i);
                    String result = preferences.getString(key, null);
                    // Keys with no value are left out: ["a","b"] with only a set returns
                    // {"a":value}.
                    if (result != null)
                        response.put(key, result);
                }

                cbCtx.success(response);
            } catch (Exception e) {
                // Any exception drops the partial result and sends error code 0.
                cbCtx.error(0);
            }
            return true;
        }

        return false;
    }
}
