/*
 * Serves one gzipped debug log from the app's cache directory as a read-only file. onCreate builds
 * the URI matcher that getType and openFile both use, where code 1 means a "gzip/" URI. openFile
 * checks, in order, that debug logging is on, that the mode is not for writing, and that the file
 * name is the one log name. Query, insert, update and delete do nothing and return null or 0.
 */
package com.calravik.retail.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.calravik.retail.android.internal.util.DebugSettings;

import java.io.File;
import java.io.FileNotFoundException;

public class DebugLogProvider extends ContentProvider {

    private UriMatcher matcher;

    @Override
    public boolean onCreate() {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The matcher only recognizes URIs under the authority that DebugSettings reports for this
        // context.
        String authority = DebugSettings.getLogAuthority(getContext());
        // The "*" matches exactly one segment, so ".../gzip/plotdebug.log.gz" gives code 1, while
        // ".../gzip/a/b" gives NO_MATCH.
        matcher.addURI(authority, "gzip/*", 1);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // We do not support this call
        return null;
    }

    @Override
    public String getType(Uri uri) {
        switch(matcher.match(uri)) {
        case 1:
            return "application/x-gzip-compressed";
        default:
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // We do not support this call
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // We do not support this call
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // We do not support this call
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        switch (matcher.match(uri)) {
        case 1:
            // This check runs before the mode check, so a disabled log is refused even for a
            // read-only request.
            if (!DebugSettings.isDebugEnabled(getContext())) {
                throw new FileNotFoundException("Cannot retrieve log. Debug logging not enabled");
            }
            else if (mode.contains("w")) {
                throw new FileNotFoundException("Cannot open file for writing.");
            }
            else {
                return openLogFile(uri);
            }
        default:
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
    }

    private ParcelFileDescriptor openLogFile(Uri uri) throws FileNotFoundException {
        // Only the last path segment is compared, and any name other than the log's fixed name is
        // rejected even if such a file exists in the cache.
        String file = uri.getLastPathSegment();
        if ("plotdebug.log.gz".equals(file)) {
            File logFile = new File(getContext().getCacheDir() + File.separator + "plotdebug.log.gz");
            // If the log has not been written yet, ParcelFileDescriptor.open throws
            // FileNotFoundException, which reaches the caller.
            return ParcelFileDescriptor.open(logFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            throw new FileNotFoundException("Log not available: " + file);
        }
    }
}
