/*
 * Bridges a Cordova web view to the Leanplum Android SDK, with a plain string action name from the
 * JavaScript side selecting a handler. initialize hands the app context and lifecycle callbacks to
 * Leanplum, keeps the web view in a static field and picks development or production keys from
 * string resources. execute routes each action to a method that reads positional JSONArray
 * arguments and answers through the CallbackContext. Push payloads go through the static
 * sendPushPayload, which stores the latest one until the JavaScript side sends
 * registerNotification. Variable actions define Leanplum Vars and mirror their values as text in
 * the "CustomVariables" preferences, and jsonToMap/toMap turn JSON arguments into maps for the
 * SDK.
 */
package com.fenrato.leanplum;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.LeanplumDeviceIdMode;
import com.leanplum.Var;
import com.leanplum.annotations.Parser;
import com.leanplum.callbacks.VariablesChangedCallback;
import com.leanplum.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class LeanplumPlugin extends CordovaPlugin {
    /**
     * Log tag for most messages here; some handlers log under their own tags instead.
     */
    private static final String TAG = "Leanplum Cordova Android Plugin";

    /**
     * Action names compared against the action string in execute; an action matching no branch
     * there makes execute return false.
     */
    static final String START = "start";
    static final String TRACK = "track";
    static final String REGISTER = "registerPush";
    static final String DELETE_VARIABLE = "deleteVariable";
    static final String ADVANCE_TO = "advanceTo";
    static final String SET_USER_ATTRIBUTES  = "setUserAttributes";
    static final String SET_USER_ID = "setUserId";
    static final String FORCE_CONTENT_UPDATE = "forceContentUpdate";
    static final String GET_REGISTRATION_ID = "getRegistrationId";
    static final String REGISTER_NOTIFICATION = "registerNotification";
    static final String SET_APP_DEVICE_ID = "setAppDeviceId";
    static final String GET_DEVICE_ID = "getDeviceId";
    static final String SET_VARIABLE = "setVariable";
    static final String GET_VARIABLE = "getVariable";


    /**
     * Static so the static sendPushPayload can reach the view without a plugin instance. It is
     * null until initialize has run, and while null every payload is stored instead of sent.
     */
    public static CordovaWebView gWebView;

    /**
     * Name of the JavaScript function that sendPushPayload calls with the payload object as its
     * single argument.
     */
    public static String notificationCallBack = "Leanplum.onNotificationReceived";
    /**
     * Stays false until the JavaScript side sends registerNotification; while false,
     * sendPushPayload stores payloads in lastPush instead of sending them.
     */
    public static Boolean notificationCallBackReady = false;
    /**
     * Holds at most one undelivered payload: each new payload that cannot be sent replaces the one
     * before it.
     */
    public static Map<String, Object> lastPush = null;

    /**
     * Runs once when Cordova loads the plugin. Any failure is logged and swallowed, so the plugin
     * still loads even when Leanplum is left without an app id or key.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        try {
            Log.d(TAG, "==> Leanplum Cordova Plugin Initialize");
            // The application context, not the activity, is given to Leanplum, so the SDK does not
            // keep the activity alive.
            Leanplum.setApplicationContext(cordova.getActivity().getApplicationContext());
            LeanplumActivityHelper.enableLifecycleCallbacks(cordova.getActivity().getApplication());
            // Assigned before the resource lookups, so pushes can reach the view even if reading
            // the keys below throws.
            gWebView = webView;

            // Read app id and keys from the string resources
            final int appIdResId = cordova.getActivity().getResources().getIdentifier("app_id", "string", cordova.getActivity().getPackageName());
            String appId = cordova.getActivity().getString(appIdResId);
            final int debuggableResId = cordova.getActivity().getResources().getIdentifier("debuggable", "string", cordova.getActivity().getPackageName());
            // Boolean.parseBoolean is true only for "true" in any case, so a value such as "yes"
            // or "1" selects production mode.
            Boolean debuggable =  Boolean.parseBoolean(( cordova.getActivity().getString(debuggableResId)));
            Log.d(TAG, "==> DEBUGGABLE? "+ debuggable);
            if (debuggable){
                Log.d(TAG, "==> Leanplum Development Mode -> Debuggable = "+ debuggable);
                final int developmentKeyResId = cordova.getActivity().getResources().getIdentifier("development_key", "string", cordova.getActivity().getPackageName());
                String developmentAppKey = cordova.getActivity().getString(developmentKeyResId);
                Leanplum.setAppIdForDevelopmentMode(appId, developmentAppKey);
            }
            else{
                Log.d(TAG, "==> Leanplum Production Mode -> Debuggable = "+ debuggable);
                final int productionKeyResId = cordova.getActivity().getResources().getIdentifier("production_key", "string", cordova.getActivity().getPackageName());
                String productionAppKey = cordova.getActivity().getString(productionKeyResId);
                Leanplum.setAppIdForProductionMode(appId, productionAppKey);
            }
        }
        catch (Exception e) {
            // Swallowed here rather than rethrown, so a missing resource does not stop the plugin
            // from loading.
            Log.e(TAG + " Initialize", "exception", e);
        }

    }


    /**
     * Returns true whenever the action matched a branch, even when the handler reported an error
     * itself through callbackContext. Only an exception escaping a handler is answered here with
     * its message and a false return.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        try {

            if(START.equals(action)) {
                start(callbackContext, args);
            } else if (TRACK.equals(action)){
                track(callbackContext, args);
            } else if (ADVANCE_TO.equals(action)){
                advanceTo(callbackContext, args);
            }
            else if(REGISTER.equals(action)) {
                register(callbackContext, args);
            }
            else if (SET_USER_ATTRIBUTES.equals(action)){
                setUserAttributes(callbackContext, args);
            }
            else if(SET_USER_ID.equals(action)){
                setUserId(callbackContext, args);
            }
            else if(FORCE_CONTENT_UPDATE.equals(action)){
                forceContentUpdate(callbackContext, args);
            }
            else if(GET_REGISTRATION_ID.equals(action)){
                getRegistrationId(callbackContext, args);
            }
            else if(REGISTER_NOTIFICATION.equals(action)){
                // Set before the UI-thread task is posted, so a push arriving meanwhile goes
                // straight to the view instead of into lastPush.
                notificationCallBackReady = true;
                // Runs after execute has already returned true; the stored payload is replayed and
                // the success answer sent from the UI thread.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (lastPush != null){
                            sendPushPayload(lastPush);
                        }
                        // Cleared after the replay so the same payload is not sent a second time
                        // on a later registerNotification.
                        lastPush = null;
                        callbackContext.success();
                    }
                });
            }
            else if(SET_VARIABLE.equals(action)){
                setVariable(callbackContext, args);
            }
            else if(GET_VARIABLE.equals(action)){
                getVariable(callbackContext, args);
            }
            else if(DELETE_VARIABLE.equals(action)){
                deleteVariable(callbackContext, args);
            }
            else if(GET_DEVICE_ID.equals(action)){
                getDeviceId(callbackContext, args);
            }
            else {
                // Cordova answers an action that is not handled here as invalid.
                return false;
            }

        } catch (Exception e) {
            // The JavaScript error callback gets the exception message, and the false return marks
            // the action as failed.
            callbackContext.error(e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Copies every entry into a JSONObject and wraps it in a call to notificationCallBack. For
     * example, a map {title=Hi} becomes
     * javascript:Leanplum.onNotificationReceived({"title":"Hi"}). The script is sent only when
     * registerNotification has arrived and gWebView is set; otherwise, or on any exception, the
     * map is kept in lastPush.
     */
    static public void sendPushPayload(Map<String, Object> payloadMap){
        try
        {
            Log.d(TAG,"==> LeanplumPlugin sendPushPayload");
            Log.d(TAG, "\tnotificationCallBackReady: " + notificationCallBackReady);
            Log.d(TAG,"\tgWebView: " + gWebView);

            JSONObject payload = new JSONObject();
            for(String key : payloadMap.keySet()){
                // JSONObject.put throws JSONException for a non-finite number such as NaN; the
                // catch below then keeps the whole map in lastPush.
                payload.put(key, payloadMap.get(key));
                Log.d(TAG, "\tpayload: " + key + " => " + payloadMap.get(key));
            }

            String js = "javascript:" + notificationCallBack + "(" + payload.toString() + ")";

            if (notificationCallBackReady && gWebView != null){
                Log.d(TAG, "\tSent PUSH to view: " + js);
                gWebView.sendJavascript(js);
            }else{
                Log.d(TAG, "\tView not ready. SAVED NOTIFICATION: " + js);
                lastPush = payloadMap;
            }

        }catch (Exception e){
            Log.d(TAG, "\tERROR sendPushToView. SAVED NOTIFICATION: " + e.getMessage());
            lastPush = payloadMap;
        }

    }
    /**
     * Arguments are [userId or null, attributes object or null]. isNull is true both for JSON null
     * and for an index past the end, so a call with no arguments starts with no user id and an
     * empty attribute map.
     */
    public void start(final CallbackContext callbackContext, final JSONArray data) throws JSONException{
        try {
            Parser.parseVariables(this);
            String assignedUserId = null;
            if (!data.isNull(0)) {

                assignedUserId = data.getString(0);

            }

            Map<String, Object> userAttributes = new HashMap<String, Object>();
            if (!data.isNull(1)){
                userAttributes = jsonToMap(data.getJSONObject(1));
            }
            // Set before Leanplum.start, since the device id mode has to be chosen before the SDK
            // starts.
            Leanplum.setDeviceIdMode(LeanplumDeviceIdMode.ADVERTISING_ID);
            Leanplum.start(webView.getContext(), assignedUserId, userAttributes);
            // With a user id the message repeats it and the argument count, e.g. ["u1", null]
            // yields "...User id is: u1 args array length: 2 user Id -> u1 userAttributes-> {}".
            // Without one the message shows the Leanplum device id instead.
            if(assignedUserId != null){
                callbackContext.success("Leanplum just started: true. User id is: " + data.getString(0) + " args array length: " + data.length() + " user Id -> " + assignedUserId + " userAttributes-> " + userAttributes);
            }else{
                callbackContext.success("Leanplum just started: true. User id is: " + Leanplum.getDeviceId() + " userAttributes-> " + userAttributes);
            }
        }

        catch (Exception e){
            Log.e("Leanplum Cordova Start", "exception", e);
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Answers with the current Firebase token text appended to a fixed message; if getToken
     * returns null the message ends in "null". An exception is only logged, and no callback is
     * sent.
     */
    public void getRegistrationId(final CallbackContext callbackContext, final JSONArray data) throws JSONException{
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            callbackContext.success("Success -> Leanplum.GETUSERPUSHTOKEN(): " + token);
        }
        catch (Exception e){
            Log.e("get push token", "exception", e);
        }
    }

    /**
     * A missing first argument makes getString throw JSONException, which execute turns into an
     * error answer.
     */
    public void setUserId(final CallbackContext callbackContext, final JSONArray data) throws JSONException{
        String userId = data.getString(0);
        Leanplum.setUserId(userId);
        callbackContext.success("Success -> Leanplum.setUserId()");
    }

    /**
     * The first argument must be a JSON object; nested objects become nested maps through
     * jsonToMap.
     */
    public void setUserAttributes(final CallbackContext callbackContext, final JSONArray data) throws JSONException{
            JSONObject userAttributes = data.getJSONObject(0);
            Map<String, Object> attributesMap = jsonToMap(userAttributes);
            Leanplum.setUserAttributes(attributesMap);
            callbackContext.success("Success -> Leanplum.setUserAttributes()");
    }

    /**
     * Only answers success; no Leanplum or Firebase call is made here.
     */
    public void register(final CallbackContext callbackContext, final JSONArray data) throws JSONException{
        try {
            callbackContext.success("Success -> Enable Firebase()");
        }
        catch (Exception e){
            Log.e("Leanplum Firebase Enablement", "exception", e);
        }
    }

    /**
     * With one argument only the event name is tracked; with two or more the second must be an
     * object and becomes the event parameters, e.g. ["Purchase", {"item":"a"}]. With none nothing
     * is tracked, yet success is still sent.
     */
    public void track(final CallbackContext callbackContext, final JSONArray data) throws JSONException{
        try {
            if (data.length()==1){
                Leanplum.track(data.getString(0));
            }
            else if (data.length()>1){
                Leanplum.track(data.getString(0), jsonToMap(data.getJSONObject(1)));
            }
            callbackContext.success("Success -> Leanplum.track()");
        }
        catch (Exception e){
            Log.e("Leanplum Track", "exception", e);
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * State and info are required: a missing one makes getString throw and execute answers with an
     * error. The third argument is optional, and is read as a map only when present and not JSON
     * null.
     */
    public void advanceTo(final CallbackContext callbackContext, final JSONArray data) throws JSONException{
        String state = data.getString(0);
        String info = data.getString(1);

        Map<String, Object> params = new HashMap<String, Object>();
        if (!data.isNull(2)){
            params = jsonToMap(data.getJSONObject(2));
        }
        Log.d(TAG, "\tDana Advanced options ---->"+params);
        Leanplum.advanceTo(state, info, params);
        callbackContext.success("Success -> Leanplum.advanceTo()");
    }

    /**
     * Arguments are [name, value, type]. Each branch defines a Leanplum Var with the value as its
     * default, then stores Var.value() as text under the name in "CustomVariables". The stored
     * text can differ from the argument when Leanplum already holds a value. The type "double" and
     * any unknown type match no branch, so no callback is sent.
     */
    public void setVariable(final CallbackContext callbackContext, final JSONArray data) throws JSONException{

        try {
            // The type argument decides how the value is read and defined
            String variableType = data.getString(2).toLowerCase();

            if (variableType.equals("string")){
                String v_stringVariableName = data.getString(0);
                String v_stringVariableValue = data.getString(1);
                String dummyStringKey = "CustomVariables";
                Var customStringVariable;
                customStringVariable = Var.define(v_stringVariableName, v_stringVariableValue);
                // The ""+ concatenation stores the value as text, so ints, doubles and booleans
                // can be parsed back by getVariable.
                SharedPreferencesUtil.setString(cordova.getActivity().getApplicationContext(), dummyStringKey, v_stringVariableName,""+customStringVariable.value());
                callbackContext.success("STRING VARIABLE: " + v_stringVariableName+ " AND VALUE: " + v_stringVariableValue);
            }

            else if (variableType.equals("int")){
                String v_intVariableNameKey = data.getString(0);
                // getInt throws when the value is not numeric; the catch below answers that as an
                // error.
                int v_intVariableValueKey = data.getInt(1);
                String dummyIntKey = "CustomVariables";
                Var customIntVariable;
                customIntVariable = Var.define(v_intVariableNameKey,v_intVariableValueKey);
                SharedPreferencesUtil.setString(cordova.getActivity().getApplicationContext(),dummyIntKey,v_intVariableNameKey,""+customIntVariable.value());
                callbackContext.success("Integer VARIABLE: " + v_intVariableNameKey + " AND VALUE: " + v_intVariableValueKey);
            }

            else if (variableType.equals("float")){
                String v_floatVariableKeyName = data.getString(0);
                double v_floatVariableValue = data.getDouble(1);
                String dummyFloatKey = "CustomVariables";
                Var customFloatVariable;
                customFloatVariable = Var.define(v_floatVariableKeyName , v_floatVariableValue);
                SharedPreferencesUtil.setString(cordova.getActivity().getApplicationContext(),dummyFloatKey,v_floatVariableKeyName,""+customFloatVariable.value());
                callbackContext.success("Float VARIABLE: " + v_floatVariableKeyName + " AND VALUE: " + v_floatVariableValue);
            }

            else if (variableType.equals("boolean")){
                String v_booleanVariableKey = data.getString(0);
                boolean v_booleanVariableValue = data.getBoolean(1);
                String dummyBooleanKey = "CustomVariables";
                Var customBooleanVariable;
                customBooleanVariable = Var.define(v_booleanVariableKey,v_booleanVariableValue);
                SharedPreferencesUtil.setString(cordova.getActivity().getApplicationContext() , dummyBooleanKey, v_booleanVariableKey , ""+customBooleanVariable.value());
                callbackContext.success("Boolean VARIABLE: " + v_booleanVariableKey  + " AND VALUE: " + v_booleanVariableValue);
            }

            else if (variableType.equals("asset")){
                String v_imageFileKey  = data.getString(0);
                String v_imageFileValue  = data.getString(1);
                String dummyImageFileKey = "CustomVariables";
                Var customImageVariable;
                // defineAsset is used instead of define, so Leanplum treats the value as a file
                // name rather than plain text.
                customImageVariable  = Var.defineAsset(v_imageFileKey ,v_imageFileValue);
                SharedPreferencesUtil.setString(cordova.getActivity().getApplicationContext(),dummyImageFileKey,v_imageFileKey, ""+customImageVariable.value());
                callbackContext.success("File VARIABLE: " + v_imageFileKey + " AND VALUE: " + v_imageFileValue);
            }
        }

        catch (Exception e)
        {
            // Any failure, including a missing argument, is logged and answered as an error here,
            // so execute itself still returns true.
            Log.e("Leanplum Set Variable", "exception", e);
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Arguments are name and type, with type one of string, int, double (or float), boolean or
     * asset. The variable is redefined from its saved text, and the callback is answered only from
     * a variables-changed handler, which first refreshes the saved text with the value Leanplum
     * holds. Each call adds one more handler. When nothing or an empty string is saved, no
     * callback is sent; saved text that does not parse for the type is answered as an error.
     */
    public void getVariable(final CallbackContext callbackContext, final JSONArray data) throws JSONException {
        try {

            // Argument order here is [name, type], unlike setVariable's [name, value, type].
            String variableType = data.getString(1).toLowerCase();
            final String variableName = data.getString(0);
            String dummyStoringKey = "CustomVariables";
            // Reads the text setVariable or an earlier handler stored under this name; every
            // branch below needs it non-null and non-empty.
            String localVariableStoredValue = SharedPreferencesUtil.getString(cordova.getActivity().getApplicationContext(), dummyStoringKey, variableName);

            if (variableType.equals("string") && (localVariableStoredValue != null && !"".equals(localVariableStoredValue))) {
                final Var<String> customStringVariable;

                // The stored text becomes the default, so the value answered is Leanplum's current
                // value when it has one, else this saved text.
                customStringVariable = Var.define(variableName, localVariableStoredValue);
                // The answer is deferred until Leanplum reports variables changed, so the
                // JavaScript success callback fires asynchronously, after execute has returned.
                Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
                    @Override
                    public void variablesChanged() {
                        // Writes the current value back before answering, so the store always
                        // matches what was last reported.
                        SharedPreferencesUtil.setString(cordova.getActivity().getApplicationContext(), "CustomVariables" , variableName,""+customStringVariable.value());

                        Log.i("SetVariable JAVA source: ", "String Value ->" + SharedPreferencesUtil.getString(cordova.getActivity().getApplicationContext() ,"CustomVariables" , variableName));
                        callbackContext.success("Success -> Leanplum.getVariable()" + SharedPreferencesUtil.getString(cordova.getActivity().getApplicationContext() ,"CustomVariables" , variableName));
                    }
                });

            }

            else if (variableType.equals("int") && (localVariableStoredValue != null && !"".equals(localVariableStoredValue))) {
                // Saved text that is not a whole number, e.g. "1.5", throws here and is answered
                // as an error.
                int getIntValue = Integer.parseInt(SharedPreferencesUtil.getString(cordova.getActivity().getApplicationContext(), dummyStoringKey, variableName));

                final Var<Integer> customIntVariable;
                customIntVariable = Var.define(variableName, getIntValue);

                Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
                    @Override
                    public void variablesChanged() {
                        SharedPreferencesUtil.setString(cordova.getActivity().getApplicationContext(), "CustomVariables" , variableName,""+customIntVariable.value());

                        Log.i("SetVariable JAVA source: ", "String Value ->" + SharedPreferencesUtil.getString(cordova.getActivity().getApplicationContext() ,"CustomVariables" , variableName));
                        callbackContext.success("Success -> Leanplum.getVariable()" + SharedPreferencesUtil.getString(cordova.getActivity().getApplicationContext() ,"CustomVariables" , variableName));
                    }
                });

            }

            else if ((variableType.equals("double") || variableType.equals("float")) && (localVariableStoredValue != null && !"".equals(localVariableStoredValue))) {
                // Both "double" and "float" read the saved text as a double, e.g. "2.5" gives 2.5;
                // text such as "abc" throws and is answered as an error.
                double getDoubleValue = Double.parseDouble(SharedPreferencesUtil.getString(cordova.getActivity().getApplicationContext(), dummyStoringKey, variableName));

                final Var<Double> customDoubleVariable;
                customDoubleVariable = Var.define(variableName, getDoubleValue);
                Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
                    @Override
                    public void variablesChanged() {
                        SharedPreferencesUtil.setString(cordova.getActivity().getApplicationContext(), "CustomVariables" , variableName,""+customDoubleVariable.value());

                        Log.i("SetVariable JAVA source: ", "String Value ->" + SharedPreferencesUtil.getString(cordova.getActivity().getApplicationContext() ,"CustomVariables" , variableName));
                        callbackContext.success("Success -> Leanplum.getVariable()" + SharedPreferencesUtil.getString(cordova.getActivity().getApplicationContext() ,"CustomVariables" , variableName));
                    }
                });

            }

            else if (variableType.equals("boolean") && (localVariableStoredValue != null && !"".equals(localVariableStoredValue))) {
                // parseBoolean never throws: any saved text other than "true" in any case defines
                // the variable as false.
                boolean getBooleanValue = Boolean.parseBoolean(SharedPreferencesUtil.getString(cordova.getActivity().getApplicationContext(), dummyStoringKey, variableName));

                final Var<Boolean> customBooleanVariable;
                customBooleanVariable = Var.define(variableName, getBooleanValue);
                Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
                    @Override
                    public void variablesChanged() {
                        SharedPreferencesUtil.setString(cordova.getActivity().getApplicationContext(), "CustomVariables" , variableName,""+customBooleanVariable.value());

                        Log.i("SetVariable JAVA source: ", "String Value ->" + SharedPreferencesUtil.getString(cordova.getActivity().getApplicationContext() ,"CustomVariables" , variableName));
                        callbackContext.success("Success -> Leanplum.getVariable()" + SharedPreferencesUtil.getString(cordova.getActivity().getApplicationContext() ,"CustomVariables" , variableName));
                    }
                });

            }

            else if (variableType.equals("asset") && (localVariableStoredValue != null && !"".equals(localVariableStoredValue))) {

                final Var<String> customAssetVariable;
                // Matches setVariable's asset branch, so the saved file name is defined as an
                // asset again.
                customAssetVariable = Var.defineAsset(variableName, localVariableStoredValue);
                Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
                    @Override
                    public void variablesChanged() {
                        SharedPreferencesUtil.setString(cordova.getActivity().getApplicationContext(), "CustomVariables" , variableName,""+customAssetVariable.value());

                        Log.i("SetVariable JAVA source: ", "String Value ->" + SharedPreferencesUtil.getString(cordova.getActivity().getApplicationContext() ,"CustomVariables" , variableName));
                        callbackContext.success("Success -> Leanplum.getVariable()" + SharedPreferencesUtil.getString(cordova.getActivity().getApplicationContext() ,"CustomVariables" , variableName));
                    }
                });

            }

            else {
                // Reached for an unknown type or missing saved text; only a log line is written
                // and the JavaScript side gets no answer.
                Log.i("get variable","Variable is not set");
            }
        }

        catch (Exception e){
            Log.e("get variable", "exception", e);
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Removes only the saved text under the name from the "CustomVariables" preferences, so a
     * later getVariable on it sends no answer. No Leanplum call is made, and commit writes
     * synchronously before success is sent.
     */
    public void deleteVariable(final CallbackContext callbackContext, final JSONArray data) throws JSONException{
        try {
            String dummyStringKey = "CustomVariables";
            String variablename = data.getString(0);
            webView.getContext().getSharedPreferences(dummyStringKey, 0).edit().remove(variablename).commit();
            // Reads the key back after removal, so this log shows the value left in the store.
            Log.i("DeleteVariable JAVA source: ", "String Value ->" + SharedPreferencesUtil.getString(cordova.getActivity().getApplicationContext() ,"CustomVariables" , variablename));
            callbackContext.success("Success -> Leanplum.deleteVariable()");
        }
        catch (Exception e){
            Log.e("Leanplum Delete", "exception", e);
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Answers with Leanplum's device id as plain text; an exception is only logged, and no
     * callback is sent.
     */
    public void getDeviceId(final CallbackContext callbackContext, final JSONArray data) throws JSONException{
        try {
            String deviceId = Leanplum.getDeviceId();
            callbackContext.success(deviceId);
        }
        catch (Exception e){
            Log.e("Leanplum getDeviceId", "exception", e);
        }
    }

    /**
     * Success is sent as soon as forceContentUpdate returns, without waiting for any update
     * callback.
     */
    public void forceContentUpdate(final CallbackContext callbackContext, final JSONArray data) throws JSONException{
        Leanplum.forceContentUpdate();
        callbackContext.success("Success -> Leanplum.forceContentUpdate()");
    }


    /**
     * Returns an empty map when given JSONObject.NULL, otherwise the result of toMap; start and
     * advanceTo also rely on this empty-map default when their optional argument is absent.
     */
    public Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Walks the keys and recurses into nested objects, e.g. {"a":1,"b":{"c":true}} becomes {a=1,
     * b={c=true}}. Arrays stay JSONArray and JSON null values stay JSONObject.NULL, because only
     * JSONObject values are converted.
     */
    public Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

}
