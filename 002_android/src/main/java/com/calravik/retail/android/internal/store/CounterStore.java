package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.internal.util.Maybe;

/**
 * getCounter returns a Maybe, so callers must not assume zero for an unset key.
 */
public interface CounterStore {
    Maybe<Long> getCounter(String key);

    void setCounter(String key, long value);

    void reset();
}
