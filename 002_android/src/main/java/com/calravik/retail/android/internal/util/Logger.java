/*
 * Static logging front end that writes each message to the Android log and forwards it to two
 * Reporters, which must be set beforehand. debug goes only to the public logger and only when
 * debug is enabled. warn goes to both reporters, and error passes the Throwable only to the
 * internal reporter. Every call catches any Throwable, so an unset reporter or a bad format string
 * ends in an Android error line rather than an exception.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.calravik.retail.android.internal.store.Reporter;

public final class Logger {

	/**
	 * Also gets every warning and error: the Android log and, once the database is open, the
	 * stored error events.
	 */
	private static Reporter reporter;
	/**
	 * Receives info, warnings and errors, never with the Throwable attached.
	 */
	private static Reporter publicLogger;

	/**
	 * False until setDebugEnabled(true); it gates debug messages only.
	 */
	private static boolean debugEnabled;

	public static void setLogger(Reporter logger) {
		if (logger == null) { throw new IllegalArgumentException("Logger must be supplied"); }
		Logger.reporter = logger;
	}


	public static void setPublicLogger(Reporter publicLogger) {
		if (publicLogger == null) { throw new IllegalArgumentException("Public logger must be supplied"); }
		Logger.publicLogger = publicLogger;
	}


	public static void setDebugEnabled(boolean debugEnabled) {
		Logger.debugEnabled = debugEnabled;
	}


	/**
	 * Return the log tag for this application.
	 */
	private static String getLogTag(Context context) {
		String packageName = context.getPackageName();

		String appName = packageName;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
			CharSequence appLabel = context.getPackageManager().getApplicationLabel(info);
			if (appLabel != null) {
				appName = appLabel.toString();
			}
		} catch (Exception e) {
			// simplify failure handling; if we cannot resolve the human readable name, we need just the package name
		}

		// Example: label "Shop" gives tag "Shop/Plot"; if the label cannot be read, the package
		// name takes its place.
		return appName + "/Plot";
	}


	public static void debug(Context context, String identifier, String message, Object... args) {
		if (!debugEnabled) { return; } // Disabled

		try {
			String renderedMessage = String.format(message, args);
			Log.d(getLogTag(context), renderedMessage);
			publicLogger.reportInfo(identifier, renderedMessage, Optionals.<Throwable>absent());
		} catch (Throwable e) {
			Log.e("Plot/Logger", "Error logging developer debug message: " + message, e);
		}
	}


	public static void warn(Context context, String identifier, String message, Object... args) {
		try {
			String renderedMessage = String.format(message, args);
			Log.w(getLogTag(context), renderedMessage);
			// The Android line is written first, so it still appears when publicLogger is unset;
			// reporter is then skipped as control jumps to the catch.
			publicLogger.reportWarning(identifier, renderedMessage, Optionals.<Throwable>absent());
			reporter.reportWarning(identifier, renderedMessage, Optionals.<Throwable>absent());
		} catch (Throwable e) {
			Log.e("Plot/Logger", "Error logging developer debug message: " + message, e);
		}
	}


	public static void error(Context context, String identifier, String message, Throwable error) {
		try {
			Log.e(getLogTag(context), message, error);
			publicLogger.reportError(identifier, message, Optionals.<Throwable>absent());
			reporter.reportError(identifier, message, Maybes.of(error));
		} catch (Throwable e) {
			Log.e("Plot/Logger", "Error logging developer debug message: " + message, e);
		}
	}
}
