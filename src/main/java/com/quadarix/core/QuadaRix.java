package com.quadarix.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;
import com.quadarix.core.errors.QuadaRixException;
import com.quadarix.core.models.MPGeoCodeResult;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPMapStyle;
import com.quadarix.livedata.LiveDataManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Exposes the QuadaRix content and handles initialization of the complete SDK - both core data and display.
 *
 * To initialize, use the {@link QuadaRix#load(Context, String, OnQuadaRixReadyListener)} function.
 *
 * <strong>Important:</strong> The {@link OnQuadaRixReadyListener} will return a status indicating whether or not the SDK
 * was loaded with success.
 *
 * For {@link com.quadarix.core.QuadaRix#load(Context, String, OnQuadaRixReadyListener) load} to succeed, you must
 * <ul>
 * <li>
 * <strong>Include the following line in your manifest file</strong>
 * <code>&lt;uses-permission android:name="android.permission.INTERNET"/&gt;</code>
 * </li>
 * </ul>
 */
public final class QuadaRix
{
    /**
     * Callbacks for QuadaRix API key error.
     */
    public interface OnAPIKeyErrorListener
    {
        /**
         * Called when an API key error occurs.
         */
        void onAPIKeyError();
    }

    /**
     * Synchronized list of callbacks for when QuadaRix has finished initialization to a ready state
     */
    private static final List<OnQuadaRixReadyListener> readyListeners;
    static final String apiKeyMissingMessage = "QuadaRix Error: QuadaRix API Key hasn't been set!";

    private static final Object stateLock = new Object();

    static volatile QuadaRix instance;
    private static String apiKey;
    static String authToken;
    private static OnQuadaRixReadyListener pendingReadyListener;
    private static Runnable deferredDestroyAction = null;
    private static boolean destroying = false;

    // Listener that is re-registered while location sources wait for initialization to finish
    static TwoIntCallback pendingSourcesListener;

    // Errors collected while loading the initial data
    static ArrayList<MIError> initErrors;

    private boolean syncComplete;
    private boolean dataSetRequested;

    private final FlagHolder stateFlags = new FlagHolder();
    private volatile int state;

    MPDataSetCache currentDataSetCache;
    OnSyncDataReadyListener syncListener;
    OnSyncDataReadyListener pendingSyncListener;
    MPQuery defaultQuery;

    private AppConfigLoader appConfigLoader;
    private SolutionLoader solutionLoader;
    private VenueCollectionLoader venueLoader;
    private BuildingCollectionLoader buildingLoader;
    private CategoryLoader categoryLoader;
    private UserRolesLoader userRoleLoader;
    private GraphDataLoader graphLoader;
    private DerivedGeometryLoader typesLoader;
    private RouteLayerLoader directionsLoader;
    private DataSetLoadTask dataSetLoader;

    private ArrayList<MapControl> mapControls;
    private ArrayList syncListeners;
    private ArrayList statusListeners;
    private ArrayList positionListeners;
    private ArrayList locationSourceStatusListeners;

    // State events callback list
    ArrayList<TwoIntCallback> stateListeners;
    private TwoIntCallback quadaRixStateListener;

    private MPPositionProvider positionProvider;

    private MPImageProvider imageProvider;

    private HashMap<String, MPDataSet> dataSets;

    private LocationService locationService = new LocationService();

    private WeakReference<Context> contextRef;

    DisplayUtils environment;
    private ComponentCallbacksHandler componentCallbacks;

    MPLocationsObserver locationsObserver;

    boolean syncDeferred = false;

    OnResultReadyListener pendingResultListener = null;

    private DisplayRuleStore displayRules;

    static
    {
        // The native library is loaded once, when the class is first used, before any instance
        // exists.
        NativeLibLoader.load();
        initErrors = new ArrayList<>();
        // Calls on the list are synchronized, but iterating still needs the explicit lock on
        // readyListeners taken elsewhere.
        readyListeners = Collections.synchronizedList(new ArrayList<>());
    }

    private final LanguageLoadListener languageLoadListener = ( oldLanguage, newLanguage ) -> syncDeferred = true;

    private final LanguageChangeListener languageChangeListener = this::onLanguageChanged;

    private String resolveCurrentDataKeyNoLang()
    {
        // This throws only in developer mode. Otherwise a missing key is returned as null.
        if ( TextUtils.isEmpty( apiKey ) && MPDebugLog.isDeveloperMode() )
        {
            throw new IllegalStateException( "iResolveCurrentDataKeyNoLang(): The API Key hasn't been set yet!" );
        }

        return apiKey;
    }

    private QuadaRix()
    {
        new ReentrantLock( true );
        // This listener continues a synchronize() call that arrived while the gateway was still
        // resolving. It reads syncListener when it fires, not when it was created.
        quadaRixStateListener = ( newState, oldState ) -> {
            if ( newState == STATE_GATEWAY_END )
            {
                continueSynchronizeContent( newState, syncListener );
            }
        };
    }

    /**
     * @return the API key, or an empty string if none has been set
     */
    static String getApiKeyOrEmpty()
    {
        // Called for its side effect: the singleton is created if it does not exist yet.
        getInstance();
        String key = apiKey;
        return key == null ? "" : key;
    }

    /**
     * Explicitly terminate all modules and free up allocated resources.
     * Can be used in conjunction with Espresso to ensure a clean tear down when running tests.
     */
    public static void destroy() {
        // This is the window during which a concurrent load() defers itself. deferredDestroyAction
        // runs after it closes.
        destroying = true;
        // hasStarted() is false for STATE_NOT_INITIALIZED and STATE_INITIALIZATION_ERROR. An
        // instance in those states only destroys its MapControl and is dropped without the full
        // teardown.
        if(instance != null && hasStarted()) {
            instance.onApplicationTerminate();
        } else if(instance != null){
            MapControl mapControl = QuadaRix.getInstance().getMapControl();
            if(mapControl != null) {
                mapControl.onDestroy();
            }
            instance = null;
        }
        destroying = false;
        Runnable deferred = deferredDestroyAction;
        deferredDestroyAction = null;
        if (deferred != null) deferred.run();
    }

    /**
     * Enable / Disable QuadaRix analytics logging
     *
     * @param disableLogging Disable the QuadaRix analytics logging
     */
    public static void disableEventLogging(boolean disableLogging) {
        LoggingConfig config = new LoggingConfig();
        config.setEventLoggingEnabled(!disableLogging);
        LogManager.getInstance().setConfig(config);
    }

    /**
     * Initializes QuadaRix.<br>
     * Be sure to include <code>uses-permission android:name="android.permission.INTERNET"</code> in the
     * AndroidManifest.xml file.
     *
     * @param androidContext The applicationContext for Android - should be the applicationContext for the whole application.
     * @param quadaRixAPIKey The QuadaRix API Key.
     * @param listener used to notify when QuadaRix has initialized successfully and is ready for use.
     */
    public static void load(final Context androidContext, final String quadaRixAPIKey, final OnQuadaRixReadyListener listener ) {
        // Only an Application context is accepted. The instance keeps it behind a WeakReference
        // and registers component callbacks on it, and the reference needs to live as long as the
        // app.
        if (!(androidContext instanceof Application)) {
            throw new QuadaRixException( "Provided context was not an application context!" );
        }

        // Any running instance is torn down before a new load. destroying is true only while some
        // destroy() call is in progress, so a load that overlaps another thread's destroy is
        // replayed through deferredDestroyAction once that destroy ends.
        destroy();
        if(destroying) {
            deferredDestroyAction = () -> load(androidContext, quadaRixAPIKey, listener);
            return;
        }

        getInstance().contextRef = new WeakReference<>( androidContext );
        getInstance().changeState( STATE_INITIALIZATION_STARTED, null, true );

        QuadaRix inst = getInstance();

        // The key is lower-cased with Locale.ROOT so the result does not depend on the device
        // locale. A null key throws a NullPointerException here.
        String newApiKey = quadaRixAPIKey.toLowerCase( Locale.ROOT );
        String previousApiKey = apiKey;
        // The key-change branch runs on the first load (no previous key) or when a non-empty
        // previous key differs from the new one, ignoring case. A repeat load with the same key
        // only resumes logging.
        if ( previousApiKey == null || ( !TextUtils.isEmpty( previousApiKey ) && !newApiKey.equalsIgnoreCase( previousApiKey ) ) )
        {
            if ( newApiKey != null )
            {
                if ( inst.locationService != null )
                {
                    inst.locationService.resetLocations( newApiKey );
                }
            }

            apiKey = newApiKey;

            // Log in to the Log Manager
            LogManager logger = LogManager.getInstance();
            // A log that is still open was started under the old key, so it is closed before the
            // logger is initialized again.
            if ( logger.hasCurrentLog() )
            {
                // If there is an apikey change we need to update the active logger with the new key.
                logger.closeCurrentLog();
            }

            logger.init( QuadaRix.getAppContext() );

            // Log our "Instantiated" event
            LogEntry entry = LogEntry.create( LogDomain.APP_LIFE_TIME, Event.QUADARIX_INSTANTIATED );
            logger.addEvent( entry );

            ArrayList<MapControl> mapControls = inst.mapControls;
            if ( mapControls != null )
            {
                int s = mapControls.size();
                for ( int i = 0; i < s; i++ )
                {
                    MapControl mapControl = mapControls.get( i );
                    if (mapControl != null)
                    {
                        MPDebugLog.LogI("MapControl", "onQuadaRixAPIKeyChanged() - " + previousApiKey + " -> " + newApiKey);
                    }
                }
            }

            // Location caches are cleared only when switching from an earlier key, never on the
            // first load.
            if ( previousApiKey != null )
            {
                if (inst.locationService != null)
                {
                    inst.locationService.clearCaches();
                }
            }

        }
        else if ( !TextUtils.isEmpty( previousApiKey ) )
        {
            // Just resume logging
            LogManager logger = LogManager.getInstance();
            if (!logger.hasCurrentLog())
            {
                logger.init(QuadaRix.getAppContext());

                // Log our "Instantiated" event
                LogEntry entry = LogEntry.create( LogDomain.APP_LIFE_TIME, Event.QUADARIX_INSTANTIATED );
                logger.addEvent( entry );
            }
        }

        if ( listener != null )
        {
            addOnQuadaRixReadyListener( listener );
        }

        MainThread.getInstance();
        // Validation and initialization are posted to the main looper, so load() returns before
        // any of that work starts. The key posted here is the one the caller passed, not the
        // lower-cased copy.
        MainThread.postMainLooper( () -> validateAndInitialize( androidContext, quadaRixAPIKey ) );

    }

    /**
     * Installs the security provider, validates the API key when online and starts the initialization.
     */
    private static void validateAndInitialize( Context context, String key ) throws QuadaRixException
    {
        try
        {
            // A failure to install the security provider is only logged or ignored, and
            // initialization carries on.
            ProviderInstaller.installIfNeeded( context );
        }
        catch ( GooglePlayServicesRepairableException e )
        {
        }
        catch ( GooglePlayServicesNotAvailableException e )
        {
            Log.e( "SecurityException", "Google Play Services not available." );
        }

        // Offline, the key cannot be checked, so initialization starts without validation.
        if ( !ConnectivityMonitor.isOnline( context ) )
        {
            getInstance().startInitialization( context, key );
        }
        else
        {
            MPApiKeyValidator.checkAPIKeyValidity( key, error -> {
                if ( error == null )
                {
                    getInstance().startInitialization( context, key );
                }
                else
                {
                    // An invalid key still initializes when a cached data set exists for it, so
                    // data loaded earlier remains usable.
                    MPDataSetCacheManager.initialize( context );
                    if ( MPDataSetCacheManager.getInstance().getDataSetByID( key ) != null )
                    {
                        getInstance().startInitialization( context, key );
                    }
                    else
                    {
                        // Ready listeners are told about the invalid key but not cleared, so they
                        // stay registered for a later successful load.
                        notifyReadyListeners( error, false );
                        MPDebugLog.LogE( TAG, "Invalid QuadaRix API key" );
                    }
                }
            } );
        }
    }

    /**
     * Apply a {@link List< MPLocationSource >} to the SDK
     * @param locationSources List of {@link MPLocationSource MPLocationSources} to apply to the SDK
     * @param listener Return any errors that occurred during the operation
     */
    public static void setLocationSources( List< MPLocationSource > locationSources,
                                           OnResultReadyListener listener )
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            if ( listener != null )
            {
                listener.onResultReady( new MIError( MIErrorEnum.SDK_NOT_INITIALIZED ) );
            }
            return;
        }

        applyLocationSources( locationSources, listener );
    }

    /**
     * Add a {@link List<MPLocationSource>} to the SDK
     *
     * <p><b>Note:</b> If the {@link MPLocationSource} is already added to the SDK, this method will have no effect.</p>
     *
     * @param locationSources new {@link List<MPLocationSource>} to add to the SDK
     * @param listener Return any errors that occurred during the operation
     */
    public static void addLocationSources( List< MPLocationSource > locationSources,
                                           OnResultReadyListener listener )
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            if ( listener != null )
            {
                listener.onResultReady( new MIError( MIErrorEnum.SDK_NOT_INITIALIZED ) );
            }
            return;
        }

        // An empty list is reported as an error, and a null list throws.
        if ( locationSources.isEmpty() )
        {
            if ( listener != null )
            {
                listener.onResultReady( new MIError( MIErrorEnum.UNKNOWN_ERROR, "NO SOURCES GIVEN" ) );
            }
            return;
        }

        final List< MPLocationSource > current = getInstance().locationService.getLocationSources();

        // The union goes through a HashSet, so duplicates are decided by equals/hashCode and the
        // order of the sources is not kept. If the size does not change, nothing new was added and
        // an error is reported.
        final Set< MPLocationSource > sources = new HashSet<>( current );
        sources.addAll( locationSources );

        final List< MPLocationSource > toApply = new ArrayList<>( sources );
        if ( toApply.size() == current.size() )
        {
            if ( listener != null )
            {
                listener.onResultReady( new MIError( MIErrorEnum.UNKNOWN_ERROR, "NO SOURCES CHANGED" ) );
            }
            return;
        }

        applyLocationSources( toApply, listener );
    }

    /**
     * Removes a {@link List < MPLocationSource >} from the SDK
     *
     * <p><b>Note:</b> If the {@link MPLocationSource} is NOT already added to the SDK, this method will have no effect.</p>
     *
     * @param locationSources the {@link MPLocationSource MPLocationSources} to remove from the SDK
     * @param listener Return any errors that occurred during the operation
     */
    public static void removeLocationSources( List< MPLocationSource > locationSources,
                                              OnResultReadyListener listener )
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            if ( listener != null )
            {
                listener.onResultReady( new MIError( MIErrorEnum.SDK_NOT_INITIALIZED ) );
            }
            return;
        }

        if ( locationSources.isEmpty() )
        {
            if ( listener != null )
            {
                listener.onResultReady( new MIError( MIErrorEnum.UNKNOWN_ERROR, "NO SOURCES GIVEN" ) );
            }
            return;
        }

        final List< MPLocationSource > current = getInstance().locationService.getLocationSources();
        final List< MPLocationSource > toApply = new ArrayList<>( current );
        // removeAll drops every equal entry. If the size is unchanged, none of the given sources
        // were present.
        toApply.removeAll( locationSources );

        if ( toApply.size() == current.size() )
        {
            if ( listener != null )
            {
                listener.onResultReady( new MIError( MIErrorEnum.UNKNOWN_ERROR, "NO SOURCES CHANGED" ) );
            }
            return;
        }

        applyLocationSources( toApply, listener );
    }

    /**
     * Add a callback for when QuadaRix has finished initialization to a ready state and resolved
     * whatever potential user roles have been defined for the QuadaRix solution in use.
     *
     * @param listener used to notify when QuadaRix has initialized successfully and is ready for use.
     */
    public static void addOnQuadaRixReadyListener(OnQuadaRixReadyListener listener)
    {
        synchronized ( readyListeners )
        {
            // Avoid double instances
            QuadaRix.readyListeners.remove( listener );
            QuadaRix.readyListeners.add( listener );
        }
    }

    /**
     * A way to remove the {@link OnQuadaRixReadyListener}.
     * If the {@link OnQuadaRixReadyListener} was added successfully, this will remove it.
     * @param listener the {@link OnQuadaRixReadyListener} to remove.
     */
    public static void removeOnQuadaRixReadyListener(OnQuadaRixReadyListener listener) {
        synchronized ( readyListeners ) {
            QuadaRix.readyListeners.remove( listener );
        }
    }

    /**
     * Add a listener for changes to the SDKs MPLocationSource status
     *
     * @param listener The listener
     */
    public static void addLocationSourceOnStatusChangedListener( final MPLocationSourceOnStatusChangedListener listener )
    {
        if ( listener == null )
        {
            return;
        }

        if ( !Preconditions.checkSdkInitialized() )
        {
            return;
        }

        final QuadaRix inst = getInstance();

        if ( inst.locationSourceStatusListeners == null )
        {
            inst.locationSourceStatusListeners = new ArrayList( 2 );
        }

        inst.locationSourceStatusListeners.remove( listener );
        inst.locationSourceStatusListeners.add( listener );
    }

    /**
     * Remove a listener for changes to the SDKs MPLocationSource status
     *
     * @param listener The listener
     */
    public static void removeLocationSourceOnStatusChangedListener( final MPLocationSourceOnStatusChangedListener listener )
    {
        if ( listener == null )
        {
            return;
        }

        final QuadaRix inst = instance;

        if ( inst != null && inst.locationSourceStatusListeners != null )
        {
            inst.locationSourceStatusListeners.remove( listener );
        }
    }

    /**
     * Checks whether all the data needed to run QuadaRix is available offline.
     *
     * @return true if the data of every loader is available offline
     */
    public static boolean checkOfflineDataAvailability()
    {
        if ( !Preconditions.checkSdkReadyOrRun( () ->
                MPDebugLog.LogW( TAG, "checkOfflineDataAvailability: QuadaRix not initialized" ) ) )
        {
            return false;
        }

        QuadaRix inst = getInstance();

        // Every loader must exist and hold offline data. A loader that was never created makes
        // this false.
        return inst.solutionLoader != null && inst.solutionLoader.fileExists()
                && inst.appConfigLoader != null && inst.appConfigLoader.fileExists()
                && inst.categoryLoader != null && inst.categoryLoader.fileExists()
                && inst.venueLoader != null && inst.venueLoader.fileExists()
                && inst.buildingLoader != null && inst.buildingLoader.fileExists()
                && inst.userRoleLoader != null && inst.userRoleLoader.fileExists()
                && inst.graphLoader != null && inst.graphLoader.fileExists()
                && inst.directionsLoader != null && inst.directionsLoader.fileExists()
                && inst.typesLoader != null && inst.typesLoader.fileExists();
    }

    /**
     * Get a QuadaRix {@link MPDataSet} with all the available content.
     *
     * @return The QuadaRix DataSet object with all the available data,
     * or <code>null</code> if location data is not available.
     *
     */
    @Nullable
    public static MPDataSet getDataSet()
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return null;
        }

        QuadaRix inst = getInstance();

        if ( inst.iIsTerminating() )
        {
            return null;
        }

        if ( !inst.syncComplete )
        {
            MPDebugLog.LogW( TAG, "DataSet is not ready yet" );
        }

        String current_data_key = inst.resolveCurrentDataKeyNoLang();
        // Data sets are keyed by the API key without a language, and the value stays null until
        // loadDataSet has stored one.
        return inst.dataSets.get( current_data_key );
    }

    /**
     * Specify whether QuadaRix should run in offline mode. By default, QuadaRix is run in online mode.
     *
     * Requires the {@link QuadaRix} API to be initialized before use - see {@link QuadaRix#isInitialized()}
     *
     * @param offlineModeEnabled true for offline mode, false for online mode (default).
     */
    public static void setOfflineMode( final boolean offlineModeEnabled )
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return;
        }

       ConnectivityMonitor.setAllowedToDownload( !offlineModeEnabled );
    }

    /**
     * Checks if QuadaRix is running in offline mode.
     *
     * @return <code>true</code> if QuadaRix is not initialized or is in offline mode,
     * <code>false</code> if not.
     *
     * Requires the {@link QuadaRix} API to be initialized before use - see {@link QuadaRix#isInitialized()}
     */
    public static boolean isOfflineMode()
    {
        if ( !Preconditions.checkSdkReadyOrRun( () ->
                MPDebugLog.LogW( TAG, "isAllowedToDownloadData: QuadaRix not initialized" ) ) )
        {
            // Before initialization, offline mode is reported as on.
            return true;
        }

        return !ConnectivityMonitor.isAllowedToDownload();
    }

    /**
     * Sets the active language for QuadaRix
     *
     * @param languageKey The two letter language name ISO language code (Locale)
     * @return false if the language key is not supported
     */
    public static boolean setLanguage(final String languageKey ) {

        if (!Preconditions.checkArgument( !TextUtils.isEmpty( languageKey ), "Given value cannot be null or an empty string" )) {
            return false;
        }

        return LanguageManager.getInstance().setLanguage( languageKey );
    }

    /**
     * Start a synchronization.<br>
     * When synchronizeContent is called there is a check if QuadaRix is initialized. If QuadaRix is not initialized the
     * method will wait with the synchronization until initialization is finished, calling the listener on success.
     *
     * Only returns false if QuadaRix is not in a valid state - e.g.: an initialization has failed.
     *
     * <strong>If successful, this will fetch all the QuadaRix data again - including QuadaRix Solution data and Venue data.</strong>
     *
     * @param listener used to notify when the QuadaRix data has been synced successfully and is ready for use.
     * @return false if not able to perform the synchronization,
     *         otherwise true is returned, at which point the provided listener will be called when the synchronization is complete or the result value
     *         carrying success or error.
     */
    public static boolean synchronizeContent( final OnSyncDataReadyListener listener )
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return false;
        }

        MPDebugLog.LogI( TAG, "synchronizeContent()" );

        return getInstance().synchronize( false, listener );
    }

    /**
     * This is true for any state above STATE_NOT_INITIALIZED, so an initialization error (-1)
     * counts as not started.
     */
    static boolean hasStarted() {
        return getInstance().state > 0;
    }

    /**
     * True for every state but STATE_NOT_INITIALIZED, so unlike hasStarted() an initialization
     * error (-1) counts as well.
     */
    static boolean isNotInitialized() {
        return getInstance().state != STATE_NOT_INITIALIZED;
    }

    /**
     * True while the instance is being terminated.
     */
    final synchronized boolean isTerminating() {
        return stateFlags.hasTerminatingFlag();
    }

    /**
     * Get the API key provided to QuadaRix by the current project (appication)
     *
     * @return The API key provided to QuadaRix by the current project (appication)
     */
    @NonNull
    public static String getAPIKey()
    {
        String key = apiKey;

        MPDebugLog.Assert( !TextUtils.isEmpty( key ), apiKeyMissingMessage );

        // This never returns null. A missing key becomes an empty string after the debug
        // assertion.
        return key == null || TextUtils.isEmpty( key ) ? "" : key;
    }

    /**
     * Checks whether the current API key has been marked as valid.
     *
     * @return false if the API key has been found invalid, true otherwise
     */
    public static boolean isAPIKeyValid()
    {
        if ( !Preconditions.checkSdkReadyOrRun( () ->
                MPDebugLog.LogW( TAG, "isAPIKeyValid: QuadaRix not initialized" ) ) )
        {
            return false;
        }

        Context context = getContext();
        if ( context != null )
        {
            String key = getApiKeyOrEmpty();
            // A key that has never been checked counts as valid, because the default is true.
            return context.getSharedPreferences( "com.quadarix.core.SettingsSharedPreferences", Context.MODE_PRIVATE )
                    .getBoolean( "APIKeyValidity_" + key, true );
        }
        return true;
    }

    /**
     * Get the application configuration loaded from the QuadaRix server.
     * @return The application configuration loaded from the QuadaRix server.
     */
    @Nullable
    public static MPAppConfig getAppConfig()
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return null;
        }

        QuadaRix inst = getInstance();
        boolean initOrTerminating;
        synchronized ( inst )
        {
            initOrTerminating = inst.stateFlags.hasTerminatingFlag();
        }
        MPAppConfig config = null;
        if ( !initOrTerminating && inst.appConfigLoader != null )
        {
            config = (MPAppConfig)inst.appConfigLoader.getCachedObject();
        }
        return config;
    }

    /**
     * Get all types of user roles defined for the QuadaRix solution in use.
     *
     * @return the MPUserRoleCollection containing all user roles, or null if there are no user roles.
     */
    @Nullable
    public static MPUserRoleCollection getUserRoles()
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            // Unlike the other getters, this throws when the SDK is not initialized instead of
            // returning null.
            throw new QuadaRixException( "QuadaRix not initialized" );
        }

        QuadaRix inst = getInstance();

        boolean initOrTerminating;
        synchronized ( inst )
        {
            initOrTerminating = inst.stateFlags.hasTerminatingFlag();
        }

        if ( !initOrTerminating && inst.userRoleLoader != null )
        {
            return (MPUserRoleCollection)inst.userRoleLoader.getCachedObject();
        }
        return null;
    }

    /**
     * Get the user roles currently applied.
     *
     * @return the list of applied user roles
     */
    public static List<MPUserRole> getAppliedUserRoles()
    {
        return UserRoleStore.getInstance().getUserRoles();
    }

    /**
     * Apply the provided user roles to the QuadaRix instance.
     * NOTE: QuadaRix must be fully initialized before calling this API!
     *
     * @param userRoles the list of UserRoles to apply.
     */
    public static void applyUserRoles(@NonNull List<MPUserRole> userRoles)
    {
        if (!iIsOnline())
        {
            MPDebugLog.LogE("QuadaRix", "applyUserRoles is not available offline.");
            return;
        }

        // The roles are stored before the state check, so the store holds them even when this
        // throws below.
        UserRoleStore.getInstance().setUserRoles(userRoles);

        // Roles are applied right away only when no sync is running and they have not been applied
        // since the last ready state. Otherwise, if synchronizing has begun, the call is repeated
        // when the next STATE_READY fires.
        if ( !isSynchronizing() && getInstance().state != STATE_USER_ROLES_APPLIED )
        {
            if ( getInstance().state != STATE_READY )
            {
                throw new QuadaRixException( "QuadaRix is not ready yet. Use the onReadyListener on the QuadaRix to see and apply the user roles" );
            }

            // User roles have not been applied since init / last change in language or key,
            // so now we apply them
            getInstance().changeState( STATE_USER_ROLES_APPLIED, null, false );            MainThread.execute(() -> onUserRolesApplied( userRoles ));
        }
        else if ( hasSynchronizeContentBeenCalled() )
        {
            pendingReadyListener = e -> applyUserRoles( userRoles );
        }


    }

    private static void onUserRolesApplied( List<MPUserRole> userRoles )
    {
        MapControl mapControl = getInstance().getMapControl();
        if ( mapControl != null )
        {
            MainThread.postMainLooper( () -> mapControl.deSelectLocation() );
        }

        MPLocationSource source = getInstance().locationService.getLiveLocationSource();
        // The state goes back to STATE_READY here only when the live source is not the QuadaRix
        // one, or when refreshSession() returns false. Otherwise it stays at
        // STATE_USER_ROLES_APPLIED.
        if ( !( source instanceof MPQuadaRixLocationSource ) || !( (MPQuadaRixLocationSource)source ).refreshSession() )
        {
            getInstance().changeState( STATE_READY, null, false );
        }
    }

    /**
     * Get all QuadaRix venues
     * @return a MPVenueCollection, or null if the data has not been loaded
     */
    @Nullable
    public static MPVenueCollection getVenues()
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return null;
        }

        return getInstance().getVenueCollection();
    }

    /**
     * Get all QuadaRix buildings
     *
     * @return MPBuildingCollection
     */
    @Nullable
    public static MPBuildingCollection getBuildings()
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return null;
        }

        return getInstance().getBuildingCollection();
    }

    /**
     * Get all QuadaRix categories
     *
     * @return the MPCategoryCollection
     */
    @Nullable
    public static MPCategoryCollection getCategories()
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return null;
        }

        MPCategoryCollection categories;
        QuadaRix inst = getInstance();

        boolean initOrTerminating;
        synchronized ( inst )
        {
            initOrTerminating = inst.stateFlags.hasTerminatingFlag();
        }
        categories = !initOrTerminating && inst.categoryLoader != null
                ? (MPCategoryCollection)inst.categoryLoader.getCachedObject()
                : null;

        return categories;
    }

    /**
     * Get a location corresponding to the supplied locationId
     *
     * @param locationId the ID of the location to find
     *
     * @return A MPLocation matching the locationId, or null if the id is null or empty or the requested location was not found.
     */
    @Nullable
    public static MPLocation getLocationById( @Nullable String locationId )
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return null;
        }

        if ( TextUtils.isEmpty( locationId ) )
        {
            return null;
        }

        MPLocation location = null;
        LocationService lService = getInstance().locationService;

        if ( lService != null )
        {
            location = lService.getLocationById( locationId );
        }
        else if ( MPDebugLog.isDeveloperMode() )
        {
            throw new QuadaRixException( MPDebugLog.sGeneralTag + "QuadaRix.getLocationById() - [internal] locationService is null" );
        }
        return location;
    }

    /**
     * Get a list of all locations loaded from the QuadaRix server and is ready for use.
     *
     * Returns an array with all the QuadaRix Location Objects.
     */
    public static List<MPLocation> getLocations()
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return new ArrayList<>( 1 );
        }

        List<MPLocation> locations;
        QuadaRix inst = getInstance();

        synchronized ( inst )
        {
            LocationService lService = inst.locationService;
            locations = lService != null ? lService.getAllLocations() : Collections.emptyList();
        }
        // The caller gets a read-only view, and an empty list before initialization.
        return Collections.unmodifiableList( locations );
    }

    public static void getLocationsAsync( MPQuery query, MPFilter filter, OnLocationsReadyListener readyListener )
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return;
        }

        QuadaRix inst = getInstance();

        if ( inst.locationService == null )
        {
            inst.locationService = new LocationService();
        }

        LogEntry searchEvent = LogEntry.create( LogDomain.SEARCH, Event.SEARCH_PERFORMED );

        if ( filter != null && query != null )
        {
            LogManager.getInstance();
            StringBuilder parametersUsed = new StringBuilder();

            String queryParams = query.getParametersString();
            String filterParams = filter.getParametersString();

            if ( filterParams.length()==0 || queryParams.length()==0 )
            {
                if ( filterParams.length() != 0 )
                {
                    parametersUsed.append( filterParams );
                }
                else
                {
                    parametersUsed.append( queryParams );
                }
            }
            else
            {
                parametersUsed.append( filterParams ).append( "," ).append( queryParams );
            }

            searchEvent.addParameter( "parameters_used", parametersUsed.toString() );
        }
        else if ( query != null )
        {
            searchEvent.addParameter( "parameters_used", query.getParametersString() );
        }
        else if ( filter != null )
        {
            searchEvent.addParameter( "parameters_used", filter.getParametersString() );
        }

        LogManager.getInstance().addEvent( searchEvent );

        if ( readyListener != null )
        {
            // The search event is logged even when no listener is given, but the query runs only
            // with a listener.
            inst.locationService.queryLocationsAsync( query, filter, readyListener );
        }
    }

    /**
     * Get a list of QuadaRix Locations corresponding to the supplied list of external Ids.<br>
     * Note: Each external Id may have multiple QuadaRix Locations associated with it,
     * so the returned list is actually an aggregate of the combined locations from all given
     * External Ids.
     *
     * @param externalIds A list of external Ids representing the QuadaRix Locations you wish to retrieve
     * @return the list of all QuadaRix Locations corresponding to the given external Ids.
     */
    public static List<MPLocation> getLocationsByExternalIds(List<String> externalIds )
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return new ArrayList<>();
        }

        List<MPLocation> locations;
        LocationService lService = getInstance().locationService;

        if ( lService != null )
        {
            locations = lService.getLocationsByExternalIds( externalIds );
        }
        else
        {
            if ( MPDebugLog.isDeveloperMode() )
            {
                throw new QuadaRixException( MPDebugLog.sGeneralTag + "QuadaRix.getLocationsByIds() - [internal] locationService is null" );
            }
            locations = new ArrayList<>();
        }
        return locations;
    }

    /**
     * Finds the locations at the given point and sorts them by base type.
     *
     * @param point the point to look up
     * @param listener receives the result
     */
    public static void reverseGeoCode( MPPoint point, OnGeoCodeResultReadyListener listener )
    {
        MainThread.postLocation( () -> {
            // The extent collapses to the single point. Integer.MAX_VALUE as a floor index means
            // any floor, both in the query and in the checks below.
            MPMapExtend mapExtend = new MPMapExtend( point.getLatLng(), point.getLatLng() );
            List<MPLocation> locations = getInstance().getLocationsOverlappingRect( mapExtend, Integer.MAX_VALUE );
            MPGeoCodeResult result = new MPGeoCodeResult();

            for ( MPLocation location : locations )
            {
                if ( location.getGeometry() == null || !location.getGeometry().isInside( point.getLatLng() ) )
                {
                    continue;
                }

                // Areas, rooms and floors must be on the point's floor unless it is
                // Integer.MAX_VALUE. Buildings and venues match on any floor.
                switch ( location.getBaseType() )
                {
                    case AREA:
                        if ( point.getFloorIndex() == Integer.MAX_VALUE || point.getFloorIndex() == location.getFloorIndex() )
                        {
                            result.getAreas().add( location );
                        }
                        break;
                    case ROOM:
                        if ( point.getFloorIndex() == Integer.MAX_VALUE || point.getFloorIndex() == location.getFloorIndex() )
                        {
                            result.getRooms().add( location );
                        }
                        break;
                    case FLOOR:
                        if ( point.getFloorIndex() == Integer.MAX_VALUE || point.getFloorIndex() == location.getFloorIndex() )
                        {
                            result.getFloors().add( location );
                        }
                        break;
                    case BUILDING:
                        result.getBuildings().add( location );
                        break;
                    case VENUE:
                        result.getVenues().add( location );
                        break;
                    default:
                        break;
                }
            }

            // The listener is called on the location thread, not the main thread.
            listener.onGeoCodeResultReady( result );
        } );
    }

    /**
     * Get a DisplayRule for the given MPLocation
     *
     * @param mpLocation
     *
     * @return The MPDisplayRule set for the given MPLocation,
     * or <code>null</code> if no MPDisplayRule has been set.
     */
    @Nullable
    public static MPDisplayRule getDisplayRule( @NonNull MPLocation mpLocation )
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return null;
        }

        // A location whose type was overruled takes the rule of its type, so any rule set for the
        // location itself is bypassed.
        if ( mpLocation.typeOverruled && mpLocation.getType() != null )
        {
            return getDisplayRule( mpLocation.getType() );
        }
        else if ( getInstance().displayRules != null )
        {
            return getInstance().displayRules.getLocationRule( mpLocation );
        }
        return null;
    }

    /**
     * Get a DisplayRule for the given MPLocation Type
     *
     * @param typeName
     *
     * @return The MPDisplayRule for the given MPLocation Type,
     * or <code>null</code> if no MPDisplayRule has been set.
     */
    @Nullable
    public static MPDisplayRule getDisplayRule( @NonNull String typeName )
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return null;
        }

        if ( getInstance().displayRules != null )
        {
            return getInstance().displayRules.findRule( typeName );
        }
        return null;
    }

    /**
     * Get a DisplayRule for the given MPSolution DisplayRule
     *
     * @param mpSolutionDisplayRule
     *
     * @return The MPDisplayRule for the given MPSolutionDisplayRule,
     * or <code>null</code> if no MPDisplayRule has been set.
     */
    @Nullable
    public static MPDisplayRule getDisplayRule( @NonNull MPSolutionDisplayRule mpSolutionDisplayRule )
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return null;
        }

        if ( getInstance().displayRules != null )
        {
            return getInstance().displayRules.getSolutionRule( mpSolutionDisplayRule );
        }
        return null;
    }

    /**
     * Set a DisplayRule for the given given MPLocation.<br>
     * This will retrigger the MPDisplayRuleListener for all applicable displayed MPLocations.
     *
     * @param mpLocation the MPLocation to apply the displayRule to
     * @param mpDisplayRule the MPDisplayRule to apply to the MPLocation
     *
     * @return true if it is allowed to set the new DisplayRule on the map, but note that it is not certain that it will
     * be visible on the map, as some types of locations may not be visible on the Map view. In this case there will
     * still be a reference to the display rule.
     */
    public static boolean addDisplayRuleForLocation( MPLocation mpLocation, MPDisplayRule mpDisplayRule )
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return false;
        }

        if ( getInstance().displayRules != null )
        {
            return getInstance().displayRules.setLocationRule( mpLocation, mpDisplayRule );
        }
        return false;
    }

    /**
     * Remove a Location specific DisplayRule.<br>
     * This will retrigger the MPDisplayRuleListener for all applicable displayed MPLocations.
     *
     * @param mpLocation
     */
    public static boolean removeDisplayRuleForLocation( MPLocation mpLocation )
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return false;
        }

        if ( getInstance().displayRules != null )
        {
            // This returns true whenever a display rule store exists, whether or not the location
            // had a rule.
            getInstance().displayRules.removeLocationRule( mpLocation.getLocationId() );
            return true;
        }
        return false;
    }

    /**
     * Get a main DisplayRule for MPLocations<br>
     *
     * @return The main MPDisplayRule,
     * or <code>null</code> if no MPDisplayRule has been set.
     */
    @Nullable
    public static MPDisplayRule getMainDisplayRule()
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return null;
        }

        if ( getInstance().displayRules != null )
        {
            return getInstance().displayRules.getMainRule();
        }
        return null;
    }

    /**
     * Gets the DisplayRule that QuadaRix uses as default for all Locations.
     *
     * @return the MPDisplayRule to use as default when none of the other DisplayRules apply for a Location.
     * returns null if there is no default DisplayRule.
     */
    @Nullable
    public static MPDisplayRule getDefaultDisplayRule()
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return null;
        }

        if ( getInstance().displayRules != null )
        {
            return getInstance().displayRules.getDefaultRule();
        }
        return null;
    }

    /**
     * Get an object that provides images associated with the current QuadaRix solution.
     *
     * @return MPImageProviderInterface - an empty implementation that does nothing if the java SDK was not yet initialized.
     */
    @NonNull
    public static MPImageProviderInterface getImageProvider()
    {
        if (!Preconditions.checkSdkInitialized()) {
            // Before initialization a new no-op provider is returned on every call, so the caller
            // never receives null.
            return new MPImageProviderInterface() {
                @Override
                public void loadImageAsync(@Nullable String url, @NonNull OnSingleImageLoadedListener listener) {

                }

                @Override
                public void loadImagesAsync(@NonNull List<String> urls, @NonNull OnMultipleImagesLoadedListener listener) {

                }

                @Override
                public void clearCache() {

                }

                @Override
                public void terminate() {

                }
            };
        }

        if (getInstance().imageProvider == null) {
            getInstance().imageProvider = new MPImageProvider();
        }

        return getInstance().imageProvider;
    }

    /**
     * Get all {@link MPMapStyle MPMapStyles} included in the QuadaRix solution loaded as default.
     */
    public static List<MPMapStyle> getMapStyles()
    {
        List<MPMapStyle> list = new ArrayList<>( 1 );
        if ( isReady() )
        {
            MPVenueCollection venues = QuadaRix.getVenues();
            if ( venues != null && venues.getDefaultVenue() != null )
            {
                list = venues.getDefaultVenue().getMapStyles();
            }
        }
        return list;
    }

    public static String getAuthToken()
    {
        return authToken;
    }

    /**
     * The Auth token gateway will be used instead of the regular QuadaRix API gateway for requests
     * made to the QuadaRix cloud if the token is set.
     * @param token
     */
    public static void setAuthToken( final String token )
    {
        // An empty token is ignored, so the token cannot be cleared this way. A null token throws.
        if ( !token.isEmpty() )
        {
            QuadaRix.authToken = token;
        }
    }

    public static void getAuthenticationDetails( final String authToken, final OnAuthDetailsReadyListener listener )
    {
        NetworkManager.resolveGateway( authToken, e -> {
            if ( e == null )
            {
                listener.onAuthDetailsReady( NetworkManager.getGateway().toAuthDetails() );
            }
            else
            {
                listener.onAuthDetailsReady( null );
            }
        } );
    }

    /**
     * Get the network options used for requests to the QuadaRix cloud.
     *
     * @return the current network options
     */
    public static MPNetworkOptions getNetworkOptions()
    {
        return NetworkManager.getNetworkOptions();
    }

    /**
     * Set the network options used for requests to the QuadaRix cloud.
     *
     * @param networkOptions the network options to use
     */
    public static void setNetworkOptions( MPNetworkOptions networkOptions )
    {
        NetworkManager.setNetworkOptions( networkOptions );
    }

    /**
     * This api has been replaced by {@link QuadaRix#getSolution()}.
     *
     * @return the information about the current solution / project loaded.
     */
    @Deprecated( since = "4.1.0" )
    @Nullable
    public static MPSolutionInfo getSolutionInfo()
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return null;
        }
        MPSolution solution = getInstance().getCurrentSolution();
        if ( solution != null )
        {
            return solution.toSolutionInfo();
        }
        return null;
    }

    /**
     * @return the solution
     */
    @Nullable
    public static MPSolution getSolution()
    {
        return getInstance().getCurrentSolution();
    }

    /**
     * Get the current language in the JAVA layer
     *
     * @return the languageKey of the selected language , as a 2-letter ISO-9? language code
     */
    @Nullable
    public static String getLanguage()
    {
        return LanguageManager.getInstance().getLanguage();
    }

    /**
     * Get the default language configured for the solution. If the solution has several languages, you can call setLanguage() to select another language
     *
     * @return the languageKey of the default language , as a 2-letter ISO-9? language code
     */
    @Nullable
    public static String getDefaultLanguage()
    {
        return LanguageManager.getInstance().getDefaultLanguage();
    }

    /**
     * Get the languages supported and available in the active solution - or the languages available from the custom server url if a custom server url has been provided.
     *
     * @return a List<String> with the 2-character ISO 639 languageKey of availble languages
     */
    public static List<String> getAvailableLanguages()
    {
        return LanguageManager.getInstance().getAvailableLanguages();
    }

    /**
     * If we control a location source that provides positions, it is possible to show this position on the MapControl.
     * E.g. a MPGPSPositionProvider can be used to provide user positions.
     *
     * @param positionProvider interface defining the communication between QuadaRix and the location service providing user positions
     */
    public static void setPositionProvider( MPPositionProvider positionProvider )
    {
        if ( !Preconditions.checkSdkReadyOrRun( () ->
                MPDebugLog.LogW( TAG, "setPositionProvider: QuadaRix not initialized" ) ) )
        {
            return;
        }

        QuadaRix inst = getInstance();

        inst.positionProvider = positionProvider;
        if ( positionProvider != null )
        {
            inst.updatePositionListeners( true );
            // The flag tracks whether an external position provider is set. It is cleared again
            // when null is passed.
            inst.stateFlags.addFlags( FLAG_DISABLE_POSITION_PROVIDER );
        }
        else
        {
            inst.updatePositionListeners( false );
            inst.stateFlags.clearFlags( FLAG_DISABLE_POSITION_PROVIDER );
        }
    }

    /**
     * Get the API provider for geographical positions.
     * @return the default provider for geographical positions.
     */
    @Nullable
    public static MPPositionProvider getPositionProvider()
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return null;
        }

        return getInstance().positionProvider;
    }

    /**
     * Get the default provider for geographical locations.
     *
     * @return an object that implements the MPLocationSource interface.
     */
    @Nullable
    public static MPLocationSource getQuadaRixLocationSource()
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return null;
        }

        QuadaRix inst = getInstance();

        if ( MPDebugLog.isDeveloperMode() && inst.state == STATE_NOT_INITIALIZED )
        {
            throw new QuadaRixException( MPDebugLog.sGeneralTag + "QuadaRix.getQuadaRixLocationSource(): Must be called AFTER calling QuadaRix.initialize()" );
        }

        if (inst.locationService == null)
        {
            inst.locationService = getInstance().locationService;
        }

        return inst.locationService.getLiveLocationSource();
    }

    /**
     * Check if a connection to the QuadaRix server is available - i.e. the device is online
     *
     * @return true if there is a connection available to the QuadaRix server, or if QuadaRix is not initialized
     */
    static boolean iIsOnline()
    {
        if ( !Preconditions.checkSdkReadyOrRun( () ->
                MPDebugLog.LogW( TAG, "isOnline: QuadaRix not initialized" ) ) )
        {
            // Before initialization this reports online, so callers are not blocked.
            return true;
        }

        return ConnectivityMonitor.isOnline( null );
    }

    /**
     * Indicates whether a synchronization is waiting for the initialization to finish.
     *
     * @return true if initializing
     */
    static boolean isInitializing()
    {
        if ( !Preconditions.checkSdkInitialized() )
        {
            return false;
        }

        return getInstance().state == STATE_SYNC_PENDING;
    }


    static boolean hasInitializationFailed()
    {
        return getInstance().state == STATE_INITIALIZATION_ERROR;
    }

    /**
     * Indicates whether this instance of QuadaRix is initialized or not
     * You need to wait for the {@link OnQuadaRixReadyListener} onReady method to be called before the content is ready.
     *
     * <strong>Note:</strong> If for any reason you wish to manually end a QuadaRix session, use {@link QuadaRix#destroy()} explicitly
     * which will stop QuadaRix from running and sync with the QuadaRix cloud.
     *
     * @return true if initialized
     */
    public static boolean isInitialized()
    {
        return Preconditions.checkSdkReadyOrRun( () ->
                MPDebugLog.LogW( TAG, "isInitialized: QuadaRix not initialized" ) );
    }

    /**
     * Indicates whether the QuadaRix data is synchronizing or not.
     *
     * @return true if sync in progress
     */
    static boolean isSynchronizing()
    {
        if ( !Preconditions.checkSdkReadyOrRun( () ->
                MPDebugLog.LogW( TAG, "isSynchronizingContent: QuadaRix not initialized" ) ) )
        {
            return false;
        }

        return getInstance().state == STATE_DATA_SYNCHRONIZING;
    }

    /**
     * Indicates whether the sync process has been called or not.
     *
     * @return true if the state is past the initialization states
     */
    static boolean hasSynchronizeContentBeenCalled()
    {
        if ( !Preconditions.checkSdkReadyOrRun( () ->
                MPDebugLog.LogW(TAG, "hasSynchronizeContentBeenCalled: QuadaRix not initialized" ) ) )
        {
            return false;
        }

        int state = getInstance().state;
        // Every state past the gateway, including STATE_USER_ROLES_APPLIED, counts as
        // synchronizing having started.
        return state != STATE_INITIALIZATION_ERROR
                && state != STATE_NOT_INITIALIZED
                && state != STATE_INITIALIZATION_STARTED
                && state != STATE_GATEWAY_STARTED
                && state != STATE_SYNC_PENDING
                && state != STATE_GATEWAY_END;
    }

    /**
     * Indicates whether the QuadaRix data for the current language is ready for use.
     *
     * Requires the {@link QuadaRix} API to be initialized before use - see {@link QuadaRix#isInitialized()}
     *
     * @return true if the QuadaRix data for the current language is ready for use or not.
     */
    public static boolean isReady()
    {
        if ( !Preconditions.checkSdkReadyOrRun( () ->
                MPDebugLog.LogW( TAG, "isReady: QuadaRix not initialized" ) ) )
        {
            return false;
        }

        return getInstance().state == STATE_READY;
    }

    /**
     * Adds the specified MapControl to the list of MapControls maintained by QuadaRix, which are notified on state changes.
     *
     * @param mapControl the MapControl to add
     * @return true (as specified by {@link List#add})
     */
    final boolean addMapControl( MapControl mapControl )
    {
        if ( mapControls == null )
        {
            mapControls = new ArrayList<>();
        }

        if ( mapControls.add( mapControl ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Removes the specified MapControl from the list of MapControls maintained by QuadaRix, which are notified on state changes.
     *
     * @param mapControl the MapControl to remove
     */
    final void removeMapControl( MapControl mapControl )
    {
        if ( mapControls == null )
        {
            return;
        }

        mapControls.remove( mapControl );

        // The list is set to null when it empties, so getMapControl's get(0) never sees an empty
        // list.
        if ( mapControls.isEmpty() )
        {
            mapControls = null;
        }
    }

    /**
     * Starts synchronizing the data, beginning with the solution.
     */
    final void startSynchronization()
    {
        boolean terminating;
        synchronized ( this )
        {
            terminating = stateFlags.hasTerminatingFlag();
        }

        if ( terminating )
        {
            return;
        }

        changeState( STATE_DATA_SYNCHRONIZING, null, false );
        // Each sync starts a fresh error list, so errors from a previous sync are not retried.
        initErrors = new ArrayList<>( 2 );
        loadSolution( error2 -> onSolutionLoaded( null, error2 ) );
    }

    final synchronized void addStateListener( final TwoIntCallback listener )
    {
        if ( stateListeners == null )
        {
            stateListeners = new ArrayList<>( 2 );
        }
        stateListeners.remove( listener );
        stateListeners.add( listener );
    }

    /**
     * Removes all state listeners.
     */
    final synchronized void clearStateListeners()
    {
        stateListeners = null;
        quadaRixStateListener = null;
    }

    /**
     * Prepares the location service.
     *
     * @param listener used to notify when the location service has finished preparing.
     */
    final void prepareLocationService( OnResultReadyListener listener )
    {
        // With no context, or while terminating, this returns without calling the listener, so
        // updateLocationList does not run for this sync.
        if ( getContext() == null || iIsTerminating() )
        {
            return;
        }

        if ( locationService == null )
        {
            locationService = getInstance().locationService;
        }

        if ( locationService == null )
        {
            MainThread.postMainQueue( () -> listener.onResultReady( new MIError( 1040 ) ) );
            return;
        }

        // When no sources are set yet, the default sources are installed. Passing null to
        // setupLocationSources means only the QuadaRix live source, and the result is posted to
        // the main queue.
        if ( !locationService.hasLocationSources() )
        {
            setupLocationSources( null, ( OnResultReadyListener )( e ) ->
                 MainThread.postMainQueue( () ->
                 {
                     if ( iIsTerminating() )
                     {
                         return;
                     }
                     listener.onResultReady( e );
                 } )
             );
            return;
        }

        // A later sync reloads the QuadaRix source's locations for the current session (language,
        // user roles) and goes on once they are in.
        MainThread.postLocation( () -> {
            MPLocationSource source = locationService.getLiveLocationSource();
            if ( source instanceof MPQuadaRixLocationSource )
            {
                ( (MPQuadaRixLocationSource)source ).refreshLocations( null );
            }
            locationService.waitForLiveSource( true, e -> MainThread.postMainQueue( () -> listener.onResultReady( e ) ) );
        } );
    }

    /**
     * Gets the first MapControl maintained by QuadaRix.
     *
     * @return the first MapControl, or null if there is none
     */
    final MapControl getMapControl()
    {
        if ( mapControls != null )
        {
            return mapControls.get( 0 );
        }
        return null;
    }

    final synchronized List<MPLocation> getLocationsList()
    {
        return locationService != null ? locationService.getAllLocations() : Collections.emptyList();
    }

    /**
     * Returns the currently loaded solution.
     *
     * @return the MPSolution
     */
    final MPSolution getCurrentSolution()
    {
        boolean terminating;
        synchronized ( this )
        {
            terminating = stateFlags.hasTerminatingFlag();
        }
        return !terminating && solutionLoader != null
                ? (MPSolution)solutionLoader.getCachedObject()
                : null;
    }

    @Nullable
    final DerivedGeometryIndex getLocationTypes()
    {
        boolean terminating;
        synchronized ( this )
        {
            terminating = stateFlags.hasTerminatingFlag();
        }
        if ( !terminating && typesLoader != null )
        {
            return (DerivedGeometryIndex)typesLoader.getCachedObject();
        }
        return null;
    }

    final void loadLocationTypes( OnResultReadyListener listener )
    {
        if ( typesLoader == null )
        {
            typesLoader = new DerivedGeometryLoader( contextRef, getAPIKey() );
        }

        typesLoader.load( typesLoader.fileName, ( derivedGeometryIndex, error ) -> listener.onResultReady( error ) );
    }

    /**
     * Returns the currently loaded buildings.
     *
     * @return the MPBuildingCollection
     */
    @Nullable
    final MPBuildingCollection getBuildingCollection()
    {
        boolean terminating;
        synchronized ( this )
        {
            terminating = stateFlags.hasTerminatingFlag();
        }
        return !terminating && buildingLoader != null
                ? (MPBuildingCollection)buildingLoader.getCachedObject()
                : null;
    }

    /**
     * Returns the currently loaded venues.
     *
     * @return the MPVenueCollection
     */
    @Nullable
    final MPVenueCollection getVenueCollection()
    {
        boolean terminating;
        synchronized ( this )
        {
            terminating = stateFlags.hasTerminatingFlag();
        }

        if ( !terminating && venueLoader != null )
        {
            return (MPVenueCollection)venueLoader.getCachedObject();
        }

        MPDebugLog.LogE( TAG, "Trying to get VenueCollection when: isTerminating(): "
                + iIsTerminating() + " and mVenueLoader null: " + ( venueLoader == null ) );
        return null;
    }

    /**
     * Returns the currently loaded route graph.
     *
     * @return the graph
     */
    @Nullable
    final GraphResponse getRouteGraph()
    {
        boolean initOrTerminating;
        synchronized ( this )
        {
            initOrTerminating = stateFlags.hasTerminatingFlag();
        }
        return !initOrTerminating && graphLoader != null
                ? (GraphResponse)graphLoader.getCachedObject()
                : null;
    }

    final synchronized boolean iIsTerminating()
    {
        return stateFlags.hasTerminatingFlag();
    }

    /**
     * The context is held weakly and may be null after collection. Calling this creates the
     * singleton if it is missing.
     */
    @Nullable
    static Context getContext()
    {
        Context ctx = null;
        WeakReference<Context> ref = getInstance().contextRef;

        if ( ref != null )
        {
            ctx = ref.get();
        }
        return ctx;
    }

    static Context getAppContext()
    {
        Context ctx = null;
        WeakReference<Context> ref = getInstance().contextRef;

        if ( ref != null )
        {
            ctx = ref.get();
        }
        return ctx;
    }

    final void setupLocationSources( @Nullable List< MPLocationSource > sources, OnResultReadyListener listener )
    {
        if ( locationService == null )
        {
            locationService = new LocationService();
        }

        // The observer is created once and then reused. The listener it reports AVAILABLE or
        // UNAVAILABLE to is the one passed on the call that created it.
        if ( locationsObserver == null )
        {
            locationsObserver = new MPLocationsObserver()
            {
                private void dispatchLocationSourceStatus( MPLocationSourceStatus status, MPLocationSource source, OnResultReadyListener listener )
                {
                    int id = source.getSourceId();

                    synchronized ( QuadaRix.this )
                    {
                        if ( statusListeners != null )
                        {
                            for ( Object statusListener : statusListeners )
                            {
                                SourceListener dataListener = (SourceListener)statusListener;
                                if ( dataListener == null )
                                {
                                    continue;
                                }
                                dataListener.onStatusChanged( status );
                            }
                        }

                        if ( locationSourceStatusListeners != null )
                        {
                            for ( Object sourceListener : locationSourceStatusListeners )
                            {
                                MPLocationSourceOnStatusChangedListener mpLocationSourceOnStatusChangedListener = (MPLocationSourceOnStatusChangedListener)sourceListener;

                                mpLocationSourceOnStatusChangedListener.onStatusChanged( status, id );
                            }
                        }
                    }

                    // Only status changes from the QuadaRix live source complete the listener.
                    // Other sources only reach the status listeners.
                    if ( source instanceof MPQuadaRixLocationSource )
                    {
                        if ( status == MPLocationSourceStatus.AVAILABLE && listener != null )
                        {
                            listener.onResultReady( null );
                        }
                        else if ( status == MPLocationSourceStatus.UNAVAILABLE && listener != null )
                        {
                            listener.onResultReady( new MIError( MIErrorEnum.DATALOADER_LOCATIONS_NETWORK_ERROR ) );
                        }
                    }
                }

                @Override
                public void onStatusChanged( @NonNull MPLocationSourceStatus status, @NonNull final MPLocationSource source )
                {
                    // Status changes are dispatched on the main queue, whatever thread the source
                    // reports from.
                    MainThread.postMainQueue( () ->dispatchLocationSourceStatus( status, source, listener ) );
                }

                @Override
                public void onLocationsUpdated( @Nullable List< MPLocation > locations, @NonNull MPLocationSource source )
                {
                    if ( locations != null )
                    {
                        source.getSourceId();

                        synchronized ( QuadaRix.this )
                        {
                            if ( statusListeners != null )
                            {
                                for ( Object statusListener : statusListeners )
                                {
                                    SourceListener dataListener = (SourceListener)statusListener;
                                    if ( dataListener == null )
                                    {
                                        continue;
                                    }
                                    dataListener.onItemsLoaded( locations );
                                }
                            }
                        }
                    }
                }

                @Override
                public void onLocationsDeleted( @Nullable List< MPLocation > locations, @NonNull MPLocationSource source )
                {
                    if ( locations != null )
                    {
                        source.getSourceId();

                        synchronized ( QuadaRix.this )
                        {
                            if ( statusListeners != null )
                            {
                                for ( Object statusListener : statusListeners )
                                {
                                    SourceListener dataListener = (SourceListener)statusListener;
                                    if ( dataListener == null )
                                    {
                                        continue;
                                    }
                                    dataListener.onUpdate();
                                }
                            }
                        }
                    }

                }
            };
        }

        if ( locationService == null )
        {
            return;
        }

        locationService.setLocationSources( sources, locationsObserver, error -> {
            if ( error == null )
            {
                // The source flags are recomputed only after a successful apply. The QuadaRix
                // source sets LIVE, any other source sets SNAPSHOT, and a null list counts as
                // LIVE. On error the old flags stay as they were.
                stateFlags.clearFlags( FLAG_LOCATION_SERVICE_LIVE | FLAG_LOCATION_SERVICE_SNAPSHOT );

                if ( sources != null )
                {
                    for ( MPLocationSource source : sources )
                    {
                        if ( source instanceof MPQuadaRixLocationSource )
                        {
                            stateFlags.addFlags( FLAG_LOCATION_SERVICE_LIVE );
                            continue;
                        }

                        stateFlags.addFlags( FLAG_LOCATION_SERVICE_SNAPSHOT );
                    }
                }
                else
                {
                    stateFlags.addFlags( FLAG_LOCATION_SERVICE_LIVE );
                }
            }
        } );
    }

    /**
     * Adds a status listener for location loading.
     * @param listener
     */
    final void addStatusListener( SourceListener listener )
    {
        if ( statusListeners == null )
        {
            statusListeners = new ArrayList( 2 );
        }
        statusListeners.remove( listener );
        statusListeners.add( listener );
    }

    /**
     * Removes the specified listener from the list of status listeners maintained by QuadaRix
     *
     * @param listener the listener to remove
     */
    final void removeStatusListener( SourceListener listener )
    {
        if ( statusListeners == null )
        {
            return;
        }

        statusListeners.remove( listener );

        // Dropped to null when empty, matching the null checks done before iterating.
        if ( statusListeners.isEmpty() )
        {
            statusListeners = null;
        }
    }

    /**
     * Adds a listener to fire when all content related to the data key has been synced.
     *
     * @param listener the OnSyncDataReadyListener
     */
    final synchronized void addSyncListener( OnSyncDataReadyListener listener )
    {
        if ( syncListeners == null )
        {
            syncListeners = new ArrayList( 2 );
        }

        syncListeners.remove( listener );
        syncListeners.add( listener );
    }

    private void clearLists()
    {
        if ( syncListeners != null )
        {
            syncListeners.clear();
            syncListeners = null;
        }

        if ( statusListeners != null )
        {
            statusListeners.clear();
            statusListeners = null;
        }

        if ( positionListeners != null )
        {
            positionListeners.clear();
            positionListeners = null;
        }
    }

    /**
     * Adds a listener that fires whenever the position provider acquires a new position.
     *
     * @param listener the OnPositionUpdateListener to add
     */
    final void addPositionListener( OnPositionUpdateListener listener )
    {
        if ( positionListeners == null )
        {
            positionListeners = new ArrayList();
        }

        positionListeners.remove( listener );
        positionListeners.add( listener );
        updatePositionListeners( true );
    }

    /**
     * Each listener is removed before being added again, so calling this repeatedly never
     * registers a listener twice with the provider. Passing false only removes them.
     */
    private void updatePositionListeners( boolean add )
    {
        if ( positionProvider != null && positionListeners != null )
        {
            for ( Object positionListener : positionListeners )
            {
                OnPositionUpdateListener listener = (OnPositionUpdateListener)positionListener;
                positionProvider.removeOnPositionUpdateListener( listener );
                if ( add )
                {
                    positionProvider.addOnPositionUpdateListener( listener );
                }
            }
        }
    }

    /**
     * Removes the specified position listener from the list of position listeners maintained by QuadaRix
     *
     * @param listener the {@link OnPositionUpdateListener} to remove
     */
    final void removePositionListener( OnPositionUpdateListener listener )
    {
        if ( positionListeners == null )
        {
            return;
        }

        positionListeners.remove( listener );

        if ( positionListeners.isEmpty() )
        {
            positionListeners = null;
        }

        if ( positionProvider != null )
        {
            positionProvider.removeOnPositionUpdateListener( listener );
        }
    }

    /**
     * A null oldKey means the first language was just set. Nothing is logged then, and the reload
     * logic below is skipped.
     */
    private void onLanguageChanged( String newKey, String oldKey )
    {
        if ( oldKey != null && !oldKey.equals( newKey ) )
        {
            LogEntry entry = LogEntry.create( LogDomain.CONFIGURATION, Event.LANGUAGE_CHANGED );
            entry.addParameter( "language", newKey );
            LogManager.getInstance().addEvent( entry );
        }

        if ( mapControls != null )
        {
            for ( int i = mapControls.size() - 1; i >= 0; i-- )
            {
                MapControl mapControl = mapControls.get( i );
                if (mapControl != null)
                {
                    MPDebugLog.LogI("MapControl", "onQuadaRixLanguageChanged() - " + oldKey + " -> " + newKey);
                }
            }
        }

        if ( oldKey != null )
        {
            if ( locationService != null)
            {
                locationService.clearCaches();
            }

            // Each loader is switched to the new language before stopLoaders clears its memory
            // cache, so the next load fetches the new language.
            if ( solutionLoader != null )
            {
                solutionLoader.refreshUrl( getLanguage() );
            }

            if ( appConfigLoader != null )
            {
                appConfigLoader.setInstanceId( getLanguage() );
            }

            if ( venueLoader != null )
            {
                venueLoader.refresh( getLanguage() );
            }

            if ( buildingLoader != null )
            {
                buildingLoader.setUrl( getLanguage() );
            }

            if ( categoryLoader != null )
            {
                categoryLoader.setSourceKey( getLanguage() );
            }

            if ( graphLoader != null )
            {
                graphLoader.setFolder( getLanguage() );
            }

            if ( directionsLoader != null )
            {
                directionsLoader.setSource( getLanguage() );
            }

            if ( userRoleLoader != null )
            {
                userRoleLoader.setKey( getLanguage() );
            }

            if (locationService != null) {
                MPLocationSource source = locationService.getLiveLocationSource();
                if (source instanceof MPQuadaRixLocationSource) {
                    ((MPQuadaRixLocationSource) source).refreshSession();
                }
            }

            // The loader memory caches are cleared after the language switch so nothing from the
            // old language is served.
            stopLoaders();

            // The language change is complete, so a synchronize() that was parked while it ran is
            // released now.
            syncDeferred = false;
            if ( pendingResultListener != null )
            {
                pendingResultListener.onResultReady( null );
            }

        }
    }

    // region State changes

    /**
     * @return the current state
     */
    final int getState()
    {
        return state;
    }

    /**
     * Change the state and post the event if the listeners should be notified
     *
     * @param state
     * @param error
     * @param notify
     */
    private void changeState( final int state, final MIError error, final boolean notify )
    {
        // All state changes are serialized on stateLock. State listeners, ready listeners and the
        // automatic sync continuation all run while this lock is held.
        synchronized ( QuadaRix.stateLock )
        {
            // Setting the state it already has does nothing. Listeners fire once per real
            // transition, and STATE_READY or STATE_GATEWAY_END cannot re-trigger their side
            // effects.
            if ( this.state == state )
            {
                return;
            }

            int old_status = this.state;
            this.state = state;

            if ( notify )
            {
                notifyStateChanged( state, old_status );
            }

            if ( state == STATE_READY )
            {
                LogManager.getInstance().addEvent( LogEntry.create( LogDomain.APP_LIFE_TIME, Event.SDK_LOADED ) );

                // The single pending ready listener is set by applyUserRoles when it has to wait.
                // It runs once on the next STATE_READY and is then dropped.
                OnQuadaRixReadyListener t = pendingReadyListener;
                if ( t != null )
                {
                    t.onQuadaRixReady( error );
                    pendingReadyListener = null;
                }

                // Clearing here means a listener added through load() or
                // addOnQuadaRixReadyListener hears about STATE_READY only once. It must be
                // added again for a later load.
                notifyReadyListeners( error, true );
            }
            else if ( state == STATE_GATEWAY_END && !ConnectivityMonitor.isOnline( null ) || state == STATE_GATEWAY_END && ( getMapControl() == null || getMapControl().isDataReady() ) )
            {
                continueSynchronizeContent( state, ( OnSyncDataReadyListener )null );
            }
        }
    }

    private void changeStateWithError( final int state, final MIError error )
    {
        changeState( state, error, true );
    }

    private void changeStateForSync( boolean success, MIError error )
    {
        changeState( success ? STATE_GATEWAY_END : STATE_NOT_INITIALIZED, error, true );
    }

    /**
     * @param state
     * @param oldState
     */
    private void notifyStateChanged( int state, int oldState )
    {
        // The listeners are copied so one can remove itself while being notified, as
        // continueLocationSourceUpdate does.
        if ( stateListeners != null )
        {
            final ArrayList<TwoIntCallback> listeners = new ArrayList<>( stateListeners );
            for ( int s = 0, size = listeners.size(); s < size; s++ )
            {
                final TwoIntCallback listener = listeners.get( s );
                if (listener == null)
                {
                    continue;
                }
                listener.onStateChanged( state, oldState );
            }
        }

        if ( mapControls != null )
        {
            for ( MapControl mapControl : mapControls )
            {
                if ( mapControl == null )
                {
                    continue;
                }
                MPDebugLog.LogI( "MapControl", "onQuadaRixStateChanged() - " + SyncStateNames.stateName( oldState ) + " -> " + SyncStateNames.stateName( state ) );
            }
        }
    }

    /**
     * @param error
     */
    final synchronized void notifySyncListeners( MIError error )
    {
        if ( syncListeners != null )
        {
            // The list is copied and emptied when the task is posted, so listeners added later
            // wait for the next sync. Each sync listener fires once.
            final ArrayList listeners = new ArrayList( syncListeners );
            syncListeners.clear();
            MainThread.postMainQueue( () -> {
                for ( int s = 0, size = listeners.size(); s < size; s++ )
                {
                    final OnSyncDataReadyListener listener = (OnSyncDataReadyListener)listeners.get( s );
                    if ( listener != null )
                    {
                        listener.onSyncReady( error );
                    }
                }
            } );
        }
    }

    /**
     * Applies the location sources now, or once QuadaRix has finished initializing.
     *
     * @param sources the location sources to apply
     * @param listener receives any error
     */
    private static void applyLocationSources( List< MPLocationSource > sources, OnResultReadyListener listener )
    {
        // Whether the caller is on the main thread is captured now. The result is later posted
        // back through the main looper or the main queue to match.
        final boolean qos = MainThread.isMainThread();
        final int state = QuadaRix.getInstance().state;
        // Error and not-initialized states count as still initializing too. The request then waits
        // for a later state change rather than failing.
        final boolean initializing = state == STATE_INITIALIZATION_ERROR ||
                state == STATE_NOT_INITIALIZED ||
                state == STATE_INITIALIZATION_STARTED ||
                state == STATE_GATEWAY_STARTED ||
                state == STATE_SYNC_PENDING;
        if ( initializing )
        {
            pendingSourcesListener = ( s, e ) ->
                    continueLocationSourceUpdate( qos, sources, listener, s, e );
            QuadaRix.getInstance().addStateListener( pendingSourcesListener );
        }
        else
        {
            QuadaRix.getInstance().applyLocationSourcesAsync( qos, sources, listener );
        }
    }

    private static void continueLocationSourceUpdate(
            final boolean qos,
            final List< MPLocationSource > sources,
            final OnResultReadyListener listener,
            final int state,
            final int previousState )
    {

        // The pending listener is one-shot. It removes itself on the first state change it sees,
        // and notifyStateChanged iterates over a copy so this removal is allowed.
        final QuadaRix inst = QuadaRix.getInstance();
        final TwoIntCallback pendingListener = pendingSourcesListener;

        synchronized ( inst )
        {
            if ( inst.stateListeners != null )
            {
                inst.stateListeners.remove( pendingListener );
                if ( inst.stateListeners.isEmpty() )
                {
                    inst.stateListeners = null;
                }
            }
        }

        pendingSourcesListener = null;

        // This relies on the numeric order of the state constants. Any state from
        // STATE_GATEWAY_END (4) upward applies the sources. A transition to a lower state drops
        // the request without calling the listener.
        if ( state >= STATE_GATEWAY_END )
        {
            QuadaRix.getInstance().applyLocationSourcesAsync( qos, sources, listener );
        }
    }

    /**
     * Notifies all ready listeners, optionally clearing the list afterwards.
     *
     * @param error
     * @param clear
     */
    private static void notifyReadyListeners( MIError error, boolean clear )
    {
        // The loop is index based and reads the size on every pass, and the lock is reentrant. A
        // listener may add or remove ready listeners on this thread while being notified.
        synchronized ( readyListeners )
        {
            for ( int i = 0; i < readyListeners.size(); i++ )
            {
                OnQuadaRixReadyListener listener = QuadaRix.readyListeners.get( i );
                if ( listener != null )
                {
                    listener.onQuadaRixReady( error );
                }
            }

            if ( clear )
            {
                readyListeners.clear();
            }
        }
    }
    //endregion

    final void applyLocationSourcesAsync( boolean isMainThread, List< MPLocationSource > sources, OnResultReadyListener listener )
    {
        setupLocationSources( sources, error -> {
            if ( listener != null )
            {
                if ( isMainThread )
                {
                    MainThread.postMainLooper( () -> listener.onResultReady( error ) );
                }
                else
                {
                    MainThread.postMainQueue( () -> listener.onResultReady( error ) );
                }
            }
        } );
    }

    // region Asynchronous data loading

    /**
     * Start a data synchronization for the current language - in order to recover from failed syncs or load data that has been updated from the server since intial load.
     *
     * When synchronizeContent is called there is a check if QuadaRix is initialized. If QuadaRix is not initialized the
     * method will wait with the synchronization until initialization is finished.
     *
     * @param forceRefresh true for skipping the reload of the solution
     * @return false if not able to perform the synchronization,
     *         otherwise true is returned, at which point if a listener is provided it will be called when the synchronization is complete.
     *         Any error that happens during synchronization will be send to the listener.
     */
    final boolean synchronize( boolean forceRefresh, OnSyncDataReadyListener dataReadyListener )
    {
        // The state is read once, so the decision below and the listener handed to
        // continueSynchronizeContent use the same value even if another thread changes the state
        // meanwhile.
        int internalState = state;

        String errorLog = null;
        MIError error = null;

        switch ( internalState )
        {
            case STATE_NOT_INITIALIZED:
                errorLog = "synchronizeContent: QuadaRix hasn't been initialized yet (state = STATE_NOT_INITIALIZED)";
                error = new MIError( MIErrorEnum.SDK_NOT_INITIALIZED, "QuadaRix.synchronizeContent() was called before calling QuadaRix.initialize() or after QuadaRix.onApplicationTerminate() was called" );
                break;
            case STATE_INITIALIZATION_ERROR:
                errorLog = "synchronizeContent: QuadaRix has failed initialization with the current API key (state = STATE_DATA_SYNCHRONIZATION_ERROR)";
                error = new MIError( 100, "QuadaRix.synchronizedContent() called with invalid API key" );

                break;
            // These initializing states set a log message but no error, so they do not return
            // false. They fall through to the waiting branch below.
            case STATE_INITIALIZATION_STARTED:
            case STATE_GATEWAY_STARTED:
            case STATE_SYNC_PENDING:
                errorLog = "synchronizeContent: QuadaRix is still initializing, setting up a listener for when it's done...";
                break;
            case STATE_DATA_SYNCHRONIZING:
                errorLog = "synchronizeContent: QuadaRix is still synchronizing (state = STATE_DATA_SYNCHRONIZING)";
                error = new MIError( 20, "QuadaRix.synchronizeContent() called while the previous call to synchronizeContent() didn't finish" );
                break;
            default:
                break;
        }

        if ( errorLog != null && error != null )
        {
            MPDebugLog.LogW( TAG, errorLog );
            if ( dataReadyListener != null )
            {
                dataReadyListener.onSyncReady( error );
            }
            return false;
        }

        // syncDeferred is set by the language load listener. The sync is then parked in
        // pendingResultListener, and onLanguageChanged runs it and clears the flag. forceRefresh
        // bypasses this wait.
        if (!forceRefresh && syncDeferred)
        {
            pendingResultListener = e -> {
                synchronize( false, dataReadyListener );
                pendingResultListener = null;
            };
            return true;
        }

        // While the gateway is resolving, the listener is parked and the state listener is removed
        // and re-added. This keeps a single registration however many times synchronize() is
        // called.
        if ( internalState == STATE_GATEWAY_STARTED
          || internalState == STATE_SYNC_PENDING )
        {
            changeState( STATE_SYNC_PENDING, null, false );
            syncListener = dataReadyListener;
            TwoIntCallback listener = quadaRixStateListener;
            synchronized ( this )
            {
                if ( stateListeners != null )
                {
                    stateListeners.remove( listener );
                    if ( stateListeners.isEmpty() )
                    {
                        stateListeners = null;
                    }
                }
            }
            addStateListener( quadaRixStateListener );
        }
        else
        {
            // forceRefresh skips reloading the solution and goes straight to
            // continueSynchronizeContent.
            if ( !forceRefresh )
            {
                loadSolution( error2 -> continueSynchronizeContent( internalState, dataReadyListener ) );
            }
            else
            {
                continueSynchronizeContent( internalState, dataReadyListener );
            }
        }
        return true;
    }

    private void continueSynchronizeContent( final int state, final OnSyncDataReadyListener dataReadyListener )
    {
        MPDebugLog.LogI( TAG, "continueSynchronizeContent() state:" + state );

        if ( dataReadyListener != null )
        {
            addSyncListener( dataReadyListener );
        }

        // The MapControl ready flag is cleared before the data reloads, and the selection and
        // camera are reset against the data about to be replaced.
        stateFlags.clearFlags( FLAG_MAPCONTROL_READY );

        MapControl mapControl = QuadaRix.getInstance().getMapControl();
        if ( mapControl != null )
        {
            MainThread.postMainLooper( () -> mapControl.deSelectLocation() );
            mapControl.getCameraController().resetLocations();
        }

        MainThread.postIo( () -> {
            startSynchronization();

            // Marking the data set as requested stops onDataSetSynced from starting a second sync
            // for the same data.
            dataSetRequested = true;

            MPDebugLog.LogI( TAG, "continueSynchronizeContent() done" );
        } );
    }

    /**
     * @param context
     * @param data_key
     */
    final void startInitialization( Context context, final String data_key )
    {
        // File storage is prepared first, because the data set cache and the loaders started below
        // depend on it.
        FileUtils.initialize( context );

        dataSets = new HashMap<>( 1 );

        defaultQuery = new MPQuery.Builder().build();

        MPFilter.Builder filterBuilder = new MPFilter.Builder();
        MPMapExtend mapExtend = new MPMapExtend( new MPLatLng( 0, 0 ), new MPLatLng( 0, 0 ) );

        filterBuilder.setMapExtend( mapExtend ).setFloorIndex( 0 ).build();

        clearLists();

        imageProvider = new MPImageProvider();

        QuadaRix inst = getInstance();

        Context ctx = getAppContext();
        if(ctx != null) {
            MPDataSetCacheManager.initialize(ctx);
            MPDataSetCacheManager manager = MPDataSetCacheManager.getInstance();
            // A data set cache for this key is reused when one exists. Otherwise one is registered
            // with BASIC caching scope.
            MPDataSetCache dataSetCache = manager.getDataSetByID(data_key);
            if (dataSetCache != null) {
                inst.currentDataSetCache = dataSetCache;
            } else {
                inst.currentDataSetCache = manager.addDataSetWithCachingScope(data_key, MPDataSetCacheScope.BASIC);
            }
        }
        MainThread.postIo( () -> onContextReady( context ) );
        environment = new DisplayUtils( context );

        componentCallbacks = new ComponentCallbacksHandler();

        // This assumes contextRef was set by load() and that the context has not been collected.
        // The matching unregister happens in onApplicationTerminate.
        contextRef.get().registerComponentCallbacks( componentCallbacks );

        // The gateway result is passed on as syncError, while the solution load result decides
        // success in onGatewayResolved.
        final OnResultReadyListener continuation = error -> loadSolution( error1 -> onGatewayResolved( true, error, error1 ) );

        changeState( STATE_GATEWAY_STARTED, null, true );

        // The gateway is resolved only when online and no cached data set exists for the key.
        // Otherwise the continuation runs at once with no error.
        if ( ConnectivityMonitor.isOnline( null ) && MPDataSetCacheManager.getInstance().getDataSetByID( getAPIKey() ) == null)
        {
            NetworkManager.resolveGateway( getAPIKey(), continuation );
        }
        else
        {
            MPDebugLog.LogI( TAG, "Device is offline - skipping gateway resolving" );
            continuation.onResultReady( null );
        }

        LiveDataManager.initialize( context, data_key );
    }

    private void onContextReady( Context context )
    {
        if ( !isInitialized() )
        {
            return;
        }

        String currentVersion = MPSDKVersion.getSDKVersion();
        int currentVersionCode = MPSDKVersion.getSDKVersionCode();
        boolean sdkUpgraded = false;

        SharedPreferences prefs = context.getSharedPreferences( "com.quadarix.core.SettingsSharedPreferences", Context.MODE_PRIVATE );
        String previousVersion = prefs.getString( "MISDKVersion", null );
        int previousVersionCode = prefs.getInt( "MISDKVersionCode", 0 );

        // An upgrade is detected only when both a version name and a non-zero code were stored,
        // the name differs, and the current code is higher. A first install or a downgrade does
        // not count.
        if ( previousVersion != null && previousVersionCode != 0 && ( !previousVersion.contentEquals( currentVersion ) && currentVersionCode > previousVersionCode ) )
        {
            sdkUpgraded = true;
        }

        if ( sdkUpgraded )
        {
            FileUtils.deleteDataFile( "" );
        }

        // The current version is stored on every start, so the upgrade check compares against the
        // most recent run.
        SdkVersionStore.saveSdkVersion( context, MPSDKVersion.getSDKVersion(), MPSDKVersion.getSDKVersionCode() );

        MPDataSetCacheManager.getInstance().addMPDataSetCacheSyncListener( ( dataset, status ) ->
                MainThread.postIo( () -> onDataSetSynced( status, dataset ) ) );
    }

    private void onDataSetSynced( int status, MPDataSetCache dataSetCache )
    {
        // A cache sync event starts a sync only when it carries status 2, belongs to the current
        // data set cache, and no sync has been requested yet. Once dataSetRequested is set, later
        // events are ignored.
        if ( status == 2
                && currentDataSetCache != null
                && dataSetCache.getDataSetId().equals( currentDataSetCache.getDataSetId() )
                && !dataSetRequested )
        {
            dataSetRequested = true;
            startSynchronization();
        }
    }

    private void onGatewayResolved( boolean localesLoaded, MIError syncError, MIError error )
    {
        // A solution load failure returns to STATE_NOT_INITIALIZED and notifies and clears the
        // ready listeners, and the language setup below is skipped.
        if ( error != null )
        {
            changeStateWithError( STATE_NOT_INITIALIZED, error );
            notifyReadyListeners( error, true );
            return;
        }
        if ( getSolution() != null )
        {
            LanguageManager.getInstance().setSolution( getSolution() );
        }

        // localesLoaded is always true from startInitialization, so this continuation moves the
        // state to STATE_GATEWAY_END.
        final OnResultReadyListener continuation = error1 ->
                changeStateForSync( localesLoaded, error1 );

        if ( !LanguageManager.isInitialized() )
        {
            LanguageManager.initialize();
        }

        LanguageManager.getInstance().addLanguageChangeListener( languageChangeListener );
        LanguageManager.getInstance().addLanguageLoadListener( languageLoadListener );

        continuation.onResultReady( null );
        LanguageManager.getInstance().applyPendingLanguage();

        updateLocationTypes();

        // A gateway error is reported to the ready listeners only after initialization has moved
        // on. The SDK can still become ready from cached data.
        if ( syncError != null )
        {
            notifyReadyListeners( syncError, true );
        }
    }
    // endregion

    /**
     * Hands the location types of the current solution to the location service.
     */
    final void updateLocationTypes()
    {
        MainThread.postLocation( () -> {
            if ( locationService != null && getCurrentSolution() != null && getCurrentSolution().getTypes() != null )
            {
                locationService.setPoiTypes( getCurrentSolution().getTypes() );
            }
        } );
    }

    final LocationService getLocationService()
    {
        return locationService;
    }

    final ComponentCallbacksHandler getComponentCallbacks()
    {
        return componentCallbacks;
    }

    final WeakReference<DisplayRuleStore> getDisplayRuleRef()
    {
        return new WeakReference<>( displayRules );
    }

    /**
     * Double-checked locking. It relies on instance being volatile so that other threads never see
     * a partly built object.
     */
    static QuadaRix getInstance()
    {
        if ( QuadaRix.instance == null )
        {
            synchronized ( QuadaRix.class )
            {
                // Double check, now in synchronized lock
                if ( QuadaRix.instance == null )
                {
                    QuadaRix.instance = new QuadaRix();
                }
            }
        }
        return QuadaRix.instance;
    }

    /**
     * Loads the data set for the current API key.
     */
    private void loadDataSet( OnResultReadyListener resultReady )
    {
        if ( dataSetLoader == null )
        {
            dataSetLoader = new DataSetLoadTask( contextRef, getAPIKey() );
        }
        dataSetLoader.load( dataSetLoader.fileName, ( loadedDataSet, error ) -> {
            if ( error == null )
            {
                String current_data_key = resolveCurrentDataKeyNoLang();
                if ( dataSets != null )
                {
                    if ( loadedDataSet != null )
                    {
                        dataSets.put( current_data_key, (MPDataSet) loadedDataSet );
                    }
                    else
                    {
                        // the data is cached, so it should be fetched from there
                        MPDataSet ds = dataSets.get( current_data_key );
                        if ( ds == null )
                        {
                            ds = (MPDataSet)dataSetLoader.getCachedObject();
                            if ( ds != null )
                            {
                                dataSets.put( current_data_key, ds );
                            }
                        }
                    }
                }
            }

            if ( resultReady != null )
            {
                resultReady.onResultReady( error );
            }
        } );
    }

    final void loadDataSetCache( OnResultReadyListener resultReady )
    {
        if ( currentDataSetCache != null )
        {
            // A failed cache load is reported as an error, so this always completes.
            currentDataSetCache.createLoader().execute( null, () -> {
                if ( currentDataSetCache.isLoadFailed() )
                {
                    resultReady.onResultReady( new MIError( MIErrorEnum.UNKNOWN_ERROR, "Current dataset cache failed to load!" ) );
                }
                else
                {
                    resultReady.onResultReady( null );
                }
            } );
        }
        else
        {
            resultReady.onResultReady( new MIError( MIErrorEnum.UNKNOWN_ERROR, "Current dataset cache was unexpected null!" ) );
        }
    }

    final void loadAppConfig( OnResultReadyListener resultReady )
    {
        if ( appConfigLoader == null )
        {
            appConfigLoader = new AppConfigLoader( contextRef, getAPIKey(), getLanguage() );
        }

        appConfigLoader.load( appConfigLoader.fileName, ( appConfig, error ) -> resultReady.onResultReady( error ) );
    }

    final void loadSolution( OnResultReadyListener resultReady )
    {
        if ( solutionLoader == null )
        {
            solutionLoader = new SolutionLoader( contextRef, getAPIKey() );
        }

        solutionLoader.load( solutionLoader.fileName, ( solution, error ) -> resultReady.onResultReady( error ) );
    }

    final void loadVenues( OnResultReadyListener resultReady )
    {
        if ( venueLoader == null )
        {
            venueLoader = new VenueCollectionLoader( contextRef, getAPIKey(), getLanguage() );
        }
        venueLoader.load( venueLoader.fileName, ( venueCollection, error ) -> resultReady.onResultReady( error ) );
    }

    final void loadBuildings( OnResultReadyListener resultReady )
    {
        if ( buildingLoader == null )
        {
            buildingLoader = new BuildingCollectionLoader( contextRef, getAPIKey(), getLanguage() );
        }
        buildingLoader.load( buildingLoader.fileName, ( buildingCollection, error ) -> resultReady.onResultReady( error ) );
    }

    final void loadCategories( OnResultReadyListener resultReady )
    {
        if ( categoryLoader == null )
        {
            categoryLoader = new CategoryLoader( contextRef, getAPIKey(), getLanguage() );
        }
        categoryLoader.load( categoryLoader.fileName, ( categoryCollection, error ) -> resultReady.onResultReady( error ) );
    }

    final void loadUserRoles( OnResultReadyListener resultReady )
    {
        if ( userRoleLoader == null )
        {
            userRoleLoader = new UserRolesLoader( contextRef, getAPIKey(), getLanguage() );
        }

        userRoleLoader.load( userRoleLoader.fileName, ( userRoleCollection, error ) -> resultReady.onResultReady( error ) );
    }

    final void loadGraph( OnResultReadyListener resultReady )
    {
        if ( graphLoader == null )
        {
            graphLoader = new GraphDataLoader( contextRef, getAPIKey(), getLanguage() );
        }

        // A null graph with no error means nothing new was downloaded, so the cached one is used.
        // A graph from the cache replaces the directions graph only if none is loaded yet.
        graphLoader.startLoading( ( graph, error ) -> {
            if ( error == null )
            {
                boolean clearedFromDisk = graph == null;
                if ( graph == null )
                {
                    graph = (GraphResponse)graphLoader.getCachedObject();
                }

                if ( !clearedFromDisk || !MPDirectionsService.isGraphLoaded() )
                {
                    if ( graph != null )
                    {
                        MPDirectionsService.setGraph( (GraphResponse) graph );
                    }
                    else
                    {
                        MPDebugLog.Assert( false, "loadGraphData() --> No graph to be set" );
                    }
                }
            }
            resultReady.onResultReady( error );
        } );
    }

    final void loadDirections( final OnResultReadyListener resultReady )
    {
        if ( directionsLoader == null )
        {
            directionsLoader = new RouteLayerLoader( contextRef, getAPIKey(), getLanguage() );
        }

        directionsLoader.load( directionsLoader.fileName, ( obstacleFinder, error ) -> {
            if ( error == null )
            {
                // Same rule as loadGraph: a fresh download always replaces the route obstacles,
                // while a cached copy is used only if none are loaded.
                boolean clearedFromDisk = obstacleFinder == null;
                if ( obstacleFinder == null )
                {
                    obstacleFinder = (RouteObstacleFinder)directionsLoader.getCachedObject();
                }

                if ( ( !clearedFromDisk || !MPDirectionsService.isRouteObstaclesLoaded() ) && obstacleFinder != null )
                {
                    MPDirectionsService.setRouteObstacles( (RouteObstacleFinder) obstacleFinder );
                }
            }
            resultReady.onResultReady( error );
        } );
    }

    final void updateLocationService( List< MPVenue > venues, List< MPBuilding > buildings, List< MPCategory > categories )
    {
        MainThread.postLocation( () -> {
            if ( locationService == null )
            {
                Log.w( "MAPS:", "locationService is null" );
            }
            else
            {
                locationService.buildGroups( venues, buildings, categories );
            }
        } );
    }

    /**
     * Finds the locations inside the given map extend on the given floor.
     *
     * @param mapExtend the area to search in
     * @param floorIndex the floor to search on
     * @return the matching locations
     */
    final List<MPLocation> getLocationsOverlappingRect( MPMapExtend mapExtend, int floorIndex )
    {
        if ( locationService == null )
        {
            if ( MPDebugLog.isDeveloperMode() )
            {
                throw new QuadaRixException( MPDebugLog.sGeneralTag + "QuadaRix.getLocationsOverlappingRect() - locationService hasn't been setup yet" );
            }
            return new ArrayList<>( 0 );
        }

        MPFilter filter = new MPFilter.Builder().setMapExtend( mapExtend ).setFloorIndex( floorIndex )
                .setIgnoreLocationSearchableStatus( true ).build();
        return locationService.queryLocations( defaultQuery, filter );
    }

    private void updateLocationList( final List< MIError > initErrors )
    {
        MIError error = null;

        // All collected errors are wrapped into one error (code 1000). The SDK still reaches
        // STATE_READY, and listeners must check the error to tell a partial load from a full one.
        if ( !initErrors.isEmpty() )
        {
            error = new MIError( 1000, initErrors );
        }

        // INITIAL SYNC IS NOW COMPLETE
        changeState( STATE_READY, error, true );

        if ( mapControls != null )
        {
            for ( MapControl mapControl : mapControls )
            {
                if ( mapControl != null )
                {
                    mapControl.checkState();
                }
            }
        }

        // The order is intended: ready listeners first, then the MapControls are rechecked, then
        // live data is resumed, and sync listeners come last.
        if ( LiveDataManager.isInitialized() )
        {
            LiveDataManager.getInstance().onApplicationStateChanged( true );
        }

        notifySyncListeners( error );
    }

    // region Loaded completion handlers

    final void onSolutionLoaded( MPVenue venue, MIError error )
    {
        // A failed solution load clears the ready listeners. A 408 timeout still moves on to
        // STATE_GATEWAY_END so cached and built-in data can be served; any other status becomes
        // STATE_INITIALIZATION_ERROR.
        if ( error != null )
        {
            notifyReadyListeners( error, true );
            switch ( error.status )
            {
                case 408: // even if timeout we should still be ready to deliver offline and builtin data
                    changeState( STATE_GATEWAY_END, null, true );
                    break;
                default:
                    changeState( STATE_INITIALIZATION_ERROR, new MIError( 10, error.status ), true );
                    break;
            }
            return;
        }
        // Any language chosen before the solution was available is applied now, before the
        // language-dependent loaders start.
        LanguageManager.getInstance().applyPendingLanguage();

        // Nine callbacks count this latch down: app config, venues, buildings, categories,
        // location types, user roles, graph, directions and the data set cache. loadDataSet is not
        // counted and only sets syncComplete. Adding or removing a counted load means changing
        // this number.
        CountDownLatch latch = new CountDownLatch( 9 );

        // Load AppConfig and then setup LogManager
        loadAppConfig( loadError -> {
            onLoadFinished( latch, loadError, initErrors );
            // The logging configuration comes from the app config, so LogManager is reconfigured
            // only once that config is cached.
            if ( loadError == null && appConfigLoader != null )
            {
                MPAppConfig config = (MPAppConfig)appConfigLoader.getCachedObject();
                if ( config != null )
                {
                    LoggingConfig loggingConfig = config.getLoggingConfig();
                    LogManager.getInstance().setConfig( loggingConfig );
                }
            }
        } );
        loadVenues( loadError -> onLoadFinished( latch, loadError, initErrors ) );
        loadBuildings( loadError -> onLoadFinished( latch, loadError, initErrors ) );
        loadCategories( loadError -> onLoadFinished( latch, loadError, initErrors ) );
        loadLocationTypes( loadError -> onLoadFinished( latch, loadError, initErrors ) );
        loadUserRoles( loadError -> onLoadFinished( latch, loadError, initErrors ) );
        loadGraph( loadError -> onLoadFinished( latch, loadError, initErrors ) );
        loadDirections( loadError -> onLoadFinished( latch, loadError, initErrors ) );
        loadDataSetCache( loadError -> onLoadFinished( latch, loadError, initErrors ) );
        loadDataSet( loadError -> syncComplete = true );
        // An interrupt ends the wait early, and the sync finishes with whatever errors were
        // collected so far.
        try
        {
            // This blocks the calling thread until all nine loads have reported. Every loader must
            // call back once, with or without an error, or this wait does not return.
            latch.await();
        }
        catch ( InterruptedException ignored )
        {
        }

        onSyncFinished( initErrors, venue );
    }

    /**
     * Each failed load moves the state to STATE_NOT_INITIALIZED, notifies and clears the ready
     * listeners, and records the error so onSyncFinished can retry it. The count down happens
     * whether or not the load failed.
     */
    private void onLoadFinished( CountDownLatch latch, MIError error, List< MIError > initErrors )
    {
        if ( error != null )
        {
            changeStateWithError( STATE_NOT_INITIALIZED, error );
            notifyReadyListeners( error, true );
            initErrors.add( error );
        }
        latch.countDown();
    }

    final void retryFailedLoads( MPVenue venue )
    {
        // The latch gets one count per failed load. The errors are copied and the shared list is
        // cleared before the reloads start, because onLoadFinished adds new failures to that same
        // list.
        CountDownLatch latch = new CountDownLatch( initErrors.size() );
        List< MIError > errorsCopy = new ArrayList<>( initErrors );

        initErrors.clear();
        // Retries run with raised connection and read timeouts (100000 each). These options stay
        // in effect for later requests as well.
        QuadaRix.setNetworkOptions( (new MPNetworkOptions.Builder() ).setConnectionTimeout( 100000 ).setReadTimeout( 100000 ).build() );

        for ( MIError errorCopy : errorsCopy )
        {
            switch ( errorCopy.code )
            {
                case 1003:
                    loadAppConfig( loadError -> onLoadFinished( latch, loadError, initErrors ) );
                    break;
                case 1043:
                    loadLocationTypes( loadError -> onLoadFinished( latch, loadError, initErrors ) );
                    break;
                case 1041:
                    loadDirections( loadError -> onLoadFinished( latch, loadError, initErrors ) );
                    break;
                case 1007:
                    loadVenues( loadError -> onLoadFinished( latch, loadError, initErrors ) );
                    break;
                case 1022:
                    loadGraph( loadError -> onLoadFinished( latch, loadError, initErrors ) );
                    break;
                case 1009:
                    loadBuildings( loadError -> onLoadFinished( latch, loadError, initErrors ) );
                    break;
                case 1011:
                    loadCategories( loadError -> onLoadFinished( latch, loadError, initErrors ) );
                    break;
                case 1038:
                    loadUserRoles( loadError -> onLoadFinished( latch, loadError, initErrors ) );
                    break;
                default:
                    latch.countDown();
                    break;
            }
        }
        try
        {
            latch.await();
        }
        catch ( InterruptedException ignored )
        {
        }

        onSyncFinished( initErrors, venue );
    }

    //endregion

    /**
     * Finish the sync process
     *
     * @param initialErrors Errors that occured during init
     * @param venue the venue to retry with
     */
    final void onSyncFinished( List< MIError > initialErrors, MPVenue venue )
    {
        // Teardown, or a lost initialized state, ends the sync here without notifying anyone.
        boolean tearing_down;
        synchronized ( this )
        {
            tearing_down = stateFlags.hasTerminatingFlag();
        }

        if ( tearing_down || !isInitialized() )
        {
            return;
        }

        // Any recorded load error sends the sync into retryFailedLoads instead of continuing. That
        // method ends by calling back here, so failed loads with a known code are retried until
        // they all succeed or the instance starts tearing down.
        if ( !initialErrors.isEmpty() )
        {
            retryFailedLoads( venue );
            return;
        }

        // The pending sync listener is taken and cleared when the task is posted, so it fires once.
        if ( pendingSyncListener != null )
        {
            final OnSyncDataReadyListener pending = pendingSyncListener;
            pendingSyncListener = null;
            MainThread.postMainQueue( () -> pending.onSyncReady( null ) );
        }

        // The location service is prepared first, and its callback completes the sync through
        // updateLocationList. The collections are pushed to the location service separately below.
        prepareLocationService( error -> {

            // The errors are copied so that location and display rule failures do not end up in
            // the list used to retry loads.
            List< MIError > errors = new ArrayList<>( initialErrors );

            if ( error != null )
            {
                errors.add( error );
            }

            // A new display rule store is built on every sync. Location rules set through
            // addDisplayRuleForLocation before this point are not carried over.
            displayRules = new DisplayRuleStore();

            MPSolution solution = QuadaRix.getSolution();
            if ( solution != null )
            {
                displayRules.load( solution.getConfig().getMainDisplayRule(), e -> {
                    if ( e != null )
                    {
                        errors.add( e );
                    }
                    updateLocationList( errors );

                } );
            }
            else
            {
                // A missing solution is recorded as an error, but the state still moves to
                // STATE_READY with that error attached.
                errors.add( new MIError( 1035 ) );
                updateLocationList( errors );
            }

        } );

        MPVenueCollection venueCollection = getVenueCollection();
        MPBuildingCollection buildings = getBuildingCollection();
        MPCategoryCollection categories;
        synchronized ( this )
        {
            tearing_down = stateFlags.hasTerminatingFlag();
        }

        categories = !tearing_down && categoryLoader != null
                ? (MPCategoryCollection)categoryLoader.getCachedObject()
                : null;

        // If any collection is missing or the location service is gone, the location groups are
        // not rebuilt for this sync.
        if ( venueCollection == null || buildings == null || categories == null || locationService == null )
        {
            return;
        }

        // Update the locationService with acquired content
        updateLocationService( venueCollection.getVenueList(), buildings.buildings, categories.getCategoryList() );
    }

    private void stopLoaders()
    {
        if ( locationService != null)
        {
            locationService.clearCaches();
        }

        if ( solutionLoader != null )
        {
            solutionLoader.clearMemoryCache();
        }

        if ( appConfigLoader != null )
        {
            appConfigLoader.clearMemoryCache();
        }

        if ( venueLoader != null )
        {
            venueLoader.clearMemoryCache();
        }

        if ( buildingLoader != null )
        {
            buildingLoader.clearMemoryCache();
        }

        if ( categoryLoader != null )
        {
            categoryLoader.clearMemoryCache();
        }

        if ( graphLoader != null )
        {
            graphLoader.clearMemoryCache();
        }

        if ( directionsLoader != null )
        {
            directionsLoader.clearMemoryCache();
        }

        if ( userRoleLoader != null )
        {
            userRoleLoader.clearMemoryCache();
        }
    }

    /**
     * A way to terminate the QuadaRix state and reset it to not running
     */
    private void onApplicationTerminate()
    {
        MPDebugLog.LogI( TAG, "EXTERNAL EVENT - iOnApplicationTerminate - ( BEGIN )" );

        // The state is set directly, not through changeState, so no state or ready listeners hear
        // about this change.
        state = STATE_NOT_INITIALIZED;
        updatePositionListeners( false );
        clearLists();

        synchronized ( this )
        {
            // With the terminating flag set, the getters that check the state flags return null
            // while the rest of the teardown runs.
            stateFlags.addFlags( QuadaRix.FLAG_TERMINATING_INSTANCE );
        }

        if ( solutionLoader != null )
        {
            solutionLoader.reset();
            solutionLoader = null;
        }

        if ( appConfigLoader != null )
        {
            appConfigLoader.reset();
            appConfigLoader = null;
        }

        if ( venueLoader != null )
        {
            venueLoader.reset();
            venueLoader = null;
        }

        if ( buildingLoader != null )
        {
            buildingLoader.reset();
            buildingLoader = null;
        }

        if ( categoryLoader != null )
        {
            categoryLoader.reset();
            categoryLoader = null;
        }

        if ( graphLoader != null )
        {
            graphLoader.reset();
            graphLoader = null;
        }

        if ( directionsLoader != null )
        {
            directionsLoader.reset();
            directionsLoader = null;
        }

        if ( locationService != null )
        {
            locationService.terminate();
            locationService = null;
        }

        if ( dataSetLoader != null )
        {
            dataSetLoader.reset();
            dataSetLoader = null;
        }

        setPositionProvider( null );

        if ( mapControls != null )
        {
            for ( MapControl mapControl : mapControls )
            {
                if ( mapControl != null )
                {
                    if ( !mapControl.isDataReady() )
                    {
                        mapControl.onDestroy();
                    }
                }
            }
        }

        // Network calls are cancelled and pooled connections evicted on the IO thread, and this
        // thread waits for it. No request finishes against a half-torn-down instance.
        CountDownLatch countDown = new CountDownLatch( 1 );
        MainThread.postIo( () -> {
            NetworkManager.getClient().dispatcher().cancelAll();
            NetworkManager.getClient().connectionPool().evictAll();
            countDown.countDown();
        } );
        try
        {
            countDown.await();
        }
        catch ( InterruptedException e )
        {
            e.printStackTrace();
        }

        if ( imageProvider != null )
        {
            imageProvider.terminate();
        }

        if ( isInitialized() )
        {
            QuadaRix inst = getInstance();

            getImageProvider().clearCache();

            // Remove all references held to callbacks, layers, events etc.
            inst.stopLoaders();
            // Errors are cleared so a later load does not retry loads from this instance.
            initErrors.clear();
            // Last
            inst.changeState( STATE_GATEWAY_END, null, true );
        }

        locationsObserver = null;

        LanguageManager.getInstance().reset();

        if ( contextRef != null && contextRef.get() != null )
        {
            contextRef.get().unregisterComponentCallbacks( componentCallbacks );
        }

        MapControl mapControl = QuadaRix.getInstance().getMapControl();
        if ( mapControl != null )
        {
            MainThread.postMainLooper( () -> mapControl.onDestroy() );
        }

        displayRules = null;
        // Clearing the singleton means the next getInstance() builds a fresh instance with state
        // STATE_NOT_INITIALIZED.
        QuadaRix.instance = null;
        BitmapCache.release();

        synchronized ( ModelCache.class )
        {
        }

        MPDebugLog.LogI( TAG, "EXTERNAL EVENT - iOnApplicationTerminate - ( END )" );

        // The thread manager is shut down last, after the MapControl teardown has been posted.
        MainThread.getInstance().shutdown();
    }

    /**
     * Resolves the data key for the current API key and language.
     *
     * @return String The data key for current user settings
     */
    @NonNull
    static String resolveCurrentDataKey()
    {
        // The system language, when set, takes precedence over the current language. For example,
        // key "demo" with language "en" gives "demo_en".
        String langauge = LanguageManager.getInstance().getLanguage();
        if ( LanguageManager.getInstance().getSystemLanguage() != null )
        {
            langauge = LanguageManager.getInstance().getSystemLanguage();
        }

        // Missing key or language throws only in developer mode. Otherwise the key is built from
        // whatever values are present.
        if ( MPDebugLog.isDeveloperMode() )
        {
            boolean hasNoAPIKey = TextUtils.isEmpty( getAPIKey() );
            boolean hasNoLang = TextUtils.isEmpty( langauge );

            if ( hasNoAPIKey && hasNoLang )
            {
                throw new IllegalStateException( "iResolveCurrentDataKey(): API Key and language haven't been set yet!" );
            }
            else if ( hasNoAPIKey )
            {
                throw new IllegalStateException( MPDebugLog.sGeneralTag + "iResolveCurrentDataKey(): The API Key hasn't been set yet!" );
            }
            else if ( hasNoLang )
            {
                throw new IllegalStateException( MPDebugLog.sGeneralTag + "iResolveCurrentDataKey(): The language hasn't been set yet!" );
            }
        }
        return getAPIKey() + "_" + langauge;
    }

    private static final String TAG = "QuadaRix";

    /**
     * The order of these values matters: hasStarted() tests state > 0 and
     * continueLocationSourceUpdate tests state >= STATE_GATEWAY_END. A new state must be numbered
     * to keep those comparisons true.
     */
    private static final int STATE_INITIALIZATION_ERROR     = -1;
    private static final int STATE_NOT_INITIALIZED          = 0;
    private static final int STATE_INITIALIZATION_STARTED   = 1;
    private static final int STATE_GATEWAY_STARTED          = 2;
    private static final int STATE_SYNC_PENDING             = 3;
    private static final int STATE_GATEWAY_END              = 4;
    private static final int STATE_USER_ROLES_APPLIED       = 5;
    private static final int STATE_DATA_SYNCHRONIZING       = 6;
    private static final int STATE_READY                    = 7;

    /**
     * These are separate bits and are combined with | in a single FlagHolder, so every new flag
     * needs an unused bit.
     */
    private static final int FLAG_LOCATION_SERVICE_LIVE     = 0x0001;
    private static final int FLAG_LOCATION_SERVICE_SNAPSHOT = 0x0002;
    private static final int FLAG_MAPCONTROL_READY          = 0x0040;
    private static final int FLAG_DISABLE_POSITION_PROVIDER = 0x0080;
    static final int FLAG_TERMINATING_INSTANCE      = 0x0200;
}
