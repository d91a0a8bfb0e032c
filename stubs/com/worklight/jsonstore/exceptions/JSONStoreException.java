/*
 * Stand-in for MobileFirst JSONStore's base exception (see WLJSONStore).
 */
package com.worklight.jsonstore.exceptions;

public class JSONStoreException extends Exception {
    public JSONStoreException(String message) {
        super(message);
    }

    public JSONStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
