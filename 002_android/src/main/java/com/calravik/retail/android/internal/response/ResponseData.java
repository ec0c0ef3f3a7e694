package com.calravik.retail.android.internal.response;

import com.calravik.retail.android.internal.model.Location2;
import com.calravik.retail.android.internal.util.Maybe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Holds one parsed response: token, rules, settings, an optional timestamp and tags. Both
 * collections are kept exactly as passed, with no copy.
 */
public final class ResponseData {

    private final String token;
    private final Collection<EventRecord> rules;
    private final Location2 settings;
    private final Maybe<Long> timestamp;
    private final Collection<String> tags;

    public ResponseData(String token, Collection<EventRecord> rules, Location2 settings, Maybe<Long> timestamp, Collection<String> tags) {

        this.token = token;
        this.rules = rules;
        this.settings = settings;
        this.timestamp = timestamp;
        this.tags = tags;
    }

    public String getToken() {
        return token;
    }

    public Collection<EventRecord> getRules() {
        return rules;
    }

    public Location2 getSettings() {
        return settings;
    }

    public Maybe<Long> getTimestamp() {
        return timestamp;
    }

    public Collection<String> getTags() {
        return tags;
    }

    /**
     * Fixed list of four key names. It is filled once when the class loads and wrapped
     * unmodifiable, so any add or remove on KEYS throws.
     */
    public static final List<String> KEYS;

    static {
        List<String> list = new ArrayList<String>(4);
        list.add("version2response");
        list.add("regionExit");
        list.add("cooldownGroups");
        list.add("cooldownOverride");
        KEYS = Collections.unmodifiableList(list);
    }
}
