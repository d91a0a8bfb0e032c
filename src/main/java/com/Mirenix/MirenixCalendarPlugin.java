/*
 * Cordova plugin with one action, createEvent, which passes the first argument object and the
 * application context to CalendarUtilities.setEvent and returns its result to JavaScript.
 */
package com.Mirenix;

import android.content.Context;

import com.Mirenix.Utilities.CalendarUtilities;
import com.worklight.common.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that creates calendar events
 *
 */
public class MirenixCalendarPlugin extends CordovaPlugin {
    private Context myContext;
    Logger LOGGER = Logger.getInstance(MirenixCalendarPlugin.class.getName());
    
    @Override
     public boolean execute(String action, JSONArray data, final CallbackContext cbCtx) throws JSONException {
         // Stays false only for unknown actions.
         boolean result = false;
         if(action.equals("createEvent")) 
         {
            try{
                myContext =  this.cordova.getActivity().getApplicationContext();
                JSONObject json = data.getJSONObject(0);
                try{
                    // The inner catch covers JSON errors raised inside setEvent, and the outer one
                    // covers a missing or non-object first argument; both send the same message.
                    cbCtx.success(new CalendarUtilities().setEvent(myContext, json));
                }
                catch(JSONException e)
                {
                    cbCtx.error("Failed to parse input");
                }
            }
            catch(JSONException e)
            {
                cbCtx.error("Failed to parse input");               
            }
            // True tells Cordova the action was handled, even when the callback already got an
            // error.
            result = true;
         } 
         else 
         {
            cbCtx.error("Unknown Action: " + action);
            result = false;
         }
         return result;
     }
}
