/*
 * Stand-in for MobileFirst JSONStore's JSONStoreInvalidSchemaException (see WLJSONStore).
 */
package com.worklight.jsonstore.exceptions;

public class JSONStoreInvalidSchemaException extends JSONStoreException {
    public JSONStoreInvalidSchemaException(String message) {
        super(message);
    }
}
