/*
 * Stand-in for MobileFirst JSONStore's query (see WLJSONStore): a document is found when it meets
 * any one of the parts.
 */
package com.worklight.jsonstore.api;

import java.util.ArrayList;
import java.util.List;

public class JSONStoreQueryParts {
    final List<JSONStoreQueryPart> parts = new ArrayList<JSONStoreQueryPart>();

    public void addQueryPart(JSONStoreQueryPart part) {
        parts.add(part);
    }
}
