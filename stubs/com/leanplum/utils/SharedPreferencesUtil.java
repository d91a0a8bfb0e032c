/*
 * Stand-in for the Leanplum SDK's preferences helper (see Leanplum): reads and writes the named
 * SharedPreferences of the app.
 */
package com.leanplum.utils;

import android.content.Context;

public class SharedPreferencesUtil {
    public static String getString(Context context, String sharedPreferenceName, String key) {
        return context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setString(Context context, String sharedPreferenceName, String key, String value) {
        context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
