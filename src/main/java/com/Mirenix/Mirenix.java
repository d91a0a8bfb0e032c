package com.Mirenix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.Mirenix.BackgroundSync.BackgroundSyncAPIPlugin;
import com.Mirenix.BackgroundSync.BackgroundSyncAdapter;
import com.Mirenix.BackgroundSync.BackgroundSyncListener;
import com.dynatrace.android.callback.Callback;
import com.worklight.androidgap.api.WL;
import com.worklight.common.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin whose work is in lifecycle hooks: routing the launch intent, a one-time
 * stored-version check, and clearing cookies after a long pause or on destroy.
 */
public class Mirenix extends CordovaPlugin {
    Logger LOGGER = Logger.getInstance(Mirenix.class.getName());
    /**
     * True after onResume, false after onPause.
     */
    public boolean appInForeground = true;
    private static final String PREFS_NAME = "MirenixPrefs";
    private static final String PLUGIN_VERSION_PREF = "pluginversionpref";
    private static final int PLUGIN_VERSION = 1;

    /**
     * Only intents whose data URI starts with this prefix are forwarded to JavaScript; others are
     * ignored.
     */
    private String NOTIFICATIONURL = "priapp://notification";
    private CallbackContext startMiSnapCaptureCallbackContext = null;
    
    String queuedAction = null;
    JSONObject queuedData = null;
    /**
     * Holds the pending cookie cleanup; onResume replaces it because a cancelled Timer cannot
     * schedule again.
     */
    Timer CLEAN_UP = new Timer();

    /**
     * Executes the request.
     *
     * @param action The action to execute.
     * @param args JSONArray of arguments for the plugin.
     * @param cbCtx The callback id used when calling back into JavaScript.
     * @return Always true.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext cbCtx) throws JSONException {
        
        if (LoggingConst.LoggingEnabled) Log.i("Mirenix", "#Mirenix - execute");
        
        // Every action reports as handled and no callback is invoked.
        return true;
    }

    /**
     * Enables cookies, creates the sync account, handles the launch intent and checks the stored plugin version, see {@link CookieManager}
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        
        if (LoggingConst.LoggingEnabled) Log.i("Mirenix", "#Mirenix - startup activity received: MirenixOnCreate");
        Intent intent = null;
        // Without an activity the intent stays null and launch-intent handling below is skipped.
        if(cordova.getActivity() != null){
            intent = cordova.getActivity().getIntent();
            } 
    
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();

        createSyncAccount(getApplicationContext());

        try {
            Application application = cordova.getActivity().getApplication();
            String packageName = application.getPackageName();
            int pushiconId = application.getResources().getIdentifier("pushicon", "drawable", packageName);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        
        // handle intent received during launch
        if(intent!=null)
            handleIntent(intent);

        // enable WebView debugging for debuggable builds
        try {
            // API 19 is the first level with setWebContentsDebuggingEnabled; the flag test limits
            // it to debuggable builds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && (cordova.getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            
            
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        
        // backwards-compatibility check against the stored plugin version
        try  {
            Log.i("Mirenix", String.format("PLUGIN_VERSION: %d", PLUGIN_VERSION));
            Log.i("Mirenix", String.format("this.getPluginVersion(): %d", this.getPluginVersion()));
            // The stored version defaults to 0, so a fresh install or wiped data runs this block
            // once; afterwards 1 is stored and it is skipped.
            if (this.getPluginVersion() < PLUGIN_VERSION)
            {
                
                // On API 26 and above, JavaScript is asked to run "destroyCollection" before the
                // new version is stored.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    WL.getInstance().sendActionToJS("destroyCollection", null);
                }

                
                // Stored only after the action was sent; if sending throws, the old version stays
                // and the check repeats next launch.
                this.setPluginVersion();
            }

        } 
        catch(Exception ex)
        {
            LOGGER.error("CredentialStorePlugin backward-compatibility check failed. ", ex);
        }
    }

    public void onStart() {
        super.onStart();
    
    };

    public void onStop() {
        super.onStop();
    
    };
   
    /**
     * Override to handle intents from pushnotifications
     *
     * Checks uri for known destinations, and send message to the WL App whether to allow display for the various areas
     * @param intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    };

    private void handleIntent(Intent intent) {

        Uri data = intent.getData();

        if (data != null && data.isHierarchical()) {
            String uriString = data.toString();

            if (uriString.startsWith(NOTIFICATIONURL)) {

                // Without a destination query parameter, or with one that is not a plain action
                // name, the intent is ignored.
                if(data.getQueryParameter("destination") != null && isValid("[A-Za-z0-9_]+", data.getQueryParameter("destination"))) {
                    try {
                        String destination = data.getQueryParameter("destination");

                        String type = "";

                        // goto is forwarded only if the whole value matches the pattern; otherwise
                        // type stays empty.
                        if(data.getQueryParameter("goto") != null && isValid("[A-Z0-9a-z._-{}\\\\\\\":]*", data.getQueryParameter("goto"))) {
                            type = data.getQueryParameter("goto");
                        }

                        String uri = "";

                        if(data.getQueryParameter("uri") != null && isValid("(/[A-Za-z0-9._~%=&?#-]+)*/?", data.getQueryParameter("uri"))) {
                            // uri is passed on only as a path within the app; otherwise it is an
                            // empty string.
                            uri = data.getQueryParameter("uri");
                        }

                        JSONObject payload = new JSONObject();
                        payload.put("uri", uri);
                        payload.put("type", type);

                        // destination names the JavaScript action; the payload always carries both
                        // "uri" and "type".
                        sendMessageToJs(destination,payload);
                    } catch(Exception e) {
                        Log.e("Failure handling intent", e.toString());
                    }
                }
            }
        }
    }

    private boolean isValid(String patternStr, String input) {
        // Compiled on every call; matches() requires the entire input to match, not a substring.
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(input);
        return matcher.matches();
    }

    /**
     * Return context
     */
    protected Context getApplicationContext() {
        return cordova.getActivity().getApplicationContext();
    }

    /**
     * Return Activity
     */
    protected Activity getApplicationActivity() {
        return cordova.getActivity();
    }

    /**
     * Create a new Sync Account and add it to the AccountManager
     */
    private static void createSyncAccount(Context context) {

        // Creates the account only when none of this type exists; on success, automatic sync is
        // turned on plus a periodic sync every 7200 seconds (2 hours).
        Logger logger = Logger.getInstance("MirenixSync");

        // Create the account type and default account
        Account newAccount = new Account(BackgroundSyncAdapter.SYNC_ACCOUNT_NAME, BackgroundSyncAdapter.SYNC_ACCOUNT_TYPE);
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        // Add the account and account type, no password or user data
        // If unsuccessful, report an error.

        logger.info("Mirenix/Background sync: createSyncAccount : Attempting create account : " + BackgroundSyncAdapter.SYNC_ACCOUNT_TYPE);

        Account[] accountMatchedToAccountType = accountManager.getAccountsByType(BackgroundSyncAdapter.SYNC_ACCOUNT_TYPE);

        if (accountMatchedToAccountType.length > 0) {
            logger.info("Found sync account:  " + BackgroundSyncAdapter.SYNC_ACCOUNT_TYPE);
        } else {
            // Returns false when the account cannot be added; then no sync is configured.
            if (accountManager.addAccountExplicitly(newAccount, null, null)) {
                logger.info("Added sync account: " + BackgroundSyncAdapter.SYNC_ACCOUNT_TYPE);
                /*
                * Turn on automatic syncing for the account.
                */
                ContentResolver.setSyncAutomatically(newAccount, BackgroundSyncAdapter.SYNC_AUTHORITY, true);
                ContentResolver.addPeriodicSync(newAccount,
                    BackgroundSyncAdapter.SYNC_AUTHORITY,
                    new Bundle(),
                    BackgroundSyncAdapter.SYNC_INTERVAL_MILLIS / 1000);
            } else {
                logger.error("Failed to add sync account:  " + BackgroundSyncAdapter.SYNC_ACCOUNT_TYPE + ".  See previous message(s) for possible errors.");
            }
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        LOGGER.debug("Resume Mirenix");
        appInForeground = true;

        synchronized(CLEAN_UP) {
            // Drops any pending cleanup so returning within the hour keeps cookies; the new Timer
            // is needed because a cancelled one rejects tasks.
            CLEAN_UP.cancel();
            CLEAN_UP.purge();
            CLEAN_UP = new Timer();
        }

        super.onResume(multitasking);
    };

    @Override
    public void onPause(boolean multitasking) {
        LOGGER.debug("Pause Mirenix");
        appInForeground = false;

        synchronized(CLEAN_UP) {
            // Cookies are cleared 60*60*1000 = 3,600,000 ms (one hour) after pausing unless
            // onResume cancels first; the task runs on the Timer thread.
            CLEAN_UP.schedule(new TimerTask() {
                @Override
                public void run() {
                    LOGGER.debug("Cleanup Mirenix");
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();

                    // Callback.restoreCookies is called right after each cookie wipe, here and in
                    // onDestroy.
                    Callback.restoreCookies();
                }
            }, (60*60*1000));
        }

        super.onPause(multitasking);
    };

    
    public void onDestroy() {
        LOGGER.debug("Destroy Mirenix");
        // Same cookie wipe as the timed cleanup, then sync listeners are removed and background
        // sync unblocked before super runs.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        Callback.restoreCookies();

        // Remove all sync listeners and unblock background sync.
        BackgroundSyncListener.removeAllSyncListeners(this.getApplicationContext());
        BackgroundSyncAPIPlugin.unblockBackgroundSync(this.getApplicationContext());

        // The pending cleanup is not needed any more; its Timer thread ends with it.
        synchronized(CLEAN_UP) {
            CLEAN_UP.cancel();
        }

        super.onDestroy();
    }

    @Override
    public Bundle onSaveInstanceState() {
        
        return super.onSaveInstanceState();
    }

    /**
     * Sends an action with its payload to the JavaScript side
     */
    private void sendMessageToJs(String destination, JSONObject payload) {
        try {
            WL.getInstance().sendActionToJS(destination, payload);
        } catch (Exception e) {
            LOGGER.error(e.toString());
        }
    }

    /**
     * Gets the plugin version that was saved internally.
     */
    private int getPluginVersion()
    {
        // Mode 0 is MODE_PRIVATE; a missing key reads as 0, which is below PLUGIN_VERSION.
        return this.cordova.getActivity().getSharedPreferences(PREFS_NAME, 0)
            .getInt(PLUGIN_VERSION_PREF, 0);
    }

    /**
     * sets plugin version
     */
    private void setPluginVersion()
    {
        SharedPreferences.Editor editor = this.cordova.getActivity().getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putInt(PLUGIN_VERSION_PREF, PLUGIN_VERSION);
        // commit() writes synchronously, so the version is stored before initialize continues.
        editor.commit();
        
    }

}
