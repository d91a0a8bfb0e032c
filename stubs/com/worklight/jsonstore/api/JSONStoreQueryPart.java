/*
 * Stand-in for MobileFirst JSONStore's query part (see WLJSONStore): conditions on search fields
 * that a document must all meet.
 */
package com.worklight.jsonstore.api;

import com.worklight.jsonstore.exceptions.JSONStoreException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class JSONStoreQueryPart {
    private final List<String> fields = new ArrayList<String>();
    private final List<List<?>> values = new ArrayList<List<?>>();
    private final List<Boolean> like = new ArrayList<Boolean>();

    /** The field's value contains the given value, in any letter case. */
    public void addLike(String field, Object value) {
        add(field, java.util.Collections.singletonList(value), true);
    }

    /** The field's value is one of the given values. */
    public void addInside(String field, List<?> inside) {
        add(field, inside, false);
    }

    private void add(String field, List<?> value, boolean isLike) {
        fields.add(field);
        values.add(value);
        like.add(isLike);
    }

    boolean matches(JSONStoreCollection collection, JSONObject json) throws JSONStoreException {
        for (int i = 0; i < fields.size(); i++) {
            Object found = collection.searchValue(json, fields.get(i));
            if (found == null) {
                return false;
            }
            String text = String.valueOf(found).toLowerCase(Locale.ROOT);
            boolean met = false;
            for (Object value : values.get(i)) {
                String wanted = String.valueOf(value).toLowerCase(Locale.ROOT);
                met |= like.get(i) ? text.contains(wanted) : text.equals(wanted);
            }
            if (!met) {
                return false;
            }
        }
        return true;
    }
}
