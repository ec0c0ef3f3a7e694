/*
 * Records warnings and errors as events in an EventStore and keeps only the newest of them, while
 * info reports are dropped. Each report becomes an attribute map with level, message, domain and,
 * when a throwable is given, its exception text. It is saved under the event type "error" with a
 * fresh id from idGenerator and the current time from clock.
 */
package com.calravik.retail.android.internal.storage;

import android.util.Log;

import com.calravik.retail.android.internal.store.Clock;
import com.calravik.retail.android.internal.store.ClientInfo;
import com.calravik.retail.android.internal.store.EventStore;
import com.calravik.retail.android.internal.store.Reporter;
import com.calravik.retail.android.internal.util.Maybe;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;

public class SqLiteEventLogDao implements Reporter {
    private final int maxEvents;
    private final EventStore eventStore;
    private final ClientInfo idGenerator;
    private final Clock clock;

    public SqLiteEventLogDao(EventStore eventStore, ClientInfo idGenerator, Clock clock) {
        this.eventStore = eventStore;
        this.idGenerator = idGenerator;
        this.clock = clock;
        // Limit passed to keepNewest after every insert for the "error" event type.
        this.maxEvents = 30;
    }

    /* IGNORE */
    @Override public final void reportInfo(String domain, String message, Maybe<Throwable> throwableMaybe) {
    }

    @Override public final void reportWarning(String domain, String message, Maybe<Throwable> throwableMaybe) {
        insertEvent("WARN", domain, message, throwableMaybe);
    }

    @Override public final void reportError(String domain, String message, Maybe<Throwable> throwableMaybe) {
        insertEvent("ERROR", domain, message, throwableMaybe);
    }

    /**
     * Both WARN and ERROR come through here; the level survives only as an attribute, because the
     * event type is always "error".
     */
    private void insertEvent(String msgLevel, String domain, String message, Maybe<Throwable> throwableMaybe) {
        try {
            HashMap<String, String> attributes = new HashMap<String, String>(4);
            attributes.put("level", msgLevel);
            attributes.put("message", message);
            attributes.put("domain", domain);
            if (!throwableMaybe.isAbsent()) {
                Throwable e = throwableMaybe.get();
                // Socket and unknown-host failures keep only their message, without the stack
                // trace that other throwables get.
                if (e instanceof SocketException || e instanceof UnknownHostException) {
                    attributes.put("exception", e.getMessage());
                } else {
                    // For other throwables the text is toString on the first line, followed by the
                    // printStackTrace output.
                    StringWriter sw = new StringWriter();
                    sw.write(e.toString());
                    sw.write("\n");
                    e.printStackTrace(new PrintWriter(sw));
                    sw.flush();
                    sw.close();
                    attributes.put("exception", sw.toString());
                }
            }
            eventStore.saveEvent(idGenerator.randomId(), "error", clock.now(), attributes);
            // Trimming after every save bounds the stored "error" events by maxEvents, as
            // keepNewest applies it.
            eventStore.keepNewest("error", maxEvents);
        } catch (Exception e) {
            Log.e("Plot/SqLiteEventLogDao", "Failed to log event in DB", e);
        }
    }
}
