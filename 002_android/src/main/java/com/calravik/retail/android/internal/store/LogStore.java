package com.calravik.retail.android.internal.store;

import java.io.File;

/**
 * The debug log; getLogFile is another name for exportLogs.
 */
public interface LogStore {
    /** The gzipped log export, or null when there is no log. */
    File exportLogs();

    default File getLogFile() {
        return exportLogs();
    }
}
