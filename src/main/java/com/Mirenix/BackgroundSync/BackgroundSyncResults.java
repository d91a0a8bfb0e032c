/*
 * Wraps the sync adapter's JSON response and gives typed views of it. Simple accessors read one
 * named member. When it is absent, errorObject, getClientErrorMessage, getSyncControl,
 * getSyncTimes and getValidChildIds return null, isSuccessful returns false, and the others throw
 * JSONException. Record datasets arrive compressed as a shared schema plus rows of positional
 * arrays. decompressData expands each row with applySchema into a keyed JSONObject, and getRecords
 * then indexes the expanded records by an integer id field. The id-set and old-to-new helpers turn
 * arrays of integers or objects into HashSet and HashMap views.
 */
package com.Mirenix.BackgroundSync;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundSyncResults
{
    // Dataset names for parameters returned from adapter
    private static final String contactDataSet = "contactData";
    private static final String noteDataSet = "prospectNotesRecord";
    private static final String apptDataSet = "prospectApptRecord";
    private static final String teamDataSet = "teamTabAgentInfoRecord";

    private static final String syncControlRecord = "syncControlRecord";
    private static final String syncTimes = "syncTimes";
    private static final String validChildIds = "prospectChildValidIds";

    /**
     * Stores the object without checking it, so a malformed response shows up only when an
     * accessor reads the missing part.
     */
    public static BackgroundSyncResults parseResults(JSONObject results) throws JSONException
    {
        return new BackgroundSyncResults(results);
    }

    /**
     * Null only when parseResults was given null; isSuccessful and errorObject check for that, the
     * other accessors assume a non-null value.
     */
    private JSONObject syncResults = null;

    private BackgroundSyncResults(JSONObject results)
    {
        this.syncResults = results;
    }

    public JSONObject errorObject()
    {
        if (this.syncResults != null)
        {
            try
            {
                return this.syncResults.getJSONObject("errorInfo");
            }
            catch (JSONException ex) {}
        }
        return null;
    }
    public int estimateQapsrCacheSize() throws JSONException
    {
        JSONObject cache = syncResults.getJSONObject("prospectQapsrRecord").getJSONObject("cache");
        // Rough figure of row count times a fixed 200; for example, 50 rows in data gives 10000.
        return cache.getJSONArray("data").length() * 200; // 200 is estimate
    }

    public HashMap<Integer,JSONObject> getApptRecords() throws JSONException
    {
        return getRecords(apptDataSet, "apptNbr");
    }

    public String getClientErrorMessage()
    {
        JSONObject errors = errorObject();
        if (errors != null)
        {
            try
            {
                return errors.getString("clientErrorDisplayMessage");
            }
            catch (JSONException ex) { }
        }
        return null;
    }

    public HashMap<Integer,JSONObject> getContactData() throws JSONException
    {
        return getRecords(contactDataSet, "prospectId");
    }

    public HashSet<Integer> getDeletedContacts() throws JSONException
    {
        HashSet<Integer> rval = new HashSet<Integer>();

        JSONArray deletes = syncResults.getJSONObject("prospectQapsrRecord").getJSONArray("deletes");
        for (int i = 0; i < deletes.length(); i++)
            rval.add(deletes.getInt(i));

        return rval;
    }

    public HashMap<Integer,JSONObject> getNoteRecords() throws JSONException
    {
        return getRecords(noteDataSet, "noteNbr");
    }
    public JSONObject getValidChildIds() throws JSONException
    {
        return syncResults.has(validChildIds) ? syncResults.getJSONObject(validChildIds) : null;
    }
    public HashMap<Integer,Integer> getOldToNewApptMappings() throws JSONException
    {
        return getOldToNewMappings("prospectApptIDOldToNew", "oldProspectApptID", "newProspectApptID");
    }
    public HashMap<Integer,Integer> getOldToNewContactMappings() throws JSONException
    {
        return getOldToNewMappings("prospectIDOldToNew", "oldProspectID", "newProspectID");
    }

    public HashMap<Integer,Integer> getOldToNewNoteMappings() throws JSONException
    {
        return getOldToNewMappings("prospectNotesIDOldToNew", "oldNoteNbr", "newNoteNbr");
    }

    public JSONObject getQapsrCache() throws JSONException
    {
        // prospectQapsrRecord carries three parts used here: cache, updates keyed by id, and
        // deletes as an array of ids.
        return syncResults.getJSONObject("prospectQapsrRecord").getJSONObject("cache");
    }

    public HashMap<Integer,JSONObject> getQapsrUpdates() throws JSONException
    {
        HashMap<Integer,JSONObject> rval = new HashMap<Integer,JSONObject>();
        JSONObject updates = syncResults.getJSONObject("prospectQapsrRecord").getJSONObject("updates");
        Iterator<String> iter = updates.keys();
        for (;iter.hasNext();)
        {
            String key = iter.next();
            // Update keys must be decimal ids; a non-numeric key throws NumberFormatException,
            // which is not a JSONException.
            int qpdId = Integer.parseInt(key);
            JSONObject record = updates.getJSONObject(key);
            rval.put(qpdId, record);
        }

        return rval;
    }

    public JSONObject getSyncControl()
    {
        JSONObject rval = null;
        try
        { rval = syncResults.getJSONObject(syncControlRecord); }
        catch (JSONException ex) {}

        return rval;
    }
    public JSONObject getSyncTimes()
    {
        JSONObject rval = null;
        try
        { rval = syncResults.getJSONObject(syncTimes); }
        catch (JSONException ex) { }

        return rval;
    }

    public JSONArray getTeamData() throws JSONException
    {
        return decompressData(syncResults, teamDataSet);
    }

    public HashSet<Integer> getValidApptIds() throws JSONException
    {
        HashSet<Integer> rval = new HashSet<Integer>();

        // Appointment ids arrive as objects carrying apptNbr, while note ids below arrive as plain
        // integers.
        JSONArray array = this.syncResults.getJSONArray("prospectApptIDs");
        int size = array.length();
        for (int i = 0; i < size; i += 1)
            rval.add(array.getJSONObject(i).getInt("apptNbr"));

        return rval;
    }
    public HashSet<Integer> getValidNoteIds() throws JSONException
    {
        HashSet<Integer> rval = new HashSet<Integer>();

        JSONArray array = this.syncResults.getJSONArray("prospectNotesIDs");
        int size = array.length();
        for (int i = 0; i < size; i += 1)
            rval.add(array.getInt(i));

        return rval;
    }

    /**
     * True only when isSuccessful is true and errorInfo.errorOccurred is false; a missing member
     * counts as failure, so {"isSuccessful":true} without errorInfo gives false.
     */
    public boolean isSuccessful()
    {
        boolean rval = false;
        if (this.syncResults != null)
        {
            try
            { rval = this.syncResults.getBoolean("isSuccessful") &&
                    ! this.syncResults.getJSONObject("errorInfo").getBoolean("errorOccurred"); }
            catch (JSONException ex) { }
        }

        return rval;

    }

    /**
     * Pairs schema slot i with data slot i. A string slot names a plain field. For an object slot
     * whose data is a non-empty array, each key is handled in turn. A key with a leading
     * underscore treats the data as a list of rows, expands each row with that key's sub-schema,
     * and stores the list under the key minus the underscore. Any other key expands the data
     * itself as one row. Example: schema ["id",{"_notes":["text"]}] with data [7,[["a"],["b"]]]
     * gives {"id":7,"notes":[{"text":"a"},{"text":"b"}]}.
     */
    private JSONObject applySchema(JSONArray data, JSONArray schema) throws JSONException
    {
        JSONObject rval = new JSONObject();
        for(int i = 0; i < schema.length(); i += 1)
        {
            Object schemaItem = schema.get(i);
            // Data must have at least as many slots as the schema; a shorter row throws
            // JSONException here.
            Object dataItem = data.get(i);

            if (schemaItem instanceof String)
                rval.put((String)schemaItem, dataItem);
            else if ( (dataItem != null) && dataItem instanceof JSONArray)
            {
                JSONArray dataItems = (JSONArray)dataItem;
                if (dataItems.length() > 0)
                {
                    JSONObject objSchema = (JSONObject) schemaItem;
                    for (Iterator<String> keys = objSchema.keys(); keys.hasNext(); /* nothing */)
                    {
                        String key = keys.next();
                        // Keys starting with '_' describe a list of child records
                        if (key.indexOf('_') == 0)
                        {
                            String name = key.substring(1);

                            JSONArray children = new JSONArray();
                            rval.put(name, children);
                            for(int j = 0; j < dataItems.length(); j += 1)
                                children.put(applySchema(dataItems.getJSONArray(j), objSchema.getJSONArray(key)));
                        }
                        else
                        {
                            // A non-underscore key reuses the same array as a single positional
                            // row, giving one nested object rather than a list.
                            rval.put(key, applySchema(dataItems, objSchema.getJSONArray(key)));
                        }
                    }
                }
            }
        }

        return rval;
    }

    /**
     * A missing dataset, or one whose value is not an object, yields an empty array, so
     * getTeamData and getRecords then return empty results instead of failing.
     */
    private JSONArray decompressData(JSONObject results, String dataSetName) throws JSONException
    {
        JSONArray rval = new JSONArray();
        JSONArray recs = null;
        if (results.has(dataSetName))
        {
            Object tdata = results.get(dataSetName);
            if (tdata instanceof JSONObject)
            {
                JSONObject data = (JSONObject)tdata;
                JSONArray schema = data.getJSONArray("schema");
                recs = data.getJSONArray("data");
                for(int i = 0; i < recs.length(); i += 1)
                    rval.put(applySchema(recs.getJSONArray(i), schema));
            }
        }

        return rval;
    }

    private HashMap<Integer,Integer> getOldToNewMappings(String setName, String oldKeyName, String newKeyName) throws JSONException
    {
        HashMap<Integer,Integer> rval = new HashMap<Integer,Integer>();

        JSONArray mappings = syncResults.getJSONArray(setName);
        int size = mappings.length();
        for (int i = 0; i < size; i += 1)
        {
            JSONObject dataItem = mappings.getJSONObject(i);
            Integer oldId = dataItem.getInt(oldKeyName);
            Integer newId = dataItem.getInt(newKeyName);

            // If an old id appears twice, the later mapping overwrites the earlier one.
            rval.put(oldId, newId);
        }

        return rval;
    }

    private HashMap<Integer,JSONObject> getRecords(String setName, String keyName) throws JSONException
    {
        JSONArray allRecs = this.decompressData(this.syncResults, setName);
        HashMap<Integer,JSONObject> records = new HashMap<Integer, JSONObject>();
        for(int i = 0; i < allRecs.length(); i += 1)
        {
            JSONObject rec = allRecs.getJSONObject(i);
            // Records sharing a key overwrite each other, so only the last record with each id is
            // kept.
            records.put(rec.getInt(keyName), rec);
        }

        return records;
    }
}
