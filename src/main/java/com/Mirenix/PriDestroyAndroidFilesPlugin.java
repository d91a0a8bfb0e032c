/*
 * Cordova plugin whose wipe action deletes the entries of the app's private data directory, apart
 * from lib and databases, and reports the outcome to JavaScript. clearApplicationData finds that
 * directory as the parent of the cache directory and runs deleteDir on each remaining entry. Any
 * exception, including the one raised for entries that could not be removed, becomes an error
 * callback.
 */
package com.Mirenix;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that wipes the application's data directory
 *
 */
public class PriDestroyAndroidFilesPlugin extends CordovaPlugin {

    private static final Logger LOGGER = Logger.getLogger(PriDestroyAndroidFilesPlugin.class.getName());
    /**
     * One static object is shared by all calls, and each success overwrites its single key.
     */
    private static final JSONObject response = new JSONObject();
    
    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext cbCtx) throws JSONException {
        if (action.equals("wipe")) {
            try {
                clearApplicationData();
                response.put("success", "Application data has been wiped.");
                cbCtx.success(response);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, " **************** Removing Android Files and Folders failed: {0} *******************", e.toString());
                // The caller only receives error code 0; the details go to the log.
                cbCtx.error(0);
            }
            return true;
        }
        // Any other action returns false, leaving Cordova to report it as unknown.
        return false;
    }
    
    /*
     * Removes all files and folders in the application directory of Android (/data/data/<package-name>/),
     * except lib and databases
     */
    public void clearApplicationData() throws JSONException {
        File cache = cordova.getActivity().getCacheDir();
        // The cache directory lies directly under the app's data directory, so its parent is that
        // directory: /data/data/<package>/cache gives /data/data/<package>.
        File appDir = new File(cache.getParent());
        String info = "";
        String notDeleted = "";
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                info = info + s + ";";
                if (!s.equals("lib") && !s.equals("databases")) {
                    // Names that fail are collected, for example "files;shared_prefs;", and the
                    // loop keeps going with the remaining entries.
                    if (!deleteDir(new File(appDir, s)))
                        notDeleted = notDeleted + s + ";";
                    LOGGER.log(Level.FINE, " **************** File /data/data/APP_PACKAGE/ {0} DELETED *******************", s);
                    
                }
            }
        }
        // Every other entry is still deleted; the wipe then fails with those that remain.
        if (notDeleted.length() > 0)
            throw new IllegalStateException("Could not delete " + notDeleted);
    }
    
    /**
     * Empties a directory depth-first and then deletes it; a plain file skips the loop and is
     * deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    // The first child that fails stops the walk, so later siblings are left in
                    // place and the directory itself is kept.
                    return false;
                }
            }
        }
        // A directory can only be deleted once it is empty, which is why its children are removed
        // first.
        return dir.delete();
    }
    
}
