package com.calravik.retail.android;

import android.content.Context;
import android.util.Log;

/**
 * Plot
 * <p/>
 * The Plot class offers several static methods for using Plot's functionalities
 */
public final class Plot {

    private static volatile SessionFacade instance = null;
    private static final Object lock = new Object();
    private Plot() {
    }

    /**
     * Logs with an exception attached for the stack trace but never throws, so callers just do
     * nothing before init.
     */
    private static boolean isInitialized() {
        boolean initialized = instance != null;

        if (!initialized) {
            Log.e("PLOT", "Cannot perform requested operation because Plot hasn't been initialized", new IllegalStateException("Plot not initialized"));
        }

        return initialized;
    }

    /**
     * Initialize the Plot SDK.
     * <p/>
     *
     * This method must be called before any other methods in this class are called.
     * 
     * @param context any valid {@link Context} object.
     */
    static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }

        initializeInternal(context, null);
    }

    /**
     * Initialize the Plot SDK with the given configuration.
     *
     * @param context any valid {@link Context} object.
     * @param configuration {@link PlotConfiguration}.
     */
    public static void init(Context context, PlotConfiguration configuration) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        if (configuration == null) {
            throw new IllegalArgumentException("configuration can not be null");
        }
        initializeInternal(context, configuration);
    }

    /**
     * The first call runs IntegrationChecker and creates the facade under lock. Later calls only
     * copy the token and cooldown from configuration, and do nothing when configuration is null.
     */
    private static void initializeInternal(Context context, PlotConfiguration configuration) {
        if (instance == null) {
            synchronized(lock) {
                if (instance == null) {
                    new IntegrationChecker(context).check();

                    ModuleFactory factory = ServiceContainer.createSessionFactory(context);
                    instance = factory.create(configuration);
                    // Skips the update below, because the new facade was just created with this
                    // configuration.
                    return;
                }
            }
        }
        // If configuration was specified, update the configuration in the instance
        if (configuration != null) {
            instance.setPublicToken(configuration.getPublicToken());
            instance.setCooldownPeriod(configuration.getCooldownPeriod());
        }
    }

    /**
     * Activate Plot
     * <p/>
     * If disable() has been called previously this call to enable re-activates
     * Plot's services.
     */
    public static void enable() {
        if (isInitialized()) {
            instance.start();
        }
    }

    /**
     * Deactivate Plot
     * <p/>
     * Deactivates the Plot SDK services.
     */
    public static void disable() {
        if (isInitialized()) {
            instance.stop();
        }
    }

    /**
     * Is Plot enabled?
     *
     * @return true if Plot is currently running, false otherwise.
     */
    public static boolean isEnabled() {
        if (isInitialized()) {
            return instance.isRunning();
        } else {
            return false;
        }
    }

    public static String getVersion() {
        // This is the SDK version!
        return "1.7.0";
    }

    /**
     * Set the cooldown period
     *
     * @param cooldownPeriod the cooldown period to use.
     */
    public static void setCooldownPeriod(int cooldownPeriod) {
        if (isInitialized()) {
            instance.setCooldownPeriod(cooldownPeriod);
        }
    }

    /**
     * Mail Debug Log
     */
    public static void mailDebugLog() {
        if (isInitialized()) {
            instance.sendDebugLog();
        }
    }
}
