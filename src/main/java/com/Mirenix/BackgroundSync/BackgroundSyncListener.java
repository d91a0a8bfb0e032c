/*
 * Bridges sync-complete broadcasts to Cordova callbacks. registerSyncListener keeps one receiver
 * per name in a static map and registers it with LocalBroadcastManager for
 * ACTION_BACKGROUND_SYNC_COMPLETE. Any earlier receiver under that name is unregistered first, so
 * registering again replaces it rather than adding a second. On each broadcast, onReceive builds a
 * params object from the intent's result extra. It loads the cache either inline or from a
 * temporary file, then deletes that file. It sends the params as an OK result with keep-callback
 * set, so the same JavaScript callback can fire again for later syncs.
 */
package com.Mirenix.BackgroundSync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.worklight.common.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundSyncListener extends BroadcastReceiver
{
    private static Logger LOGGER = Logger.getInstance("MirenixSync");

    /**
     * Keyed by listener name and holding at most one receiver per name; it is the only record of
     * what is registered, so unregistering depends on finding the receiver here.
     */
    private static HashMap<String,BackgroundSyncListener> syncListeners = new HashMap<String,BackgroundSyncListener>();

    public static void registerSyncListener(Context context, String name, CallbackContext callback)
    {
        LOGGER.info("Added background sync listener: " + name);
        LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(context);

        // Unregistering the old receiver before replacing the map entry keeps a replaced listener
        // from also receiving later broadcasts.
        if (syncListeners.containsKey(name))
            broadcastMgr.unregisterReceiver(syncListeners.get(name));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BackgroundSyncAdapter.ACTION_BACKGROUND_SYNC_COMPLETE);

        BackgroundSyncListener listener = new BackgroundSyncListener(name, callback);
        broadcastMgr.registerReceiver(listener, intentFilter);

        syncListeners.put(name, listener);
    }

    public static void removeAllSyncListeners(Context context)
    {
        // Iterate over a copy, removeSyncListener modifies the map
        for (String name : new ArrayList<String>(syncListeners.keySet()))
            removeSyncListener(context, name);
    }
    /**
     * A name that is not in the map is ignored apart from the log line.
     */
    public static void removeSyncListener(Context context, String name)
    {
        LOGGER.info("Removed sync listener for " + name);
        LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(context);
        BackgroundSyncListener listener = syncListeners.get(name);
        if (listener != null)
        {
            broadcastMgr.unregisterReceiver(listener);
            syncListeners.remove(name);
        }
    }

    private String name = null;
    /**
     * Receives every result this listener sends; name is used only in log messages.
     */
    private CallbackContext callback = null;
    private BackgroundSyncListener(String name, CallbackContext callback)
    {
        this.name = name;
        this.callback = callback;
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(BackgroundSyncAdapter.ACTION_BACKGROUND_SYNC_COMPLETE))
        {
            String message = intent.getStringExtra("result");
            LOGGER.info(".. Notifying sync listener '" + name + "'.  Message contains " + message.length() + " bytes.");
            try
            {
                // The "result" extra is expected to hold isSuccessful and inMessageCache. It also
                // holds cache, which is either the cache object itself or the path of a file
                // holding it.
                JSONObject msgObject = new JSONObject(message);
                // The outcome sets isSuccessful from the message, cacheAvailable starting true and
                // changed to false on any file problem, and cache as either a JSONObject (inline)
                // or the file's text as a plain string.
                JSONObject params = new JSONObject();
                params.put("isSuccessful", msgObject.getBoolean("isSuccessful"));
                params.put("cacheAvailable", true);

                // getBoolean throws if inMessageCache or isSuccessful is missing; the outer catch
                // then logs it and no result reaches the callback for this broadcast.
                if (msgObject.getBoolean("inMessageCache"))
                    params.put("cache",msgObject.getJSONObject("cache"));
                else
                {
                    // In this branch "cache" is the absolute path of the adapter's temporary file.
                    String cacheFile = msgObject.getString("cache");
                    if (cacheFile == null)
                        params.put("cacheAvailable", false);
                    else
                    {
                        try
                        {
                            // If the file is missing, the FileNotFoundException is caught below
                            // and reported as cacheAvailable false.
                            InputStream inputStream = new FileInputStream(cacheFile);
                            if ( inputStream != null )
                            {
                                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                                StringBuilder value = new StringBuilder();
                                String receiveString ;
                                // Line breaks are dropped and the text is passed on unparsed, so
                                // the JavaScript side receives a string to parse itself.
                                while ( (receiveString = bufferedReader.readLine()) != null ) {
                                    value.append(receiveString);
                                }

                                inputStream.close();
                                params.put("cache", value.toString());
                            }
                            else
                            {
                                LOGGER.warn(".. Unable to load cache from temporary file '" + cacheFile + "'.");
                                params.put("cacheAvailable", false);
                            }
                        }
                        catch (FileNotFoundException ex)
                        {
                            LOGGER.warn(".. Sync cache file not found: " + ex.getLocalizedMessage());
                            params.put("cacheAvailable", false);
                        }
                        catch (IOException ex)
                        {
                            LOGGER.warn(".. Unable to load sync cache from temporary file.  Reason: " + ex.getLocalizedMessage());
                            params.put("cacheAvailable", false);
                        }
                        finally
                        {
                            // The temporary file is deleted whether reading succeeded or failed,
                            // so its cache is handed out at most once.
                            File tempFile = new File(cacheFile);
                            tempFile.delete();
                        }
                    }
                }

                PluginResult result = new PluginResult(PluginResult.Status.OK, params);
                // Keeping the callback open lets this one registered callback receive a result for
                // every later sync completion, not just the first.
                result.setKeepCallback(true);
                this.callback.sendPluginResult(result);

            }
            catch (JSONException ex)
            {
                LOGGER.warn(".. Unable to create parameter object for return.  Reason: " + ex.getLocalizedMessage());
            }
        }
    }
}
