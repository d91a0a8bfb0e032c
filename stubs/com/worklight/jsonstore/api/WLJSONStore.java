/*
 * Stand-in for MobileFirst JSONStore, whose SDK needs native libraries for Android devices: a small
 * working replacement written from the calls in BackgroundSyncDataStore. A store, named after its
 * user and opened with its password, keeps collections of {_id, json} documents in one JSON file
 * under the app's files folder; added and replaced documents are dirty until marked clean. A
 * transaction keeps its changes in memory until it is committed; a rollback restores every
 * collection as the transaction found it.
 */
package com.worklight.jsonstore.api;

import android.content.Context;

import com.worklight.jsonstore.exceptions.JSONStoreDatabaseClosedException;
import com.worklight.jsonstore.exceptions.JSONStoreException;
import com.worklight.jsonstore.exceptions.JSONStoreNoTransactionInProgressException;
import com.worklight.jsonstore.exceptions.JSONStoreTransactionFailureException;
import com.worklight.jsonstore.exceptions.JSONStoreTransactionInProgressException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WLJSONStore {
    private static WLJSONStore instance;

    private final File dir;
    private final Map<String, JSONStoreCollection> open = new HashMap<String, JSONStoreCollection>();
    private String storeName;
    private JSONObject data;
    private String transactionStart;

    private WLJSONStore(File dir) {
        this.dir = dir;
    }

    public static synchronized WLJSONStore getInstance(Context context) {
        File dir = new File(context.getFilesDir(), "wljsonstore");
        if (instance == null || !instance.dir.equals(dir)) {
            instance = new WLJSONStore(dir);
        }
        return instance;
    }

    /** Opens the named store (created on first open) and binds the collections to it. */
    public synchronized void openCollections(List<JSONStoreCollection> collections, JSONStoreInitOptions options) throws JSONStoreException {
        // JSONStore encrypts the store with its password; here the password is only hashed to
        // check later opens, and the documents are written as plain JSON.
        String passwordHash = sha256(options.password);
        if (storeName != null && !storeName.equals(options.username)) {
            closeAll();
        }
        if (storeName == null) {
            File file = new File(dir, options.username + ".json");
            try {
                data = file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                        : put(put(new JSONObject(), "passwordHash", passwordHash), "collections", new JSONObject());
            } catch (IOException | JSONException e) {
                throw new JSONStoreException("Unable to read store " + options.username, e);
            }
            storeName = options.username;
        }
        if (!passwordHash.equals(data.optString("passwordHash"))) {
            closeAll();
            throw new JSONStoreException("Invalid password for store " + options.username);
        }
        for (JSONStoreCollection collection : collections) {
            JSONObject all = data.optJSONObject("collections");
            if (!all.has(collection.name)) {
                put(all, collection.name, put(put(new JSONObject(), "nextId", 1), "docs", new JSONObject()));
            }
            collection.store = this;
            open.put(collection.name, collection);
        }
        changed();
    }

    public synchronized JSONStoreCollection getCollectionByName(String name) {
        return open.get(name);
    }

    public synchronized void closeAll() throws JSONStoreException {
        for (JSONStoreCollection collection : open.values()) {
            collection.store = null;
        }
        open.clear();
        storeName = null;
        data = null;
        transactionStart = null;
    }

    public synchronized void startTransaction() throws JSONStoreTransactionInProgressException, JSONStoreDatabaseClosedException {
        if (data == null) {
            throw new JSONStoreDatabaseClosedException();
        }
        if (transactionStart != null) {
            throw new JSONStoreTransactionInProgressException("A transaction is already in progress.");
        }
        transactionStart = data.toString();
    }

    public synchronized boolean commitTransaction() throws JSONStoreNoTransactionInProgressException, JSONStoreTransactionFailureException {
        if (transactionStart == null) {
            throw new JSONStoreNoTransactionInProgressException("No transaction is in progress.");
        }
        transactionStart = null;
        changed();
        return true;
    }

    public synchronized boolean rollbackTransaction() throws JSONStoreNoTransactionInProgressException, JSONStoreTransactionFailureException {
        if (transactionStart == null) {
            throw new JSONStoreNoTransactionInProgressException("No transaction is in progress.");
        }
        try {
            data = new JSONObject(transactionStart);
        } catch (JSONException e) {
            throw new JSONStoreTransactionFailureException(e.getMessage());
        }
        transactionStart = null;
        return true;
    }

    public synchronized boolean isTransactionInProgress() {
        return transactionStart != null;
    }

    /** The collection's {nextId, docs}, or null once the store is closed. */
    JSONObject collectionData(String name) {
        return data == null ? null : data.optJSONObject("collections").optJSONObject(name);
    }

    /** Writes the store unless a transaction holds its changes. */
    void changed() {
        if (data != null && transactionStart == null) {
            try {
                dir.mkdirs();
                // The whole store is rewritten to one JSON file on each change, where JSONStore
                // keeps it in a database.
                Files.write(new File(dir, storeName + ".json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    static JSONObject put(JSONObject object, String name, Object value) {
        try {
            return object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
