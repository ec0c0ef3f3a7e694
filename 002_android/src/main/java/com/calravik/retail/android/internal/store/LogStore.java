package com.calravik.retail.android.internal.store;

import java.io.File;

/**
 * The debug log.
 */
public interface LogStore {
    /** The gzipped log export, or null when there is no log. */
    File exportLogs();
}
