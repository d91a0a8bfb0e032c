/*
 * Opens the device's calendar editor with an event start time and title read from a JSON request,
 * and reports the outcome as JSON instead of throwing. The input must hold a "setEventRecord"
 * object with "eventDate", "eventTime" and "eventTitle" strings. Date and time are joined, parsed
 * to epoch milliseconds and sent in an ACTION_EDIT intent. A missing key, a date that won't parse
 * or no matching activity each return an object whose "exception" key holds the caught exception;
 * otherwise the result is {"success": true}.
 */
package com.Mirenix.Utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarUtilities {
    public JSONObject setEvent(Context context, JSONObject input) throws JSONException {
        try {
            JSONObject setEventRecord = input.getJSONObject("setEventRecord");
            String time = setEventRecord.getString("eventTime");
            String date = setEventRecord.getString("eventDate");
            String title = setEventRecord.getString("eventTitle");

            // Date and time are joined by one space. HH is the 24-hour field, and the default time
            // zone applies.
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
            Date eventDateTime;
            try {
                // A time without seconds, such as 14:30, does not match the pattern, so this
                // throws ParseException and the method returns the exception object.
                eventDateTime = formatter.parse (date + " " + time);
            } catch(ParseException e) {
                JSONObject response = new JSONObject();
                response.put ("exception", e);
                return response;
            }

            Intent calIntent = new Intent(Intent.ACTION_EDIT);
            // Android requires this flag when the context is not an Activity, such as an
            // application context.
            calIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            calIntent.setType("vnd.android.cursor.item/event");
            // Sends the start as epoch milliseconds; no end time extra is added.
            calIntent.putExtra("beginTime", eventDateTime.getTime());
            calIntent.putExtra("title", title);

            try {
                context.startActivity(calIntent);
            } catch (ActivityNotFoundException e) { // if there is no calendar application installed on this device
                JSONObject response = new JSONObject();
                response.put ("exception", e);
                return response;
            }

            JSONObject response = new JSONObject();
            response.put ("success", true);
            return response;
        } catch (JSONException e) {
            JSONObject response = new JSONObject();
            response.put ("exception", e);
            return response;
        }
    }
}
