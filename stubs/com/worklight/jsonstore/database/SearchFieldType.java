/*
 * Stand-in for MobileFirst JSONStore's search field types (see WLJSONStore): the type a search
 * field's value is indexed, filtered and returned as.
 */
package com.worklight.jsonstore.database;

public enum SearchFieldType {
    STRING,
    INTEGER
}
