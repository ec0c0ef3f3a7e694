package com.calravik.retail.android.internal.response;

import java.util.Map;

/**
 * Fields are final, but the extras map is stored as passed in, so later changes to that map show
 * through getExtras.
 */
public final class EventRecord {

    private final String label;
    private final Map<String,String> extras;
    private final String category;
    private final int count;

    public EventRecord(String category, String label, int count, Map<String,String> extras) {
        this.category = category;
        this.label = label;
        this.count = count;
        this.extras = extras;
    }

    public String getLabel() {
        return label;
    }

    public Map<String,String> getExtras() {
        return extras;
    }

    public String getCategory() {
        return category;
    }

    public int getCount() {
        return count;
    }
}
