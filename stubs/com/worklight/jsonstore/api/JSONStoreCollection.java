/*
 * Stand-in for MobileFirst JSONStore's collection (see WLJSONStore): documents {_id, json} with
 * ids given on add, found in _id order, and search fields that queries and filters use.
 */
package com.worklight.jsonstore.api;

import com.worklight.jsonstore.database.SearchFieldType;
import com.worklight.jsonstore.exceptions.JSONStoreDatabaseClosedException;
import com.worklight.jsonstore.exceptions.JSONStoreException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONStoreCollection {
    final String name;
    private final Map<String, SearchFieldType> searchFields = new LinkedHashMap<String, SearchFieldType>();
    /** The store the collection is open in; null while closed. */
    WLJSONStore store;

    public JSONStoreCollection(String name) {
        this.name = name;
    }

    public void setSearchField(String field, SearchFieldType type) {
        searchFields.put(field.toLowerCase(Locale.ROOT), type);
    }

    /** Adds an object, or each object of an array, as new dirty documents. */
    public int addData(Object data) throws JSONStoreException {
        WLJSONStore s = openStore();
        synchronized (s) {
            JSONObject collection = collection(s);
            JSONArray items = data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data);
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.optJSONObject(i);
                if (json == null) {
                    throw new JSONStoreException("Only JSON objects can be added to " + name);
                }
                int id = collection.optInt("nextId");
                WLJSONStore.put(collection, "nextId", id + 1);
                WLJSONStore.put(collection.optJSONObject("docs"), String.valueOf(id), entry(json));
            }
            s.changed();
            return items.length();
        }
    }

    public List<JSONObject> findAllDocuments() throws JSONStoreException {
        return findAllDocuments(new JSONStoreFindOptions());
    }

    public List<JSONObject> findAllDocuments(JSONStoreFindOptions options) throws JSONStoreException {
        WLJSONStore s = openStore();
        synchronized (s) {
            JSONObject docs = collection(s).optJSONObject("docs");
            List<Integer> ids = ids(docs);
            int end = options.limit < 0 ? ids.size() : Math.min(ids.size(), options.offset + options.limit);
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (int i = options.offset; i < end; i++) {
                found.add(result(ids.get(i), docs, options.searchFilters));
            }
            return found;
        }
    }

    /** The documents that meet any part of the query; all of them for a query without parts. */
    public List<JSONObject> findDocuments(JSONStoreQueryParts query) throws JSONStoreException {
        WLJSONStore s = openStore();
        synchronized (s) {
            JSONObject docs = collection(s).optJSONObject("docs");
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (Integer id : ids(docs)) {
                JSONObject json = docs.optJSONObject(String.valueOf(id)).optJSONObject("json");
                boolean met = query.parts.isEmpty();
                for (JSONStoreQueryPart part : query.parts) {
                    met |= part.matches(this, json);
                }
                if (met) {
                    found.add(result(id, docs, Collections.<String>emptyList()));
                }
            }
            return found;
        }
    }

    public List<JSONObject> findAllDirtyDocuments() throws JSONStoreException {
        WLJSONStore s = openStore();
        synchronized (s) {
            JSONObject docs = collection(s).optJSONObject("docs");
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (Integer id : ids(docs)) {
                if (docs.optJSONObject(String.valueOf(id)).optBoolean("dirty")) {
                    // Dirty results carry only _id and json here, while JSONStore also gives each
                    // one its _operation (add, replace or remove).
                    found.add(result(id, docs, Collections.<String>emptyList()));
                }
            }
            return found;
        }
    }

    public void markDocumentsClean(List<JSONObject> documents) throws JSONStoreException {
        WLJSONStore s = openStore();
        synchronized (s) {
            JSONObject docs = collection(s).optJSONObject("docs");
            for (JSONObject document : documents) {
                JSONObject entry = docs.optJSONObject(String.valueOf(document.optInt("_id")));
                if (entry != null) {
                    WLJSONStore.put(entry, "dirty", false);
                }
            }
            s.changed();
        }
    }

    public void replaceDocument(JSONObject document) throws JSONStoreException {
        List<JSONObject> documents = new ArrayList<JSONObject>();
        documents.add(document);
        replaceDocuments(documents);
    }

    /** Replaces the json of each document found by its _id; the documents become dirty. */
    public void replaceDocuments(List<JSONObject> documents) throws JSONStoreException {
        WLJSONStore s = openStore();
        synchronized (s) {
            JSONObject docs = collection(s).optJSONObject("docs");
            for (JSONObject document : documents) {
                String id = String.valueOf(document.opt("_id"));
                JSONObject json = document.optJSONObject("json");
                if (!docs.has(id) || json == null) {
                    throw new JSONStoreException("No document with _id " + id + " to replace in " + name);
                }
                WLJSONStore.put(docs, id, entry(json));
            }
            s.changed();
        }
    }

    public void removeDocumentsById(List<Integer> ids) throws JSONStoreException {
        WLJSONStore s = openStore();
        synchronized (s) {
            JSONObject docs = collection(s).optJSONObject("docs");
            for (Integer id : ids) {
                // Removed documents are deleted at once here, while JSONStore keeps each one as a
                // dirty removal that findAllDirtyDocuments returns until it is marked clean.
                docs.remove(String.valueOf(id));
            }
            s.changed();
        }
    }

    public void clearCollection() throws JSONStoreDatabaseClosedException {
        WLJSONStore s = openStore();
        synchronized (s) {
            WLJSONStore.put(collection(s), "docs", new JSONObject());
            s.changed();
        }
    }

    /** The value of a search field in a document's json, as the field's type indexes it. */
    Object searchValue(JSONObject json, String field) throws JSONStoreException {
        SearchFieldType type = searchFields.get(field.toLowerCase(Locale.ROOT));
        if (type == null) {
            throw new JSONStoreException(field + " is not a search field of " + name);
        }
        // Only top-level keys of the json are searched here, while JSONStore also indexes nested
        // fields named by dotted paths.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            if (key.equalsIgnoreCase(field) && value != JSONObject.NULL) {
                return type == SearchFieldType.STRING ? String.valueOf(value) : value;
            }
        }
        return null;
    }

    private WLJSONStore openStore() throws JSONStoreDatabaseClosedException {
        WLJSONStore s = store;
        if (s == null) {
            throw new JSONStoreDatabaseClosedException("Collection " + name + " is not open.");
        }
        return s;
    }

    private JSONObject collection(WLJSONStore s) throws JSONStoreDatabaseClosedException {
        JSONObject collection = s.collectionData(name);
        if (collection == null) {
            throw new JSONStoreDatabaseClosedException("Collection " + name + " is not open.");
        }
        return collection;
    }

    private static List<Integer> ids(JSONObject docs) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Iterator<String> keys = docs.keys(); keys.hasNext(); ) {
            ids.add(Integer.valueOf(keys.next()));
        }
        Collections.sort(ids);
        return ids;
    }

    private static JSONObject entry(JSONObject json) throws JSONStoreException {
        return WLJSONStore.put(WLJSONStore.put(new JSONObject(), "json", copy(json)), "dirty", true);
    }

    private static JSONObject copy(JSONObject json) throws JSONStoreException {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new JSONStoreException(e.getMessage(), e);
        }
    }

    /** A copy of the document, or only the filtered fields (lower-case names) with filters. */
    private JSONObject result(int id, JSONObject docs, List<String> filters) throws JSONStoreException {
        JSONObject json = copy(docs.optJSONObject(String.valueOf(id)).optJSONObject("json"));
        JSONObject result = new JSONObject();
        if (filters.isEmpty()) {
            return WLJSONStore.put(WLJSONStore.put(result, "_id", id), "json", json);
        }
        for (String filter : filters) {
            if (filter.equals("_id")) {
                WLJSONStore.put(result, "_id", id);
            } else if (filter.equals("json")) {
                WLJSONStore.put(result, "json", json);
            } else {
                WLJSONStore.put(result, filter.toLowerCase(Locale.ROOT), searchValue(json, filter));
            }
        }
        return result;
    }
}
