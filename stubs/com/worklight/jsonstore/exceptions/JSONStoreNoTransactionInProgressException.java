/*
 * Stand-in for MobileFirst JSONStore's JSONStoreNoTransactionInProgressException (see WLJSONStore).
 */
package com.worklight.jsonstore.exceptions;

public class JSONStoreNoTransactionInProgressException extends JSONStoreException {
    public JSONStoreNoTransactionInProgressException(String message) {
        super(message);
    }
}
