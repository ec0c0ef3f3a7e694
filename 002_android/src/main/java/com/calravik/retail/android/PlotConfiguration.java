package com.calravik.retail.android;

/**
 * Settings passed to Plot; setters return the same instance for chaining.
 */
public final class PlotConfiguration {

	private String publicToken;
	private int cooldownPeriod = 0;
	/**
	 * Plot is enabled on first run unless set otherwise.
	 */
	private boolean enableOnFirstRun = true;

	/**
	 * Constructs configuration with the given public token
	 *
	 * @param publicToken public token for app
	 */
	public PlotConfiguration (String publicToken) {
		if (publicToken == null) {
			throw new IllegalArgumentException("publicToken can not be null");
		}
		// Whitespace-only tokens are rejected too, though the stored token keeps its surrounding
		// whitespace.
		if ("".equals(publicToken.trim())) {
			throw new IllegalArgumentException("publicToken can not be empty");
		}

		this.publicToken = publicToken;
	}

	/**
	 * Sets the cooldown period, negative values are treated as 0
	 *
	 * @param cooldownPeriod cooldown period
	 * @return configuration itself
	 */
	public PlotConfiguration setCooldownPeriod(int cooldownPeriod) {
		// For example, -5 becomes 0.
		this.cooldownPeriod = Math.max(0, cooldownPeriod);
		return this;
	}

	/**
	 * Sets the initial opt-in status
	 *
	 * @param enableOnFirstRun if set to false then Plot is not automatically enabled and has to be manually enabled
	 * @return configuration itself
	 */
	public PlotConfiguration setEnableOnFirstRun(boolean enableOnFirstRun) {
		this.enableOnFirstRun = enableOnFirstRun;
		return this;
	}

	public final boolean getEnableOnFirstRun() {
		return enableOnFirstRun;
	}

	public final int getCooldownPeriod() {
		return cooldownPeriod;
	}

	/**
	 *
	 * @deprecated use getPublicToken instead
	 */
	@Deprecated
	public final String getPublicKey() {
		return publicToken;
	}

	public final String getPublicToken() {
		return publicToken;
	}
}
