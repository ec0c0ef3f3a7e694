/*
 * Sends each info, warning and error report to every reporter in a collection, in its iteration
 * order. The collection is kept by reference, so reporters added after construction also receive
 * reports. A null collection becomes an empty list, and reports then reach nobody.
 */
package com.calravik.retail.android.internal.store;

import com.calravik.retail.android.internal.util.Maybe;

import java.util.ArrayList;
import java.util.Collection;

public final class CompositeReporter implements Reporter {
    private final Collection<Reporter> reporters;

    public CompositeReporter(Collection<Reporter> reporters) {
        // Replacing null means the loops below never iterate over a null collection.
        if (reporters == null) {
            this.reporters = new ArrayList<Reporter>();
        } else {
            this.reporters = reporters;
        }
    }

    @Override
    public void reportInfo(String tag, String msg, Maybe<Throwable> exc) {
        for (Reporter reporter: reporters) {
            reporter.reportInfo(tag, msg, exc);
        }
    }

    @Override
    public void reportWarning(String tag, String msg, Maybe<Throwable> exc) {
        for (Reporter reporter: reporters) {
            reporter.reportWarning(tag, msg, exc);
        }
    }

    @Override
    public void reportError(String tag, String msg, Maybe<Throwable> exc) {
        for (Reporter reporter: reporters) {
            reporter.reportError(tag, msg, exc);
        }
    }
}
