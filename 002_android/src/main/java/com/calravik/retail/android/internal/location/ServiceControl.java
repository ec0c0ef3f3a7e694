/*
 * Controls the background service: start, stop, configure, check enabled state, adjust settings,
 * send debug log.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.PlotConfiguration;

/**
 * Public interface of the backing service.
 */
public interface ServiceControl {

	void start();

	void stop();

	boolean isEnabled();

	void configure(PlotConfiguration config);


	void setCooldownPeriod(int cooldownPeriod);

	void setPublicToken(String publicToken);

	void sendDebugLog();

}
