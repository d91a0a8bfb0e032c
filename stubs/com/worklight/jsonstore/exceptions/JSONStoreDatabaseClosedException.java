/*
 * Stand-in for MobileFirst JSONStore's JSONStoreDatabaseClosedException (see WLJSONStore).
 */
package com.worklight.jsonstore.exceptions;

public class JSONStoreDatabaseClosedException extends JSONStoreException {
    public JSONStoreDatabaseClosedException() {
        super("The JSONStore is closed.");
    }

    public JSONStoreDatabaseClosedException(String message) {
        super(message);
    }
}
