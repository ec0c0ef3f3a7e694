/*
 * Controls the background service by sending intents to PlotBackgroundService through
 * startService, and keeps the last requested run state in memory. start and stop send their
 * actions and record true or false. configure and the two setters send an init intent carrying the
 * given extras. isEnabled prefers the in-memory state, then the stored flag from FlagStore, then
 * false. sendDebugLog exports the stored logs and offers them to a mail app through the debug log
 * provider, showing a toast whenever a step cannot go on.
 */
package com.calravik.retail.android.internal.location;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.internal.store.FlagStore;
import com.calravik.retail.android.internal.store.LogStore;
import com.calravik.retail.android.internal.util.ComponentNames;
import com.calravik.retail.android.internal.util.DebugSettings;
import com.calravik.retail.android.internal.util.Maybe;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Some;

import java.io.File;

public final class ServiceController implements ServiceControl {

	/**
	 * Absent until start, stop or a first-run configure sets it. It lives only as long as this
	 * object, so a new instance falls back to the stored flag.
	 */
	private Maybe<Boolean> runState = Optionals.absent();

	private final FlagStore settings;
	private final LogStore logStore;
	private final Context context;


	public ServiceController(FlagStore settings, LogStore logStore, Context context) {
		if (settings == null || logStore == null || context == null) { throw new IllegalArgumentException(); }

		this.settings = settings;
		this.logStore = logStore;
		this.context = context;
	}


	@Override
	public final void stop() {
		String action = ComponentNames.qualify(this.context, "plot.internal.stop_service");
		Intent intent = new Intent(action, null, this.context, PlotBackgroundService.class);
		this.context.startService(intent);

		this.runState = new Some<Boolean>(false);
	}


	@Override
	public final void start() {
		String action = ComponentNames.qualify(this.context, "plot.internal.start_service");
		Intent intent = new Intent(action, null, this.context, PlotBackgroundService.class);
		this.context.startService(intent);

		this.runState = new Some<Boolean>(true);
	}


	@Override
	public final void configure(PlotConfiguration configuration) {
		Intent intent = this.createIntent();

		if (configuration != null) {
			if (configuration.getPublicToken() != null) {
				intent.putExtra("public_token", configuration.getPublicToken());
			}

			boolean start = configuration.getEnableOnFirstRun();
			intent.putExtra("enable_on_first_run", start);
			intent.putExtra("cooldown_period", configuration.getCooldownPeriod());

			// The enable_on_first_run value stands in for the run state only while no flag is
			// stored, so a stored flag is never overridden here.
			if (this.settings.getFlag().isAbsent()) {
				this.runState = new Some<Boolean>(start);
			}
		}

		this.context.startService(intent);
	}


	private Intent createIntent() {
		String action = ComponentNames.qualify(this.context, "plot.internal.init_service");
		return new Intent(action, null, this.context, PlotBackgroundService.class);
	}


	@Override
	public final boolean isEnabled() {
		// Example: with runState absent and no stored flag the result is false; after stop, with
		// the stored flag true, it is still false.
		return this.runState.getOrDefault(this.settings.getFlag().getOrDefault(false));
	}


	@Override
	public final void setCooldownPeriod(int cooldownPeriod) {
		Intent intent = this.createIntent();
		intent.putExtra("cooldown_period", cooldownPeriod);
		this.context.startService(intent);
	}


	@Override
	public final void setPublicToken(String publicToken) {
		// A null token sends no intent at all.
		if (publicToken == null) { return; }

		Intent intent = this.createIntent();
		intent.putExtra("public_token", publicToken);
		this.context.startService(intent);
	}


	@Override
	public final void sendDebugLog() {
		// Both checks run first, so exportLogs is reached only when debug is enabled and the
		// provider is declared and exported.
		if (!DebugSettings.isDebugEnabled(this.context)) {
			Toast.makeText(this.context, "This feature is only available when debug set on the PlotBackgroundService.", Toast.LENGTH_LONG).show();
			return;
		}

		if (!DebugSettings.isProviderAvailable(this.context)) {
			String authority = DebugSettings.getLogAuthority(this.context);
			Toast.makeText(this.context, "Missing provider:" + authority, Toast.LENGTH_LONG).show();
			return;
		}

		File file = this.logStore.exportLogs();

		if (file == null) {
			Toast.makeText(this.context, "No log file is available.", Toast.LENGTH_LONG).show();
		} else {
			this.emailLog(file);
		}

	}


	private void emailLog(File file) {
		try {
			String authority = DebugSettings.getLogAuthority(this.context);

			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", ""));
			intent.putExtra(Intent.EXTRA_SUBJECT, "Debug log PlotPlugin");
			intent.putExtra(Intent.EXTRA_TEXT, "Hi,\nThis email contains the debug log from your Android device.\n\nKind Regards,\nThe Example Team");
			// The attachment is a content URI built from the provider authority, the gzip path and
			// the file name. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the mail
			// app.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://"+ authority + "/gzip/" + file.getName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			this.context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this.context, "Found no application to send mail with.", Toast.LENGTH_LONG).show();
		}
	}
}
