package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.internal.util.Maybe;

/**
 * getFlag may be absent; isDebugEnabled always gives a plain boolean, which the container uses to
 * switch debug logging.
 */
public interface FlagStore {
    Maybe<Boolean> getFlag();

    void setFlag(boolean value);

    boolean isDebugEnabled();
}
