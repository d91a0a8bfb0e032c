/*
 * Stand-in for MobileFirst JSONStore's find options (see WLJSONStore): search filters, limit and
 * offset.
 */
package com.worklight.jsonstore.api;

import java.util.ArrayList;
import java.util.List;

public class JSONStoreFindOptions {
    final List<String> searchFilters = new ArrayList<String>();
    int limit = -1;
    int offset = 0;

    /** Results then hold only these fields, under lower-case names; "_id" and "json" as named. */
    public void addSearchFilter(String field) {
        searchFilters.add(field);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
