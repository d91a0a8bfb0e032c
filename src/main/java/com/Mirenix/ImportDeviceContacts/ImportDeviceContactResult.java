/*
 * Carries an error flag, its message, and a JSON array that starts empty.
 */
package com.Mirenix.ImportDeviceContacts;

import org.json.JSONArray;

public class ImportDeviceContactResult
{
    public boolean errorOccurred = false;
    public String errorMessage = "";
    public JSONArray resultJson = new JSONArray();
}
