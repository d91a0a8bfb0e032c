/*
 * Stand-in for the Leanplum SDK's activity helper (see Leanplum): without in-app messages there is
 * no activity to follow, so enabling the lifecycle callbacks is only logged.
 */
package com.leanplum;

import android.app.Application;
import android.util.Log;

public class LeanplumActivityHelper {
    public static void enableLifecycleCallbacks(Application application) {
        Log.i("Leanplum", "Lifecycle callbacks enabled for " + application.getPackageName());
    }
}
