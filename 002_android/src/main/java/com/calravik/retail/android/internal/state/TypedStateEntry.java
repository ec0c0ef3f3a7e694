package com.calravik.retail.android.internal.state;

import com.calravik.retail.android.internal.util.Maybe;

public final class TypedStateEntry<T> extends StateEntry {

    private final Maybe<T> typed;

    public TypedStateEntry(boolean enabled,
                           Maybe<T> typed,
                           Maybe<String> key,
                           Maybe<String> value) {
        super(enabled, key, value);
        this.typed = typed;
    }

    public Maybe<T> getTyped() {
        return typed;
    }

    /**
     * Builds on the base comparison and adds typed. The exact-class check keeps equality symmetric
     * with plain StateEntry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TypedStateEntry that = (TypedStateEntry) o;

        if (typed != null ? !typed.equals(that.typed) : that.typed != null) return false;

        return true;
    }

    /**
     * Extends the base hash with typed, matching what equals compares.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (typed != null ? typed.hashCode() : 0);
        return result;
    }
}
