/*
 * Appends log lines to one file per calendar day and bundles recent days into a single gzip file
 * for export. Each report call goes through writeEntry, which names the day's file from the clock;
 * on the first entry of a new day it clears files 7 to 36 days old before creating the new one.
 * exportLogs concatenates today's file and those of the seven days before, oldest first, into one
 * compressed file in the cache directory. A failed write drops its entry.
 */
package com.calravik.retail.android.internal.store.log;

import android.content.Context;
import android.util.Log;

import com.calravik.retail.android.internal.store.Clock;
import com.calravik.retail.android.internal.store.LogStore;
import com.calravik.retail.android.internal.store.Reporter;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Maybe;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public final class PublicFileLogger implements Reporter, LogStore {
    private final Clock clock;
    private final Context context;

    private final String filePrefix;

    private final String fileSuffix;

    /**
     * Set on the first file error, so only the first create or write failure reaches logcat.
     */
    private boolean errorLogged = false;

    public PublicFileLogger(Clock clock, Context context, String filePrefix, String fileSuffix) {
        if (clock == null || context == null || filePrefix == null || fileSuffix == null) {
            throw new IllegalArgumentException();
        }

        this.clock = clock;
        this.context = context;
        this.filePrefix = filePrefix;
        this.fileSuffix = fileSuffix;
    }

    private void writeEntry(String level, String msg, Maybe<Throwable> throwable) {
        Date now = clock.now();
        String date = DateFormat.getDateTimeInstance().format(now);
        // The line format is the localized date and time, a space, the level, two spaces, then the
        // message.
        String line = date + " " + level + "  " + msg;

        File file = getLogFile(now);
        // Cleanup runs only when today's file is missing, normally once per day instead of on
        // every write.
        if (!file.exists()) {
            deleteOldFiles(now);
            try {
                file.createNewFile();
            } catch (IOException e) {
                if (!errorLogged) {
                    errorLogged = true;
                    Log.v("Plot/PublicFileLogDao", "Error creating log file", e);
                }
                // If the file cannot be created the entry is dropped; the next entry tries again.
                return;
            }
        }

        try {
            writeLine(file, line, throwable);
        } catch (IOException e) {
            if (!errorLogged) {
                errorLogged = true;
                Log.v("Plot/PublicFileLogDao", "Error writing to log file", e);
            }
        }
    }

    private static void writeLine(File f, String data, Maybe<Throwable> throwable)
    throws IOException {
        // The file is opened in append mode and closed after each entry, so earlier entries are
        // kept and no handle stays open between calls.
        BufferedWriter writer = new BufferedWriter(new FileWriter(f, true));
        try {
            writer.append(data);
            writer.newLine();
            if (!throwable.isAbsent()) {
                // The stack trace follows the message on its own lines, and the extra newLine
                // leaves a blank line before the next entry.
                throwable.get().printStackTrace(new PrintWriter(writer));
                writer.newLine();
            }
        } finally {
            writer.close();
        }
    }

    private void deleteOldFiles(Date d) {
        for (int i = 7; i < 37; i++) {
            // 24L keeps the product in long arithmetic. For i = 7 it goes 604,800,000 ms back, and
            // the loop covers days 7 through 36.
            Date deleteDate = new Date(d.getTime() - i * 24L * 3600 * 1000);
            File deleteFile = getLogFile(deleteDate);
            if (deleteFile.exists()) {
                deleteFile.delete();
            }
        }
    }

    private File getLogFile(Date d) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // With prefix p and suffix .log, a day maps to p_yyyy-MM-dd.log, so the folder comes from
        // filePrefix.
        return new File(filePrefix + "_" + df.format(d) + fileSuffix);
    }

    // The following methods implement the Reporter interface.
    @Override
    public void reportInfo(String tag, String msg, Maybe<Throwable> exception) {
        writeEntry("DEBUG", msg, exception);
    }

    @Override
    public void reportWarning(String tag, String msg, Maybe<Throwable> exception) {
        writeEntry("WARN", msg, exception);
    }

    @Override
    public void reportError(String tag, String msg, Maybe<Throwable> exception) {
        writeEntry("ERROR", msg, exception);
    }

    @Override
    public File exportLogs() {
        String zippedFile = context.getCacheDir() + File.separator + "plotdebug.log.gz";
        new File(zippedFile).delete();

        Date now = clock.now();
        List<File> logFiles = new ArrayList<File>();
        // Collects today and the seven previous days in oldest-first order, which is the order
        // they are concatenated. The int product stays in range: the largest, for 7 days, is
        // 604,800,000 ms.
        for (int i = -7; i <= 0; ++i) {
            Date date = new Date(now.getTime() + i * 24 * 3600 * 1000);
            File file = getLogFile(date);
            if (file.exists()) {
                logFiles.add(file);
            }
        }

        if (logFiles.isEmpty()) {
            return null; // nothing exported
        }

        try {
            compressFiles(logFiles, zippedFile);
            return new File(zippedFile);
        } catch (IOException e) {
            // On failure the error goes through Logger and the method returns null, as when no log
            // files exist.
            Logger.error(context, "Plot/PublicFileLogDao", "Failed to mail log.", e);
        }

        return null;
    }

    private static void copyStream(InputStream in, OutputStream out)
    throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            // Copies in 1024-byte chunks until read reports the end of the stream with -1.
            int count = in.read(buffer, 0, buffer.length);
            if (count == -1) {
                return;
            }
            out.write(buffer, 0, count);
        }
    }

    private static void compressFiles(List<File> files, String zippedFile)
    throws IOException {
        FileOutputStream fos = new FileOutputStream(zippedFile);
        try {
            GZIPOutputStream gzipos = new GZIPOutputStream(fos);

            // All files go into one gzip stream, so decompressing gives the day files back to back
            // with no separators.
            for (File file : files) {
                FileInputStream in = new FileInputStream(file);
                try {
                    copyStream(in, gzipos);
                } finally {
                    in.close();
                }
            }

            gzipos.finish();
            gzipos.close();
        } finally {
            // Closes the file stream on a failed export too; a second close does nothing.
            fos.close();
        }
    }

}
