/*
 * Android sync service that creates a single process-wide BackgroundSyncAdapter and hands its
 * binder to the system. onCreate initializes WLClient and builds the adapter under a static lock,
 * so concurrent creations build only one adapter. onBind relies on onCreate having already run,
 * which the service lifecycle ensures.
 */
package com.Mirenix.BackgroundSync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.Mirenix.LoggingConst;
import com.worklight.wlclient.api.WLClient;

/**
 * Service which performs background synchronization.
 * It creates the BackgroundSyncAdapter which does the actual work.
 */
public class BackgroundSyncService extends Service
{
    public static final String TAG = "MirenixSync";

    private static final Object sSyncAdapterLock = new Object();
    private static BackgroundSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        if (LoggingConst.LoggingEnabled) {
            Log.i(TAG, "Android Background Sync, creating sync service");
        }

        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                // The client instance is created before the adapter is built.
                WLClient.createInstance(getApplicationContext());
                sSyncAdapter = new BackgroundSyncAdapter(getApplicationContext(), true);
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent){
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
