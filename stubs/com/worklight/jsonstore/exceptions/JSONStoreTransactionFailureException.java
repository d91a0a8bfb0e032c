/*
 * Stand-in for MobileFirst JSONStore's JSONStoreTransactionFailureException (see WLJSONStore).
 */
package com.worklight.jsonstore.exceptions;

public class JSONStoreTransactionFailureException extends JSONStoreException {
    public JSONStoreTransactionFailureException(String message) {
        super(message);
    }
}
