package com.calravik.retail.android.internal.state;

import com.calravik.retail.android.internal.util.Maybe;

public class StateEntry {

    private final boolean enabled;
    private final Maybe<String> key;
    private final Maybe<String> value;

    public StateEntry(boolean enabled,
                      Maybe<String> key,
                      Maybe<String> value) {
        this.enabled = enabled;
        this.key = key;
        this.value = value;
    }

    public final boolean getEnabled() {
        return enabled;
    }

    public final Maybe<String> getKey() {
        return key;
    }

    public final Maybe<String> getValue() {
        return value;
    }


    /**
     * Equality requires the exact same class, so a StateEntry never equals a TypedStateEntry with
     * the same fields. Null key or value fields count as equal to each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StateEntry stateEntry = (StateEntry) o;

        if (enabled != stateEntry.enabled) return false;
        if (value != null ? !value.equals(stateEntry.value) : stateEntry.value != null)
            return false;
        if (key != null ? !key.equals(stateEntry.key) : stateEntry.key != null) return false;

        return true;
    }

    /**
     * Hashes the same three fields that equals compares, so equal entries hash alike. A null field
     * contributes 0.
     */
    @Override
    public int hashCode() {
        int result = (enabled ? 1 : 0);
        result = 31 * result + (key != null ? key.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
