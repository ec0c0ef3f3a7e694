/*
 * Receives log messages at three levels, each with a tag and an optional throwable wrapped in
 * Maybe.
 */
package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.internal.util.Maybe;

public interface Reporter {
    void reportInfo(String tag, String msg, Maybe<Throwable> exc);
    void reportWarning(String tag, String msg, Maybe<Throwable> exc);
    void reportError(String tag, String msg, Maybe<Throwable> exc);
}
