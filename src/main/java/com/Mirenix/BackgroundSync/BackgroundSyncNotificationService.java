package com.Mirenix.BackgroundSync;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.worklight.common.Logger;

/**
 * Bound by the sync adapter for the length of a sync. Each message it sends carries the sync
 * result as its "result" string, which is broadcast in this process as
 * ACTION_BACKGROUND_SYNC_COMPLETE for the registered BackgroundSyncListeners.
 */
public class BackgroundSyncNotificationService extends Service
{
    private static final Logger LOGGER = Logger.getInstance("MirenixSync");

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            LOGGER.info(".. Broadcasting background sync completion.");
            Intent intent = new Intent(BackgroundSyncAdapter.ACTION_BACKGROUND_SYNC_COMPLETE);
            intent.putExtra("result", result);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
