/*
 * Stores, reads and removes string values in the current activity's private SharedPreferences, on
 * behalf of Cordova JavaScript calls. execute routes the "write", "read" and "remove" actions to
 * their handlers. Each handler takes a JSON object from args[0], sends an error when its "key" is
 * empty, and answers through the callback. All three handlers work on the one preferences file
 * that appSharedPref returns.
 */
package IxtaTro;

import android.app.Activity;
import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IxtaTro_2 extends CordovaPlugin {
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Returning true tells Cordova the action was handled, even when the handler reported an
		// error through the callback; only unknown actions return false.
		if (action.equals("write")) {
			writeString(callbackContext, args);
			return true;
		}
		if (action.equals("read")) {
			readString(callbackContext, args);
			return true;
		}
		if (action.equals("remove")) {
			remove(callbackContext, args);
			return true;
		}
		callbackContext.error("Unknown error occured. Unrecognized action: " + action);
		return false;
	}
	
	private void writeString(CallbackContext callbackContext, JSONArray args) throws JSONException {
		JSONObject jsonObj = args.getJSONObject(0);
		// get throws JSONException when "key" is absent, and it propagates out of execute.
		// String.valueOf turns non-string values into text, so 42 is stored under the key "42".
		String key = String.valueOf(jsonObj.get("key"));
		String value = String.valueOf(jsonObj.get("value"));
		if (key == null || key.length() <= 0 || value == null) {
			callbackContext.error("Unknown error occured.");
			return;
		}
		SharedPreferences.Editor editor = appSharedPref().edit();
		editor.putString(key, value);
		// commit writes synchronously before success is sent, so a read that follows sees the new
		// value.
		editor.commit();
		callbackContext.success(value);
	}
	
	private void readString(CallbackContext callbackContext, JSONArray args) throws JSONException {
		JSONObject jsonObj = args.getJSONObject(0);
		String key = String.valueOf(jsonObj.get("key"));
		if (key == null || key.length() <= 0) {
			callbackContext.error("Unknown error occured.");
			return;
		}
		SharedPreferences sharedPref = appSharedPref();
		// The null default separates a missing key from a stored empty string, which still takes
		// the found branch.
		String value = sharedPref.getString(key, null);
		if (value != null) {
			// If value is found
			JSONObject response = new JSONObject();
			// The reply maps the requested key to its value, for example {"token":"abc"} for key
			// "token".
			response.put(key, value);
			callbackContext.success(response);
		} else {
			// If value is not found
			callbackContext.success();
		}
	}
	
	private void remove(CallbackContext callbackContext, JSONArray args) throws JSONException {
		JSONObject jsonObj = args.getJSONObject(0);
		String key = String.valueOf(jsonObj.get("key"));
		if (key == null || key.length() <= 0) {
			callbackContext.error("Unknown error occured.");
			return;
		}
		SharedPreferences.Editor editor = appSharedPref().edit();
		// Removing a key that is not present is not an error; success is still reported.
		editor.remove(key);
		editor.commit();
		callbackContext.success();
	}
	
	private SharedPreferences appSharedPref() {
		// getPreferences gives a file named after the current activity's class, so the values are
		// shared only among callers that run under that activity.
		return cordova.getActivity().getPreferences(Activity.MODE_PRIVATE);
	}
	
}
