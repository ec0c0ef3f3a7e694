package com.calravik.retail.android.internal.state;

import com.calravik.retail.android.internal.util.Maybe;

public final class TypedStateEntry<T> extends StateEntry {

    private final Maybe<T> result;

    public TypedStateEntry(boolean successful,
                           Maybe<T> result,
                           Maybe<String> errorMessage,
                           Maybe<String> errorCode) {
        super(successful, errorMessage, errorCode);
        this.result = result;
    }

    public Maybe<T> getResult() {
        return result;
    }

    /**
     * Builds on the base comparison and adds result. The exact-class check keeps equality symmetric
     * with plain StateEntry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TypedStateEntry that = (TypedStateEntry) o;

        if (result != null ? !result.equals(that.result) : that.result != null) return false;

        return true;
    }

    /**
     * Extends the base hash with result, matching what equals compares.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (this.result != null ? this.result.hashCode() : 0);
        return result;
    }
}
