/*
 * Lets the web layer save or clear the sync account's background-sync credentials, register a sync
 * listener, query whether sync is enabled, running or pending, and negotiate with a running
 * background sync through block and unblock requests. The negotiation state is the account's
 * "syncStartTime" user data. A value of 0 means no block. A positive value is a timestamp written
 * when the foreground side took over. A negative value (-1) marks a block granted while no caller
 * sync follows. A waiting block keeps the JavaScript callback open while a Timer task polls once a
 * second, then sends the final status.
 */
package com.Mirenix.BackgroundSync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.Mirenix.LoggingConst;
import com.worklight.common.Logger;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that controls the background sync account and its sync status.
 */
public class BackgroundSyncAPIPlugin extends CordovaPlugin {

    private static final Logger LOGGER = Logger.getInstance("MirenixSync");

    /**
     * Used by getSyncAccount; the static unblockBackgroundSync has no instance and reads the same
     * constant straight from the adapter.
     */
    final String ACCOUNT_TYPE = BackgroundSyncAdapter.SYNC_ACCOUNT_TYPE;


    /**
     * Polled by a Timer while a "block" request waits on a running background sync; it holds
     * everything needed to send the final result on the still-open callback.
     */
    private class WaitOnBackgroundSync extends TimerTask {

        CallbackContext callbackContext = null;
        AccountManager accountManager = null;
        Account account = null;
        Timer timer = null;
        /**
         * True when the caller will sync itself after the block; this decides whether the stored
         * marker becomes the finish time or -1.
         */
        boolean syncing = false;
        JSONObject status = null;

        public WaitOnBackgroundSync(CallbackContext callbackContext, AccountManager accountManager, Account account, Timer timer, boolean syncing, JSONObject status) {
            this.callbackContext = callbackContext;
            this.accountManager = accountManager;
            this.account = account;
            this.timer = timer;
            this.syncing = syncing;
            this.status = status;
        }

        /**
         * Sends the final, non-kept result with canSync true and persists syncStartTime. It then
         * stops the timer so run is not called again and drops the static reference. A
         * JSONException is reported on the same callback, and the timer is still cancelled.
         */
        public void complete(long syncStartTime) {
            try {
                updateStatus(this.callbackContext, this.accountManager, this.account, this.status, true, syncStartTime);
            } catch (JSONException e) {
                this.callbackContext.error("Error invoking background sync API: " + e.getLocalizedMessage() + "\n" + e.getStackTrace());
            }

            timer.cancel();
            waitTask = null;
        }

        @Override
        public void run() {

            if (LoggingConst.LoggingEnabled) {
                Log.i("MirenixSync", "[Android background sync api], starting task, executing");
            }

            // The stored value is the timestamp written when the block began, so the timeout
            // counts from that moment; a missing value parses as 0, which treats the wait as long
            // expired.
            String value = this.accountManager.getUserData(this.account, "syncStartTime");
            long syncStartTime = value == null ? 0 : Long.parseLong(value);
            long date = new Date().getTime();
            // Finish once the background sync has stopped or after waiting two minutes
            if (!BackgroundSyncAdapter.backgroundSyncIsRunning(this.accountManager, this.account) || ((date - syncStartTime) > BackgroundSyncAdapter.SYNC_TIMEOUT_MILLIS)) {
                // Example: if the caller is syncing and the sync stops at time T, the marker and
                // the reported syncStartTime become T. If the caller is not syncing, they become
                // -1, which unblock or unblockBackgroundSync later reset to 0.
                complete(this.syncing ? date : -1);
            }
        }

    }

    /**
     * Static, so it is shared across plugin instances; each waiting block replaces it, and
     * complete clears it.
     */
    private static WaitOnBackgroundSync waitTask = null;
    /**
     * Clears only a negative marker (ended block) back to 0; a positive timestamp from an active
     * block is left in place.
     */
    public static void unblockBackgroundSync(Context context) {

        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccountsByType(BackgroundSyncAdapter.SYNC_ACCOUNT_TYPE);
        Account account = null;
        // Only the first account of the sync type is examined, as in getSyncAccount; with no
        // account nothing happens.
        if (accounts.length >= 1) {

            account = accounts[0];
            String value = accountManager.getUserData(account, "syncStartTime");
            long syncStartTime = value == null ? 0 : Long.parseLong(value);
            if (syncStartTime < 0) {
                accountManager.setUserData(account, "syncStartTime", "0");
            }
        }

    }

    /**
     * Records canSync and syncStartTime in the status, persists the time as the new marker and
     * sends a final success, which also closes a callback that a waiting block kept open.
     */
    private static void updateStatus(CallbackContext callbackContext, AccountManager accountManager, Account account, JSONObject status, boolean canSync, long syncStartTime) throws JSONException {
        status.put("canSync", canSync);
        status.put("syncStartTime", syncStartTime);
        accountManager.setUserData(account, "syncStartTime", String.valueOf(syncStartTime));

        callbackContext.success(status);

    }

    /**
     * Unknown actions report an error and return false; the other branches return true and report
     * their own failures through callbackContext.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        LOGGER.debug("[Android Native Plugin]# Launching PriApp Background sync operation, execute, action running '" + action + "'");

        if (action.equals("setSyncCredentials"))
        {

            try {

                JSONObject credentials = args.getJSONObject(0);
                // get throws for a missing key, so a missing userId, deviceKey or
                // encryptedDeviceKey lands in the catch below with nothing saved.
                String userId            = String.valueOf(credentials.get("userId"));
                String deviceKey         = String.valueOf(credentials.get("deviceKey"));
                String encryptedDeviceKey= String.valueOf(credentials.get("encryptedDeviceKey"));
                // Sync stays enabled unless the caller passes enabled false.
                boolean enable = true;

                if (credentials.has("enabled")) {
                    enable = credentials.getBoolean("enabled");
                }


                // Currently we only store a single account.
                AccountManager accountManager = getAccountManager();
                Account sync = getSyncAccount(accountManager);
                if (null != sync) {

                    accountManager.setUserData(sync, "deviceKey", deviceKey);
                    accountManager.setUserData(sync, "encryptedDeviceKey", encryptedDeviceKey);

                    accountManager.setUserData(sync, "userId", userId);

                    // Marks the account syncable (1) or not (0) for the adapter's authority;
                    // requestBackgroundSyncStatus reads this back as "enabled".
                    ContentResolver.setIsSyncable(sync, BackgroundSyncAdapter.SYNC_AUTHORITY, enable ? 1 : 0);

                    callbackContext.success(0);


                }
                else {
                    callbackContext.error("No sync account was found.  The background sync credentials were not saved.");
                }



            } catch (Exception ex) {
                callbackContext.error("Failed to save sync credentials: " + ex.getLocalizedMessage());
            }

        }
        else if (action.equals("clearSyncSettings")) {

            try {

                AccountManager accountManager = getAccountManager();
                Account sync = getSyncAccount(accountManager);
                if (null != sync) {

                    // All four keys are cleared, including the block marker, so later reads get
                    // null and treat the marker as 0.
                    accountManager.setUserData(sync, "deviceKey", null);
                    accountManager.setUserData(sync, "encryptedDeviceKey",null);
                    accountManager.setUserData(sync, "syncStartTime", null);
                    accountManager.setUserData(sync, "userId", null);

                    callbackContext.success(0);

                }
                else {
                    callbackContext.error("No sync account was found.  The background sync credentials were not reset.");
                }


            } catch (Exception ex) {
                callbackContext.error("Failed to save sync credentials: " + ex.getLocalizedMessage());
            }

        }
        else if (action.equals("updateSyncStatus")) {

            try {

                AccountManager accountManager = getAccountManager();
                Account sync = getSyncAccount(accountManager);
                JSONObject status = new JSONObject();
                if (null != sync) {

                    String value = accountManager.getUserData(sync, "syncStartTime");
                    // An absent marker counts as 0, meaning no block.
                    long syncStartTime = value == null ? 0 : Long.parseLong(value);

                    JSONObject jsonObj = args.getJSONObject(0);
                    String request = jsonObj.getString("request");

                    // syncing defaults to false here, and wait defaults to true for block
                    // requests.
                    Boolean syncing = jsonObj.has("syncing") ? jsonObj.getBoolean("syncing") : false;

                    if (request.equals("block")) {
                        Boolean blocking = jsonObj.has("wait") ? jsonObj.getBoolean("wait") : true;
                        long date = new Date().getTime();
                        boolean doit = false;
                        // Only a running background sync needs a wait; otherwise the block is
                        // granted at once below with marker -1.
                        if (BackgroundSyncAdapter.backgroundSyncIsRunning(accountManager, sync))
                        {
                            doit = true;

                        }

                        if (doit) {
                            if (blocking) {

                                // Stamps the block start so the wait task's timeout counts from
                                // now.
                                accountManager.setUserData(sync, "syncStartTime", String.valueOf(date));
                                Timer timer = new Timer();
                                waitTask = new WaitOnBackgroundSync(callbackContext, accountManager, sync, timer, syncing, status);
                                // First poll after 5 seconds, then every second until complete
                                // cancels the timer.
                                timer.schedule(waitTask, 1000 * 5, 1000);

                                // Interim answer: canSync false with keepCallback, so the same
                                // callback can still receive the final status from complete.
                                status.put("canSync", false);
                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, status);
                                pluginResult.setKeepCallback(true); // Keep callback
                                callbackContext.sendPluginResult(pluginResult);

                            }
                            else {
                                // The caller declined to wait, so it gets canSync false and the
                                // marker is rewritten unchanged.
                                updateStatus(callbackContext, accountManager, sync, status, false, syncStartTime);
                            }

                        }
                        else {
                            // No background sync is running, so the block is granted immediately
                            // with marker -1.
                            updateStatus(callbackContext, accountManager, sync, status, true, -1);
                        }



                    }
                    else if (request.equals("unblock")) {

                        boolean canSync = false;
                        // A marker of 0 has nothing to clear. A negative marker, or a caller that
                        // synced, is reset to 0 and allowed. A positive marker with syncing false
                        // gives canSync false and the marker is kept.
                        if (syncStartTime == 0) {
                            canSync = true;
                        }
                        else if (syncStartTime < 0 || syncing) {
                            canSync = true;
                            syncStartTime = 0;
                            accountManager.setUserData(sync, "syncStartTime", String.valueOf(syncStartTime));
                        }
                        // Answers directly rather than through updateStatus, so the marker is
                        // written only when it was reset above.
                        status.put("canSync", canSync);
                        status.put("syncStartTime", syncStartTime);
                        callbackContext.success(status);

                    }
                    else {

                        callbackContext.error("Error invoking " + action + " API: Requested action '"+ request + " is not defined.");
                    }


                }
                else {
                    callbackContext.error("Error invoking " + action + " API: Sync account not found.");
                }

            }
            catch (Exception ex) {
                callbackContext.error("Error invoking " + action + " API: " + ex.getLocalizedMessage() + "\n" + ex.getStackTrace());
            }

        }
        else if (action.equals("registerSyncListener")) {

            String callbackKey = args.getString(0);
            if (null != callbackKey) {

                Context context = this.cordova.getActivity().getApplicationContext();
                // No result is sent here; the key and the callback are passed on to
                // BackgroundSyncListener.
                BackgroundSyncListener.registerSyncListener(context, callbackKey, callbackContext);
            }
            else {

                callbackContext.error("Failed to register sync listener: Missing 'name' parameter.");
            }

        }
        else if (action.equals("requestBackgroundSyncStatus")) {
            AccountManager accountManager = getAccountManager();
            Account sync = getSyncAccount(accountManager);
            JSONObject status = new JSONObject();
            String errMsg=null;

            if (null != sync) {

                // getIsSyncable returns a positive value when syncable, 0 when not, and a negative
                // value when unknown; only the syncable case adds the running and pending flags.
                int isEnabled = ContentResolver.getIsSyncable(sync, BackgroundSyncAdapter.SYNC_AUTHORITY);
                if (isEnabled == 0) {

                    if (LoggingConst.LoggingEnabled) {
                        Log.i("MirenixSync", "[Android background sync api], getIsSyncable, sync is disabled");
                    }
                    status.put("enabled", false);
                }
                else if (isEnabled > 0) {

                    status.put("enabled", true);
                    status.put("running", ContentResolver.isSyncActive(sync, BackgroundSyncAdapter.SYNC_AUTHORITY));
                    status.put("pending", ContentResolver.isSyncPending(sync, BackgroundSyncAdapter.SYNC_AUTHORITY));

                }
                else {
                    // In the unknown case the raw value goes into status, but an error is sent
                    // instead, so this status is never returned.
                    status.put("isSyncable", isEnabled);
                    errMsg = "Status of background sync is unknown at this time (" + isEnabled + ").";
                }



            }
            else {
                errMsg = "Error invoking " + action + " API: Sync account not found.";
            }

            // Exactly one of success or error is sent for this action.
            if (null == errMsg) {
                callbackContext.success(status);
            }
            else {
                callbackContext.error(errMsg);
            }

        }
        else
        {
            callbackContext.error("Unknown Action: " + action);
            return false;
        }

        return true;
    }

    private AccountManager getAccountManager() {

        Context context = this.cordova.getActivity().getApplicationContext();
        return (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

    }


    /**
     * Returns the first account of ACCOUNT_TYPE, or null when none exists; extra accounts are only
     * logged, never removed.
     */
    private Account getSyncAccount(AccountManager accountManager) {

        Account account = null;
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length >= 1) {

            account = accounts[0];

            if (accounts.length > 1) {
                LOGGER.warn("Expected one Mirenix sync account, but found " + accounts.length + ". The first one is used.");
            }

        }

        return account;

    }

}
