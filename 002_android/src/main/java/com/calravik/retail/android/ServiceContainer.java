/*
 * Builds and holds the service objects of the library and wires storage, platform and location
 * services together by passing each one its dependencies through its constructor. The constructor
 * always installs the global logger and the file logger and reads the debug flag. Only when active
 * is true does it also open the database, create every database-backed store eagerly and start the
 * task queue. Most other services are created by their getter on first call and cached in a field,
 * so later calls reuse one instance and dependencies are built on demand. Two static factories
 * expose a container: createAccessor wraps an active one behind ComponentRegistry, and
 * createSessionFactory wraps an inactive one that only builds the session facade.
 */
package com.calravik.retail.android;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.calravik.retail.android.internal.store.ChargingStateChecker;
import com.calravik.retail.android.internal.store.CampaignFetcher;
import com.calravik.retail.android.internal.store.RegionStore;
import com.calravik.retail.android.internal.store.Clock;
import com.calravik.retail.android.internal.store.CompositeReporter;
import com.calravik.retail.android.internal.store.CounterStore;
import com.calravik.retail.android.internal.store.InstallationIdProvider;
import com.calravik.retail.android.internal.store.EventStore;
import com.calravik.retail.android.internal.store.SettingsStore;
import com.calravik.retail.android.internal.store.ConfigStore;
import com.calravik.retail.android.internal.store.DatabaseStore;
import com.calravik.retail.android.internal.store.TimestampStore;
import com.calravik.retail.android.internal.store.PendingIntentFactory;
import com.calravik.retail.android.internal.store.AppInfo;
import com.calravik.retail.android.internal.store.EventUploader;
import com.calravik.retail.android.internal.store.LogStore;
import com.calravik.retail.android.internal.store.FlagStore;
import com.calravik.retail.android.internal.store.AlarmScheduler;
import com.calravik.retail.android.internal.store.ClientInfo;
import com.calravik.retail.android.internal.store.GeoStore;
import com.calravik.retail.android.internal.store.LocationProvider;
import com.calravik.retail.android.internal.store.NotificationPresenter;
import com.calravik.retail.android.internal.store.Reporter;
import com.calravik.retail.android.internal.store.http.HttpClient;
import com.calravik.retail.android.internal.store.http.HttpEventUploader;
import com.calravik.retail.android.internal.store.http.SdkInfo;
import com.calravik.retail.android.internal.store.beacon.BeaconService;
import com.calravik.retail.android.internal.store.log.PublicFileLogger;
import com.calravik.retail.android.internal.platform.AndroidAlarmScheduler;
import com.calravik.retail.android.internal.platform.SystemLocationProvider;
import com.calravik.retail.android.internal.platform.AndroidLogger;
import com.calravik.retail.android.internal.platform.BatteryChargingChecker;
import com.calravik.retail.android.internal.platform.DeviceInfoProvider;
import com.calravik.retail.android.internal.platform.NotificationDisplayer;
import com.calravik.retail.android.internal.platform.ServicePendingIntentFactory;
import com.calravik.retail.android.internal.platform.ServicePreferences;
import com.calravik.retail.android.internal.platform.StoredInstallationIdProvider;
import com.calravik.retail.android.internal.platform.TimeSource;
import com.calravik.retail.android.internal.platform.UuidGenerator;
import com.calravik.retail.android.internal.storage.BeaconDatabase;
import com.calravik.retail.android.internal.storage.CooldownDatabase;
import com.calravik.retail.android.internal.storage.DatabaseHelper;
import com.calravik.retail.android.internal.storage.EventDatabase;
import com.calravik.retail.android.internal.storage.NotificationDao;
import com.calravik.retail.android.internal.storage.SettingsDao;
import com.calravik.retail.android.internal.storage.SqLiteEventLogDao;
import com.calravik.retail.android.internal.storage.SqliteLocationHistory;
import com.calravik.retail.android.internal.storage.SqliteNotificationStore;
import com.calravik.retail.android.internal.storage.SqliteOpenedNotifications;
import com.calravik.retail.android.internal.location.LocationSource;
import com.calravik.retail.android.internal.location.ListenerRegistry;
import com.calravik.retail.android.internal.location.NotificationHandler;
import com.calravik.retail.android.internal.location.BasicLocationService;
import com.calravik.retail.android.internal.location.DatabaseTaskQueue;
import com.calravik.retail.android.internal.location.DeferredTask;
import com.calravik.retail.android.internal.location.DeviceStateReporter;
import com.calravik.retail.android.internal.location.LocationIntervalCalculator;
import com.calravik.retail.android.internal.location.LocationUpdater;
import com.calravik.retail.android.internal.location.LocationWatchdog;
import com.calravik.retail.android.internal.location.MatchingService;
import com.calravik.retail.android.internal.location.Monitor;
import com.calravik.retail.android.internal.location.NotificationService;
import com.calravik.retail.android.internal.location.ServiceControl;
import com.calravik.retail.android.internal.location.ServiceController;
import com.calravik.retail.android.internal.location.Startable;
import com.calravik.retail.android.internal.location.Watchdog;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.NotificationConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The purpose of this class is to hold references to all services that we need
 * and to instantiate most of them on first request.
 */
final class ServiceContainer {

    /**
     * Passed to the file logger, the system service lookups and most services built here.
     */
    private final Context context;
    /**
     * The files directory of the app plus a "plot" subdirectory; the file logger writes its ".log"
     * files there.
     */
    private final String dataDirectory;
    private SdkInfo httpClient;
    /**
     * Assigned only in an active container, like the database-backed stores below, so it stays
     * null in an inactive one.
     */
    private ListenerRegistry taskRunner;
    private ClientInfo idGenerator;
    private NotificationPresenter notificationPresenter;
    private PendingIntentFactory pendingIntentFactory;
    private FlagStore flagStore;
    private AlarmScheduler alarmScheduler;
    /**
     * Always set by the constructor to the file logger, so the session controller can use it even
     * in an inactive container.
     */
    private LogStore logWriter;
    private CampaignFetcher campaignFetcher;
    private TimestampStore timestampStore;
    /**
     * Together with the timestamp, notification, geo, region, config, settings and counter stores,
     * this is assigned only by the constructor of an active container and has no lazy creation.
     */
    private EventStore eventStore;
    private DatabaseStore databaseStore;
    private GeoStore geoStore;
    private RegionStore regionStore;
    private ConfigStore configStore;
    private CounterStore counterStore;
    private LocationSource intervalCalculator;
    private EventUploader eventUploader;
    private Startable deviceStateReporter;
    private LocationUpdater locationUpdater;
    private Monitor monitor;
    private NotificationHandler notificationHandler;
    private ChargingStateChecker chargingStateChecker;
    private InstallationIdProvider installationIdProvider;
    /**
     * Several getters read this field directly instead of going through a getter; it is null in an
     * inactive container.
     */
    private SettingsStore settingsStore;
    private LocationProvider locationProvider;
    private Clock clock;
    private Watchdog watchdog;
    /**
     * Together with facade, created once; any configuration passed on a later request is ignored.
     */
    private ServiceControl sessionController;
    private SessionFacade facade;
    private AppInfo appInfo;

    /**
     * Each call builds a new active container, so two accessors share no services, and each
     * construction installs the global loggers again. Every method delegates to a container
     * getter, so services are built on first request through the registry.
     */
    static ComponentRegistry createAccessor(final Context context) {
        return new ComponentRegistry() {
            private ServiceContainer container = new ServiceContainer(context, true);

            @Override
            Clock getClock() {
                return container.getClock();
            }

            @Override
            Monitor getMonitor() {
                return container.getMonitor();
            }

            @Override
            ListenerRegistry getTaskRunner() {
                return container.getTaskRunner();
            }

            @Override
            EventStore getEventStore() {
                return container.getEventStore();
            }

            @Override
            PendingIntentFactory getPendingIntentFactory() {
                return container.getPendingIntentFactory();
            }

            @Override
            LocationUpdater getLocationUpdater() {
                return container.getLocationUpdater();
            }

            @Override
            NotificationHandler getNotificationHandler() {
                return container.getNotificationHandler();
            }

            @Override
            Startable getDeviceStateReporter() {
                return container.getDeviceStateReporter();
            }

            @Override
            ClientInfo getIdGenerator() {
                return container.getIdGenerator();
            }

            @Override
            Watchdog getWatchdog() {
                return container.getWatchdog();
            }

            @Override
            SettingsStore getPreferences() {
                // Reads the field directly, because there is no getter; it returns the settings
                // store the constructor created.
                return container.settingsStore;
            }
        };
    }

    /**
     * Builds an inactive container with no database or stores; createFacade needs only the flag
     * store, the log writer and the context, which such a container still has.
     */
    static ModuleFactory createSessionFactory(final Context context) {
        return new ModuleFactory() {
            private ServiceContainer container = new ServiceContainer(context, false);

            @Override
            SessionFacade create(PlotConfiguration c) {
                return container.createFacade(c);
            }
        };
    }

    /**
     * Logging is set up first so that the later construction steps can already log. The active
     * flag separates a full container, which opens the database and builds the stores, from a
     * light one used only to build the session facade.
     */
    private ServiceContainer(Context context, boolean active) {
        this.context = context;

        AndroidLogger androidLogger = new AndroidLogger();
        Collection<Reporter> reporters = new ArrayList<Reporter>(3);
        reporters.add(androidLogger);

        // CompositeReporter keeps the collection it is given, not a copy, so the database reporter
        // that the deferred task adds below is picked up without installing the logger again.
        Logger.setLogger(new CompositeReporter(reporters));

        // Example: a files directory F gives F + separator + "plot" as the log directory.
        dataDirectory = context.getFilesDir() + File.separator + "plot";

        // getClock creates the time source here on first use, so the file logger and every later
        // service share that one clock.
        PublicFileLogger fileLogger = new PublicFileLogger(getClock(), context,
                dataDirectory, ".log");

        logWriter = fileLogger;

        Logger.setPublicLogger(fileLogger);
        // The stored flag is read once per construction; this also creates the flag store in
        // active and inactive containers alike.
        Logger.setDebugEnabled(getFlagStore().isDebugEnabled());

        // An inactive container stops here, so the database-backed stores and the task runner stay
        // null and their getters return null.
        if (!active) {
            return;
        }

        // One helper is shared by every store below, so they all work against the same database
        // under the given name.
        DatabaseHelper dbHelper = new DatabaseHelper(context, "_plot");
        eventStore = new EventDatabase(dbHelper);
        timestampStore = new SqliteOpenedNotifications(dbHelper);
        // Must be assigned before the geo and region stores, because getDatabaseStore returns the
        // field without creating it; with the order swapped they would receive null.
        databaseStore = new SqliteNotificationStore(getClock(), dbHelper);
        geoStore = new NotificationDao(getDatabaseStore(), dbHelper);
        regionStore = new BeaconDatabase(getDatabaseStore(), dbHelper);
        configStore = new SqliteLocationHistory(dbHelper);
        // Reuses the flag store built for the debug check, and uses the same preference name as
        // that flag store.
        settingsStore = new SettingsDao(dbHelper, getFlagStore(), context, "_plotSettings");
        counterStore = new CooldownDatabase(dbHelper);

        // The queue runs deferred tasks against the same database helper as the stores.
        taskRunner = new DatabaseTaskQueue(dbHelper, context);

        // The database event log joins the reporters once this task runs.
        taskRunner.enqueue(new DeferredTask() {
            @Override
            public void run() {
                // Runs only when the queue executes the task. It reads the eventStore field at
                // that point and builds the id generator and the clock lazily if needed. Messages
                // logged before then do not reach the database log.
                reporters.add(new SqLiteEventLogDao(eventStore,
                        getIdGenerator(), getClock()));
            }
        });
    }

    /**
     * No lazy creation here, because the queue needs the database helper that only the constructor
     * has.
     */
    private ListenerRegistry getTaskRunner() {
        return taskRunner;
    }

    /**
     * Built on first request and then reused; only the interval calculator asks for it.
     */
    private ChargingStateChecker getChargingStateChecker() {
        if (chargingStateChecker == null) {
            chargingStateChecker = new BatteryChargingChecker(context);
        }
        return chargingStateChecker;
    }

    /**
     * Built from the application context, whereas most services here get the context as given.
     */
    private AppInfo getAppInfo() {
        if (appInfo == null) {
            appInfo = new DeviceInfoProvider(context.getApplicationContext());
        }
        return appInfo;
    }

    /**
     * Combines the id generator with the settings store field; only getApiClient asks for it.
     */
    private InstallationIdProvider getInstallationIdProvider() {
        if (installationIdProvider == null) {
            installationIdProvider = new StoredInstallationIdProvider(getIdGenerator(), settingsStore);
        }
        return installationIdProvider;
    }

    /**
     * The single time source shared by all services of this container; the constructor first
     * builds it for the file logger.
     */
    private Clock getClock() {
        if (clock == null) {
            clock = new TimeSource();
        }
        return clock;
    }

    private CounterStore getCounterStore() {
        return counterStore;
    }

    /**
     * Static because the converter is the shared FilterableNotification.converter constant, not
     * owned by the container.
     */
    private static NotificationConverter getNotificationConverter() {
        return FilterableNotification.converter;
    }

    /**
     * Created once with fixed version and client name strings; only the event uploader uses it.
     */
    private SdkInfo getHttpClient() {
        if (httpClient == null) {
            httpClient = new HttpClient(
                    "1.7.0",
                    "Plot for Android"
            );
        }
        return httpClient;
    }

    /**
     * Shared by the notification presenter, the watchdog, the location updater and the accessor.
     */
    private PendingIntentFactory getPendingIntentFactory() {
        if (pendingIntentFactory == null) {
            pendingIntentFactory = new ServicePendingIntentFactory(context);
        }
        return pendingIntentFactory;
    }

    /**
     * Looks up the platform location manager once; the device state reporter and the location
     * updater share the result.
     */
    private LocationProvider getLocationProvider() {
        if (locationProvider == null) {
            android.location.LocationManager locationManager =
                    (android.location.LocationManager) context
                            .getSystemService(Context.LOCATION_SERVICE);

            locationProvider = new SystemLocationProvider(locationManager, getClock(), context);
        }

        return locationProvider;
    }

    /**
     * Looks up the system notification service once and pairs it with the shared pending intent
     * factory; only the notification handler uses it.
     */
    private NotificationPresenter getNotificationPresenter() {
        if (notificationPresenter == null) {
            NotificationManager notificationManager =
                    (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);

            notificationPresenter = new NotificationDisplayer(context,
                    notificationManager, getPendingIntentFactory());
        }
        return notificationPresenter;
    }

    /**
     * Shared by the monitor and the location updater.
     */
    private CampaignFetcher getCampaignFetcher() {
        if (campaignFetcher == null) {
            campaignFetcher = new BeaconService(context);
        }
        return campaignFetcher;
    }

    /**
     * The first call also builds the campaign fetcher and the API client, with its HTTP client and
     * installation id provider. It reads the geo, region and event stores and the settings field
     * as the constructor left them.
     */
    private Monitor getMonitor() {
        if (monitor == null) {
            monitor = new NotificationService(getGeoStore(),
                    getRegionStore(), getCampaignFetcher(), getEventStore(),
                    getApiClient(), getClock(), settingsStore, context);
        }
        return monitor;
    }

    /**
     * Like the other store getters, this returns the field set by the constructor with no lazy
     * creation, so it returns null in an inactive container.
     */
    private DatabaseStore getDatabaseStore() {
        return databaseStore;
    }

    private GeoStore getGeoStore() {
        return geoStore;
    }

    private RegionStore getRegionStore() {
        return regionStore;
    }

    /**
     * Combines the HTTP client, the time source and the installation id provider with the client
     * endpoint, which the system property plot.api.url can replace.
     */
    private EventUploader getApiClient() {
        if (eventUploader == null) {
            // The system property is read only when the uploader is first built; changing the
            // property later has no effect on this container.
            eventUploader = new HttpEventUploader(
                    getHttpClient(), getClock(), getInstallationIdProvider(),
                    System.getProperty("plot.api.url", "https://client-api.sdk-vendor.example/v1/client"));
        }
        return eventUploader;
    }

    private ConfigStore getConfigStore() {
        return configStore;
    }

    private LocationSource getIntervalCalculator() {
        // Uses location history, geofences, charging state, settings and the clock; only the
        // location updater asks for it.
        if (intervalCalculator == null) {
            intervalCalculator = new LocationIntervalCalculator(getConfigStore(),
                    getGeoStore(), getChargingStateChecker(), settingsStore,
                    getClock());
        }
        return intervalCalculator;
    }

    private EventStore getEventStore() {
        return eventStore;
    }

    private TimestampStore getTimestampStore() {
        return timestampStore;
    }

    private NotificationHandler getNotificationHandler() {
        if (notificationHandler == null) {
            // Uses most stores, the presenter, device info, the counter store and the shared
            // static converter. It is reached either through the accessor or while the location
            // updater is built.
            notificationHandler = new MatchingService(
                    getIdGenerator(), getGeoStore(),
                    getRegionStore(), getDatabaseStore(),
                    getTimestampStore(), getNotificationPresenter(),
                    getClock(), settingsStore, getEventStore(),
                    getAppInfo(), getCounterStore(),
                    getNotificationConverter(), context);
        }
        return notificationHandler;
    }

    private Startable getDeviceStateReporter() {
        if (deviceStateReporter == null) {
            // Takes a fixed version string; only the accessor asks for it.
            deviceStateReporter = new DeviceStateReporter(getEventStore(),
                    getLocationProvider(), getAppInfo(),
                    settingsStore, getIdGenerator(), getClock(),
                    "1.7.0");
        }
        return deviceStateReporter;
    }

    /**
     * Fetching the location updater first builds the whole location graph, including the monitor
     * and notification handler, before the watchdog.
     */
    private Watchdog getWatchdog() {
        if (watchdog == null) {
            // The watchdog then receives the alarm scheduler and the pending intent factory that
            // the updater already caused to be cached, so both share those instances.
            LocationUpdater locationUpdater = getLocationUpdater();

            watchdog = new LocationWatchdog(getClock(),
                    settingsStore, getPendingIntentFactory(), getAlarmScheduler(),
                    locationUpdater, context);
        }
        return watchdog;
    }

    /**
     * None of its dependencies asks for the location updater or watchdog in turn, so the lazy
     * creation here cannot recurse.
     */
    private LocationUpdater getLocationUpdater() {
        if (locationUpdater == null) {
            // The location provider is built first; the remaining arguments are then evaluated
            // from left to right, which builds the interval calculator, the monitor and the
            // notification handler as needed.
            LocationProvider locationProvider = getLocationProvider();

            locationUpdater = new BasicLocationService(
                    locationProvider, getCampaignFetcher(), getEventStore(),
                    getIdGenerator(), getClock(), getAlarmScheduler(),
                    getPendingIntentFactory(), getConfigStore(), settingsStore,
                    getIntervalCalculator(), getMonitor(), getNotificationHandler(), context);
        }
        return locationUpdater;
    }

    private LogStore getLogWriter() {
        return logWriter;
    }

    /**
     * Uses the same preference name as the settings store. The constructor builds it first for the
     * debug flag, so every container has it.
     */
    private FlagStore getFlagStore() {
        if (flagStore == null) {
            flagStore = new ServicePreferences(context, "_plotSettings");
        }
        return flagStore;
    }

    /**
     * Looks up the system alarm service once; the watchdog and the location updater share the
     * scheduler and its clock.
     */
    private AlarmScheduler getAlarmScheduler() {
        if (alarmScheduler == null) {
            AlarmManager alarmManager =
                    (AlarmManager) context
                            .getSystemService(Context.ALARM_SERVICE);

            alarmScheduler = new AndroidAlarmScheduler(alarmManager, getClock());
        }
        return alarmScheduler;
    }

    /**
     * One generator shared by the database log reporter, the installation id provider, the
     * notification handler, the device state reporter and the location updater.
     */
    private ClientInfo getIdGenerator() {
        if (idGenerator == null) {
            idGenerator = new UuidGenerator();
        }
        return idGenerator;
    }

    /**
     * The controller is configured only when it is first created; later calls return the existing
     * controller and ignore the configuration passed in.
     */
    private ServiceControl createSessionController(PlotConfiguration plotConfiguration) {
        if (sessionController == null) {
            sessionController = new ServiceController(getFlagStore(), getLogWriter(), context);
            sessionController.configure(plotConfiguration);
        }

        return sessionController;
    }

    /**
     * Only the first configuration reaches the controller; every later call returns the same
     * facade.
     */
    private SessionFacade createFacade(PlotConfiguration c) {
        if (facade == null) {
            facade = new SessionFacade(createSessionController(c));
        }
        return facade;
    }
}
