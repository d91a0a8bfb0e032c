package com.Mirenix.BackgroundSync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.worklight.common.Logger;

/**
 * Service to handle when the OS tries to create a sync account,
 * it instantiates the authenticator.
 */
public class SyncAccountService extends Service
{
    private static final String TAG = "MirenixSyncAccount";
    private Logger LOGGER = Logger.getInstance(TAG);

    /**
     * Created in onCreate. onBind returns its binder and relies on onCreate having run first.
     */
    private SyncAuthenticator mAuthenticator;
    @Override
    public void onCreate()
    {
        LOGGER.info("Service created");
        mAuthenticator = new SyncAuthenticator(this);
    }
    @Override
    public void onDestroy()
    {
        // Only logs. No resources are released.
        LOGGER.info("Service destroyed");
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        return mAuthenticator.getIBinder();
    }
}
