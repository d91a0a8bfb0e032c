/*
 * Stand-in for MobileFirst JSONStore's JSONStoreTransactionInProgressException (see WLJSONStore).
 */
package com.worklight.jsonstore.exceptions;

public class JSONStoreTransactionInProgressException extends JSONStoreException {
    public JSONStoreTransactionInProgressException(String message) {
        super(message);
    }
}
