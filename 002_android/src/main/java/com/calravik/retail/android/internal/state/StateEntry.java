/*
 * Describes the outcome of an operation: a success flag with an optional error message and error
 * code, all fixed at construction. Instances compare by value through equals and hashCode, and
 * TypedStateEntry extends both with a result.
 */
package com.calravik.retail.android.internal.state;

import com.calravik.retail.android.internal.util.Maybe;

public class StateEntry {

    private final boolean successful;
    private final Maybe<String> errorMessage;
    private final Maybe<String> errorCode;

    public StateEntry(boolean successful,
                      Maybe<String> errorMessage,
                      Maybe<String> errorCode) {
        this.successful = successful;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public final boolean isSuccessful() {
        return successful;
    }

    public final Maybe<String> getErrorMessage() {
        return errorMessage;
    }

    public final Maybe<String> getErrorCode() {
        return errorCode;
    }


    /**
     * Equality requires the exact same class, so a StateEntry never equals a TypedStateEntry with
     * the same fields. Null errorMessage or errorCode fields count as equal to each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StateEntry stateEntry = (StateEntry) o;

        if (successful != stateEntry.successful) return false;
        if (errorCode != null ? !errorCode.equals(stateEntry.errorCode) : stateEntry.errorCode != null)
            return false;
        if (errorMessage != null ? !errorMessage.equals(stateEntry.errorMessage) : stateEntry.errorMessage != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal entries get equal hashes.
        // Success contributes 1 or 0 before the two steps that multiply by 31.
        int result = (successful ? 1 : 0);
        result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
        result = 31 * result + (errorCode != null ? errorCode.hashCode() : 0);
        return result;
    }
}
