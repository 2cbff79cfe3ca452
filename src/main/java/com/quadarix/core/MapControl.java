/*
 * Runs a venue, building and floor map on a supplied map provider. The private constructor builds
 * the shared MapState, the padding holder, the event dispatcher and three controllers, wiring them
 * through one ControlBridge and three anonymous callback objects. It then registers with the
 * QuadaRix singleton, applies the config and runs init(). Callers go through create(), which
 * defers construction to the main looper and until QuadaRix is ready. init() checks the render
 * state, then either joins a sync already under way or starts one, and reports failures through
 * the ready listener. Most public members forward to the controllers or MapState, and onDestroy()
 * tears them down in a fixed order.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;
import com.quadarix.core.errors.QuadaRixException;
import com.quadarix.core.models.IInfoWindowAdapter;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPIMarker;
import com.quadarix.core.models.MPMapStyle;
import com.quadarix.core.models.MPOnInfoWindowClickListener;
import com.quadarix.core.models.MPOnMarkerClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The <code>MapControl</code> class represents the main interface
 * enabling the use of the QuadaRix SDK on a map.
 * <p>
 * Follow the general process for setting up the QuadaRix SDK:
 * <p>
 * First, initialize the main QuadaRix object (QuadaRix.initialize()).
 * Once QuadaRix is ready, you can proceed with setting up the MapControl
 * by utilizing the MapControl.create() function. When the MapControl is ready,
 * you will be called on the provided <code>OnMapControlReadyListener</code>.
 * <p>
 * The lifecycle events of the hosting activity/fragment should be forwarded to the
 * corresponding methods of this class.
 *
 * @see OnMapControlReadyListener
 */
public final class MapControl {

    /**
     * Created during field initialization, before the constructor assigns mapState,
     * selectionController or paddingHolder. ControlBridge reads those fields on every call, so it
     * sees null before they are set and the real objects afterwards.
     */
    private final ControlBridge             controlBridge       = new ControlBridge( this );
    /**
     * Package-private so ControlBridge can read it directly. onDestroy() marks it dirty, and after
     * that init() refuses to start a new sync.
     */
    MapState                                mapState;
    CameraSelectionHandler                  selectionController;
    private MapRenderCoordinator            cameraController;
    private QuadaRix                     registry;
    private MapControlListeners             eventDispatcher;

    /**
     * Keeps the last padding passed to setMapPadding() and the show-info-window-on-click flag. The
     * padding getters read from here, not from the map provider.
     */
    MapViewState                            paddingHolder;
    /**
     * Starts as a reference to null, so getAppContext() returns null instead of failing before the
     * constructor stores the real context. Because the reference is weak, it does not keep the
     * Context alive.
     */
    private WeakReference<Context>          contextRef          = new WeakReference<>(null);

    private UserPositionController          mapLoader;

    /**
     * Built on the first enableLiveData() call and null until then, which is why disableLiveData()
     * checks it.
     */
    private LiveBadgeController          liveDataHandler;

    static {
        // Runs once when the class is initialized, so it happens before any MapControl is
        // constructed.
        NativeLibLoader.load();
    }

    private MapControl(MPIMapConfig config, final OnMapControlReadyListener mapControlReadyListener ) {

        // Check sdk state/logging necessary info
        if ( QuadaRix.hasInitializationFailed() ) {
            // Error code 10: the listener gets a null control. This returns before any field is
            // assigned, so the object is left unregistered and unusable.
            final MIError error = new MIError(10, "QuadaRix has failed initialization due to network issues");
            mapControlReadyListener.onMapControlReady(null, error);
            return;
        }

        // A false result also ends construction with nothing set up, but here the ready listener
        // is not called.
        if ( !Preconditions.checkSdkReadyOrThrow(MPDebugLog.sGeneralTag + "MapControl ERROR: Must be called AFTER calling QuadaRix.initialize()") ) {
            return;
        }

        final Context ctx = config.getContext();
        setContextRef(new WeakReference<>(ctx));

        // Instance initializers such as selectionDelegate, viewDelegate and controllerDelegate run
        // before this constructor body, even though they are declared further down. They are
        // therefore non-null when passed to the dispatcher and controllers below.
        mapState = new MapState(this);
        paddingHolder = new MapViewState();

        //  Prepare event dispatcher
        eventDispatcher = new MapControlListeners(controlBridge, viewDelegate, selectionDelegate);

        // Initiate/prepare controllers and providers
        selectionController = new CameraSelectionHandler(controlBridge, viewDelegate, controllerDelegate);

        // The controllers must exist before applyConfig(). It reaches selectionController through
        // hideFloorSelector() and setFloorSelector(), and cameraController through
        // setClusterIconAdapter() and initMapProvider().
        cameraController = new MapRenderCoordinator(controlBridge, controllerDelegate, selectionDelegate);

        // The user-position controller receives the config directly, separately from applyConfig()
        // below.
        mapLoader = new UserPositionController(controlBridge, config);

        // Register the readyListener
        eventDispatcher.setMapControlReadyListener(mapControlReadyListener);

        registry = QuadaRix.getInstance();

        // Register in the QuadaRix object
        if (!registry.addMapControl(this)) {
            // addMapControl() returning false means this instance is already registered; the
            // exception leaves applyConfig() and init() unrun.
            throw new QuadaRixException(("ERROR: This MapControl instance has already been registered"));
        }

        // Load and apply the submitted configuration
        applyConfig(config);

        // Runs last because it reads the ready listener registered above and the render state of
        // cameraController, and it may start the data sync.
        init();
    }

    /**
     * Construction always happens on the main looper. When QuadaRix is not ready, it waits. If
     * the ready callback carries an error, no MapControl is built and readyListener is not called.
     */
    public static void create( final MPIMapConfig config, final OnMapControlReadyListener readyListener ) {
        // create() itself never returns the control, so the caller can only obtain it through
        // readyListener.
        if ( QuadaRix.isReady() ) {
            MainThread.postMainLooper( () -> new MapControl( config, readyListener ) );
        } else {
            QuadaRix.addOnQuadaRixReadyListener( (quadaRixReady) -> MainThread.postMainLooper( () -> {
                if ( quadaRixReady == null ) {
                    new MapControl( config, readyListener );
                }
            } ) );
        }
    }

    private void init() {
        // Check sdk is initialized
        if ( !Preconditions.checkSdkReadyOrRun( () -> {
            if (MPDebugLog.isDeveloperMode()) {
                MPDebugLog.LogE( "MapControl", "MapControl.init() was called before calling QuadaRix.initialize() or after QuadaRix.onApplicationTerminate() was called");
                throw new QuadaRixException( MPDebugLog.sGeneralTag + "MapControl ERROR: Must be called AFTER calling QuadaRix.initialize()" );
            }
        } ) ) {

            if ( eventDispatcher.getMapControlReadyListener() != null ) {
                eventDispatcher.getMapControlReadyListener().onMapControlReady(this, new MIError(MIErrorEnum.SDK_NOT_INITIALIZED, "MapControl.init() was called before calling QuadaRix.initialize() or after QuadaRix.onApplicationTerminate() was called"));
                // Clearing the listener right after the call means each error path reports to the
                // caller at most once.
                eventDispatcher.setMapControlReadyListener((OnMapControlReadyListener) null);
            }

            return;
        }

        // Checked only after the SDK check, so a not-ready SDK is reported before any thread
        // check.
        Preconditions.checkMainThread();

        // Valid start states for map-control
        int state = cameraController.getState();
        // Only states 0, 1 and 3 are valid starting states. Example: state 2 (synchronizing) or
        // state 4 (map) falls to the default branch and is rejected with error 20.
        switch (state) {
            case 0:     // STATE_NOT_INITIALIZED
            case 1:     // STATE_DATA_NOT_SYNCHRONIZED
            case 3:     // STATE_DATA_SYNC_FAILED
                break;

            default:
                // With error on invalid start-state
                String stateName = "";
                // The name is filled only in developer mode. Otherwise the logged message ends
                // with an empty name, and a state outside 0 to 7 also leaves it empty.
                if(MPDebugLog.isDeveloperMode()) {
                    switch (state) {
                        case 0:
                            stateName = "STATE_NOT_INITIALIZED";
                            break;
                        case 1:
                            stateName = "STATE_DATA_NOT_SYNCHRONIZED";
                            break;
                        case 2:
                            stateName = "STATE_DATA_SYNCHRONIZING";
                            break;
                        case 3:
                            stateName = "STATE_DATA_SYNC_FAILED";
                            break;
                        case 4:
                            stateName = "STATE_MAP";
                            break;
                        case 5:
                            stateName = "STATE_NAVIGATION";
                            break;
                        case 6:
                            stateName = "STATE_SEARCH";
                            break;
                        case 7:
                            stateName = "STATE_RENDER_ROUTE";
                            break;
                    }
                }
                MPDebugLog.LogE("MapControl", new StringBuilder(" MapControl.init() was called while in an invalid state: ").append(stateName).toString());
                if( eventDispatcher.getMapControlReadyListener() != null ) {
                    eventDispatcher.getMapControlReadyListener().onMapControlReady( this, new MIError( 20, "MapControl.init() was called while in an invalid state" ) );
                    eventDispatcher.setMapControlReadyListener((OnMapControlReadyListener) null);
                }
                return;
        }

        
        
        QuadaRix quadaRix = QuadaRix.getInstance();
        
        // Listen to MPMapEvents
        quadaRix.addStatusListener( cameraController.mapEventListener );

        // Read once here so the branch below works from one snapshot. "Synchronizing" also counts
        // an SDK that is still initializing.
        boolean synchronizeHasBeenCalled = QuadaRix.hasSynchronizeContentBeenCalled();
        boolean synchronizing = QuadaRix.isSynchronizing() || QuadaRix.isInitializing();

        // Check if data needs to be initially updated
        if ( synchronizing || synchronizeHasBeenCalled ) {

            // since data is already loading or has been loaded, request update directly.
            if ( synchronizing ) {
                // Joining a sync already in progress: state 2 is set and the dispatcher's sync
                // listener is registered with QuadaRix, instead of calling synchronize() again.
                cameraController.setState( 2 );    // STATE_DATA_SYNCHRONIZING
                quadaRix.addSyncListener( eventDispatcher.getSyncDataReadyListener() );
            }
            // Runs in both sub-cases. When content was already synchronized and nothing is in
            // progress, the state is left as it was and no sync listener is added.
            cameraController.onInitialized( null );

        } else {
            // check if we can synchronize the data or not
            if ( quadaRix.isTerminating() || getAppContext() == null || mapState.isDirty() ) {
                // Notify if synchronization cannot continue
                controllerDelegate.onError( new MIError( 20 ) );
                // Reached only when no sync has run and none is running. A terminating SDK, a
                // cleared or collected context, or a MapState marked dirty by onDestroy() reports
                // error 20 through controllerDelegate.onError() and leaves the state unchanged.
                // Otherwise state 2 is set before synchronize() is called with the dispatcher's
                // sync listener.
                return;
            }

            // Enter synchronization initializing state
            cameraController.setState( 2 );    // STATE_DATA_SYNCHRONIZING

            // Attempt content syncing
            quadaRix.synchronize( true, eventDispatcher.getSyncDataReadyListener() );
        }

    }

    public void addOnCameraEventListener( final MPCameraEventListener cameraEventListener ) {
        // The cast requires getCameraEventListeners() to return an ArrayList. contains() skips a
        // listener already present by equals(), unlike controllerDelegate.addCameraListener(),
        // which adds duplicates.
        ArrayList<MPCameraEventListener> listeners = (ArrayList<MPCameraEventListener>) eventDispatcher.getCameraEventListeners();
        if (!listeners.contains(cameraEventListener))
            listeners.add(cameraEventListener);
    }

    public void addOnFloorUpdateListener(final OnFloorUpdateListener listener ) {
        eventDispatcher.addFloorUpdateListener(listener);
    }

    /**
     * Null after onDestroy() clears the reference, once the Context is garbage-collected, or when
     * construction returned before storing it.
     */
    final Context getAppContext() {
        return contextRef.get();
    }

    public void clearFilter() {
        cameraController.onMapReady();
    }

    final MPIMapProvider getMapProvider() {
        return mapState.getCameraState().getMapProvider();
    }

    public void deSelectLocation() {
        selectionController.clearSelection();
    }

    public void disableLiveData( String domain ) {
        if(liveDataHandler != null) {
            liveDataHandler.unsubscribeDomain(domain);
        }
    }

    final UserPositionController getMapLoader() {
        return mapLoader;
    }

    public void enableLiveData( String domain ) {
        enableLiveData(domain, null);
    }

    final MapRenderCoordinator getCameraController() {
        return cameraController;
    }

    final CameraSelectionHandler getSelectionController() {
        return selectionController;
    }

    public MPBuilding getCurrentBuilding() {
        return mapState.getBuilding();
    }

    /**
     * Reads the building and floor index from the VenueBuildingSelector, while
     * getCurrentFloorIndex() reads MapState. goTo() updates both, but selectFloor() alone only
     * informs the selection controller. Returns null when no building is set or the building has
     * no floor at the selected index.
     */
    public MPFloor getCurrentBuildingFloor() {
        VenueBuildingSelector floorMan = selectionController.getVenueBuildingSelector();
        MPBuilding building = floorMan.building;
        int selectedFloorIndex = floorMan.selectedFloorIndex;

        MPFloor floorResult = null;
        if (building != null && building.hasFloorIndex(selectedFloorIndex)) {
            floorResult = floorMan.building.getFloorByIndex(selectedFloorIndex);
        }

        return floorResult;
    }

    public int getCurrentFloorIndex() {
        return mapState.getFloorIndex();
    }

    public double getCurrentQuadaRixZoom() {
        return mapState.getCameraState().getZoom();
    }

    public MPVenue getCurrentVenue() {
        return mapState.getVenue();
    }

    public MPFloorSelectorInterface getFloorSelector() {
        return selectionController.getVenueBuildingSelector().getFloorSelector();
    }

    public MPLocation getLocation( final MPIMarker marker ) {
        // Returns null for a null marker or for a marker id unknown to QuadaRix. For a known id,
        // the id is looked up a second time to produce the result.
        if ( marker == null || QuadaRix.getLocationById(marker.getId()) == null ) {
            return null;
        }

        return QuadaRix.getLocationById(marker.getId());
    }

    public MPMapStyle getMapStyle() {
        MPMapStyle st = null;
        // The style lives on the TileOverlayController created in initMapProvider(), so this
        // returns null only if that overlay was never created.
        TileOverlayController vw = mapState.getVenueObserver();
        if ( vw != null ) {
            st = vw.getMapStyle();
        }
        return st;
    }

    /**
     * The padding getters return what setMapPadding() last stored, not values read back from the
     * map provider.
     */
    public int getMapViewPaddingBottom() {
        return paddingHolder.getPadding().getBottom();
    }

    public int getMapViewPaddingEnd() {
        return paddingHolder.getPadding().getEnd();
    }

    public int getMapViewPaddingStart() {
        return paddingHolder.getPadding().getStart();
    }

    public int getMapViewPaddingTop() {
        return paddingHolder.getPadding().getTop();
    }

    public void goTo( final MPEntity entity ) {
        if ( entity == null ) {
            return;
        }

        if ( entity.isPoint() ) {
            // Points are centred with animation. The zoom argument is 20 when the current zoom is
            // below 20 and 0.0 otherwise: at zoom 17 it passes 20, at zoom 21 it passes 0.0. The
            // current camera position is read from the same provider through controlBridge.
            CameraMover.moveCameraToPoint(
                mapState.getCameraState().getMapProvider(),
                controlBridge.getMapState().getCameraState().getMapProvider().getCameraOperator().getCameraPosition(),
                entity.getPosition(),
                true,
                mapState.getCameraState().getZoom() < 20.0F ? 20.0F : 0.0F,
                0,
                null
            );
        } else {
            // Non-point entities are fitted to their bounds with animation instead; the floor
            // check below still uses getPosition() for them.
            CameraMover.fitCameraToBounds( mapState.getCameraState().getMapProvider(), entity.getBounds(), true );
        }

        // Check floor index
        int fIndex = entity.getPosition().getFloorIndex();
        // The floor switch follows the camera move and happens only when the floor differs. It
        // updates MapState, the selection controller and, if one is attached, the floor selector
        // by z-index, so all three agree.
        if ( fIndex != getCurrentFloorIndex() ) {
            mapState.setFloorIndex( fIndex );
            selectFloor( fIndex );

            if ( getFloorSelector() != null ) {
                getFloorSelector().setSelectedFloorByZIndex( fIndex );
            }
        }
    }

    public void hideFloorSelector( final boolean shouldHide ) {
        VenueBuildingSelector floorState = selectionController.getVenueBuildingSelector();
        // Hiding is stored as the selector's disabled flag, which isFloorSelectorHidden() reads
        // back.
        floorState.setDisabled(shouldHide);
    }

    final boolean isDataReady() {
        // Any state above 0 counts. So state 1 (data not synchronized) already reports true, while
        // state 0, as set by onDestroy(), reports false.
        return cameraController.getState() > 0;
    }

    public boolean isFloorSelectorHidden() {
        return selectionController.getVenueBuildingSelector().isDisabled();
    }

    public boolean isUserPositionShown() {
        return mapState.isFloorSelectionLocked();
    }

    final void checkState() {
        MapRenderCoordinator rs = cameraController;
        if ( rs == null ) {
            return;
        }
        // Locations are reset only from state 4 upward. States 0 to 3 are the pre-map states named
        // in init(), and a control without a render coordinator is skipped.
        switch ( rs.getState() ) {
            case 0:     // STATE_NOT_INITIALIZED
            case 1:     // STATE_DATA_NOT_SYNCHRONIZED
            case 2:     // STATE_DATA_SYNCHRONIZING
            case 3:     // STATE_DATA_SYNC_FAILED
                return;
        }
        cameraController.resetLocations();
    }

    /*==============================================================================================
        Lifecycle events
     =============================================================================================*/

    public void onDestroy() {
        // close log
        LogManager.getInstance().closeCurrentLog();

        // Undoes the status listener added in init(). The render coordinator must still exist at
        // this point, because it is destroyed further down.
        QuadaRix.getInstance().removeStatusListener( cameraController.mapEventListener );

        // Mark the state as dirty
        mapState.markDirty();

        // Clear the map-controls event listeners
        eventDispatcher.clearListeners();

        // Cancel pending rendering
        cameraController.renderStopped = true;
        cameraController.renderScheduled = false;

        // Reset the map provider
        MPIMapProvider mapProviderOp = mapState.getCameraState().getMapProvider();
        if (mapProviderOp != null) {
            // The main-thread check applies only when a provider is attached; without one, the
            // style reset is skipped entirely.
            Preconditions.checkMainThread();
            mapState.getCameraState().getMapProvider().setMapStyle( null );
        }

        // Clear data and render controllers
        cameraController.onDestroy();
        mapLoader.release();

        TileOverlayController vw = mapState.getVenueObserver();

        if (vw != null) {
            vw.clear();
        }
        if ( selectionController.getVenueBuildingSelector() != null ) {
            selectionController.getVenueBuildingSelector().detach();
            mapState.setBuilding( null );
        }

        // Release map provider
        if(mapState.getCameraState().getMapProvider() != null) {
            mapState.getCameraState().getMapProvider().setInfoWindowAdapter(null);
            mapState.getCameraState().getMapProvider().clear();
            // Unlike the style reset above, this step clears the adapter and the map contents and
            // then drops the provider from MapState, so getMapProvider() returns null afterwards.
            mapState.getCameraState().setMapProvider((MPIMapProvider) null);
        }

        // With state 0, a later init() would pass its start-state check. MapState stays dirty,
        // however, so a fresh sync would be refused with error 20.
        cameraController.setState( 0 );    // STATE_NOT_INITIALIZED

        // Unregisters this instance from QuadaRix.
        QuadaRix.getInstance().removeMapControl( this );

        // Clear the context-ref
        contextRef.clear();
    }

    public void onLowMemory() {
        MPDebugLog.LogW("MapControl", "EXTERNAL EVENT - onLowMemory");
        registry.getComponentCallbacks();
    }

    public void onPause() {
        MPDebugLog.LogI("MapControl", "EXTERNAL EVENT - onPause");
        LogManager.getInstance().addEvent(LogEntry.create(LogDomain.APP_LIFE_TIME, Event.ENTERED_BACKGROUND));
    }

    public void onRestoreInstanceState(final Bundle savedInstanceState ) {
        MPDebugLog.LogI("MapControl", "EXTERNAL EVENT - onRestoreInstanceState");
    }

    public void onResume() {
        MPDebugLog.LogI("MapControl", "EXTERNAL EVENT - onResume");
    }

    public void onSaveInstanceState(final Bundle outState ) {
        MPDebugLog.LogI("MapControl", "EXTERNAL EVENT - onSaveInstanceState");
    }

    public void onStart() {
        cameraController.notifyRenderDone();
        MPDebugLog.LogI("MapControl", "EXTERNAL EVENT - onStart");
        LogManager.getInstance().addEvent(LogEntry.create(LogDomain.APP_LIFE_TIME, Event.ENTERED_FOREGROUND));
    }

    public void onStop() {
        // Only pauses rendering. onStart() calls notifyRenderDone() on the coordinator and does
        // not reset this flag itself.
        cameraController.renderPaused = true;
        MPDebugLog.LogI("MapControl", "EXTERNAL EVENT - onStop");
    }

    public void removeOnCameraEventListener( final MPCameraEventListener cameraEventListener ) {
        ((ArrayList<MPCameraEventListener>) eventDispatcher.getCameraEventListeners()).remove(cameraEventListener);
    }

    public void removeOnFloorUpdateListener(final OnFloorUpdateListener listener ) {
        eventDispatcher.removeFloorUpdateListener(listener);
    }

    public void selectBuilding( MPBuilding selectedBuilding, boolean animate ) {
        // The building is stored before the optional animation. goTo() may then also switch floors
        // to the floor index of the building's position.
        mapState.setBuilding( selectedBuilding );

        if (animate) {
            goTo( selectedBuilding );
        }
    }

    public void selectFloor( int fIndex ) {
        // Only the selection controller is told; unlike goTo(), MapState's floor index is not
        // updated here.
        selectionController.onFloorChanged( fIndex );
    }

    public void selectLocation( MPLocation location, MPSelectionBehavior sBehavior ) {
        selectionController.selectLocation( location, sBehavior );
    }

    public void selectVenue( MPVenue selectedVenue, boolean animate ) {
        mapState.setVenue( selectedVenue );

        if (animate) {
            goTo( selectedVenue );
        }
    }

    public void setClusterIconAdapter( MPClusterIconAdapter adapter ) {
        // Assigned directly to the coordinator's field; no re-render is triggered here.
        cameraController.clusterAdapter = adapter;
    }

    public void setFilter( final MPFilter filterResults, final MPFilterBehavior fBehavior, final MPSuccessListener onFilterAppliedListener ) {
        // Every MPFilterBehavior option is unpacked, including allowFloorChange, which the
        // list-based setFilter() below does not pass. A null behavior fails here.
        cameraController.setFilter( filterResults, fBehavior.getMoveCamera(), fBehavior.getShowInfoWindow(), fBehavior.getAnimationDuration(), fBehavior.getAllowFloorChange(), onFilterAppliedListener, fBehavior.getZoomToFit() );
    }

    /**
     * Set the floor selector to appear onscreen and listen for changes on the floor selected.
     *
     * @param selector
     *              Implementation of the MPFloorSelectorInterface.
     */
    public void setFloorSelector( MPFloorSelectorInterface selector ) {
        VenueBuildingSelector fm = selectionController.getVenueBuildingSelector();
        // Order: attach the selector, then give it the dispatcher's floor listener, then have the
        // coordinator re-render buildings.
        fm.attach( selector, null );
        fm.setFloorListener( eventDispatcher.getFloorListener() );

        cameraController.renderBuildings();
    }

    public void setInfoWindowAdapter( IInfoWindowAdapter infoWindowAdapter ) {
        // Must run on the main thread. If no provider has been applied yet, the adapter is
        // dropped. applyConfig() posts applyMapProvider() through initMapProvider() before it
        // posts this call.
        Preconditions.checkMainThread();
        if(mapState.getCameraState().getMapProvider() != null) {
            mapState.getCameraState().getMapProvider().setInfoWindowAdapter(infoWindowAdapter);
        }
    }

    /**
     * Set the map view padding.
     *
     * @param left      Left inset
     * @param top       Top inset
     * @param right     Right inset
     * @param bottom    Bottom inset
     */
    public void setMapPadding(final int left, final int top, final int right, final int bottom ) {
        // The provider is dereferenced without a check, so this may only be called once
        // applyMapProvider() has stored it. The padding is also copied into paddingHolder for the
        // getters, and the watermark is updated.
        mapState.getCameraState().getMapProvider().setPadding( left, top, right, bottom );
        paddingHolder.setPadding( new MapPadding( left, top, right, bottom ) );
        cameraController.updateWatermark();
    }

    public void setMapStyle( MPMapStyle style ) {
        // A no-op before the SDK is initialized or when no TileOverlayController exists.
        if ( !Preconditions.checkSdkInitialized() ) {
            return;
        }
        TileOverlayController vw = mapState.getVenueObserver();
        if ( vw != null ) {
            vw.setMapStyle( style );
        }
    }

    public void setOnCurrentBuildingChangedListener( final OnBuildingFoundAtCameraTargetListener listener ) {
        eventDispatcher.setBuildingFoundListener( listener );
    }

    public void setOnCurrentVenueChangedListener( final OnVenueFoundAtCameraTargetListener listener ) {
        eventDispatcher.setVenueFoundListener( listener );
    }

    public void setOnLocationClusterClickListener( OnLocationClusterClickListener onLocationClusterClickListener ) {
        eventDispatcher.setClusterClickListener(onLocationClusterClickListener);
    }

    public void setOnLocationSelectedListener( final OnLocationSelectedListener listener ) {
        eventDispatcher.setLocationSelectedListener(listener);
    }

    public void setOnMapClickListener( MPOnMapClickListener listener ) {
        eventDispatcher.setMapClickListener( listener );
    }

    public void setOnMarkerClickListener( MPOnMarkerClickListener listener ) {
        eventDispatcher.setMarkerClickListener( listener );
    }

    public void setOnMarkerInfoWindowClickListener( final MPOnInfoWindowClickListener listener ) {
        eventDispatcher.setInfoWindowClickListener( listener );
    }

    public void setOnMarkerInfoWindowCloseListener( final MPOnInfoWindowClickListener listener ) {
        eventDispatcher.setInfoWindowCloseListener( listener );
    }

    /**
     * Callback that gets called right before new marker updates are added on the map.
     * As a developer you have the chance here to modify the lists of entities just before they are added to the map.
     *
     * @param listener Listener
     */
    public void setOnWillUpdateLocationsOnMap(final OnWillUpdateLocationsOnMap listener) {
        // The listener goes to the instance returned by PendingLocationUpdates.getInstance(), so
        // it is not tied to this MapControl, and controllerDelegate can replace it.
        PendingLocationUpdates.getInstance().setUpdateListener(listener);
    }

    public void showInfoWindowOnClickedLocation( boolean enable ) {
        // Stored in paddingHolder, not on the map provider.
        paddingHolder.setShowInfoWindowOnClick(enable);
    }

    public void showUserPosition( boolean show ) {
        // Stored as MapState's selection lock, while isUserPositionShown() reads
        // MapState.isFloorSelectionLocked().
        mapState.setSelectionLocked(show);
    }

    private void initMapProvider(final MPIMapProvider mapProvider, final View mapView ) {
        // The overlay is created and stored immediately, so applyConfig() can set tile fade-in and
        // map style on it before the provider itself is applied.
        TileOverlayController fadeInTileOverlay = new TileOverlayController( QuadaRix.getAPIKey(), mapProvider );
        mapState.setVenueObserver( fadeInTileOverlay );

        // The provider and view are applied only when neither is set yet, and the work is deferred
        // to the main looper. Calling this again after they are set replaces only the overlay.
        if( mapState.getCameraState().getMapProvider() == null && cameraController.getContainer() == null ) {
            MainThread.postMainLooper( () -> applyMapProvider( mapProvider, mapView ) );
        }
    }

    public void enableLiveData( String domain, OnLiveLocationUpdateListener listener ) {

        // Init the live data handler if it has not already been created
        if( liveDataHandler == null ) {
            new WeakReference<>(contextRef.get());
            // Created once. The floor listener registered alongside it makes every floor update
            // call onCameraIdle() on the live handler, and disableLiveData() never removes that
            // listener.
            liveDataHandler = new LiveBadgeController(controlBridge, viewDelegate, controllerDelegate);
            eventDispatcher.addFloorUpdateListener( (newFloor, floorIndex) -> liveDataHandler.onCameraIdle() );
        }

        // A null domain only ensures the handler exists. Otherwise the enablement is logged with
        // the domain before subscribing.
        if(domain != null) {
            LogEntry tracking = LogEntry.create(LogDomain.LIVE_DATA, Event.LIVEDATEA_ENABLED_FOR_MAP).addParameter("domain_type", domain);
            LogManager.getInstance().addEvent(tracking);

            liveDataHandler.subscribeDomain(domain, listener);
        }
    }

    public void selectLocation( String id, MPSelectionBehavior sBehavior ) {
        // Lookups only run once QuadaRix is initialized. An unknown id passes null to the
        // selection controller.
        if ( QuadaRix.isInitialized() ) {
            selectionController.selectLocation( QuadaRix.getLocationById( id ), sBehavior );
        }
    }

    public boolean setFilter( List<MPLocation> locations, MPFilterBehavior behavior ) {
        // Passes null for the success listener and omits allowFloorChange. The boolean result
        // comes straight from the coordinator's applyFilter().
        return cameraController.applyFilter( locations, behavior.getMoveCamera(), behavior.getShowInfoWindow(), behavior.getAnimationDuration(), null, behavior.getZoomToFit() );
    }

    /**
     * The apply method is used to apply the specified configuration to the map control.
     *
     * @param config The configuration to apply.
     */
    private void applyConfig( final MPIMapConfig config ) {
        // The provider must be handled first, because it creates the TileOverlayController that
        // the fade-in step below looks up. Each optional setting is applied only when its config
        // value is non-null.
        initMapProvider( config.getMapProvider(), config.getMapView() );
        if(config.getShowFloorSelector() != null) {
            hideFloorSelector( !config.getShowFloorSelector() );
        }
        if(config.getTileFadeInEnabled() != null) {
            boolean tileFadeEnabled = config.getTileFadeInEnabled();
            TileOverlayController vw = mapState.getVenueObserver();
            if ( vw != null ) {
                vw.setFadeIn( tileFadeEnabled );
            }
        }
        if(config.getShowInfoWindowOnClickedLocation() != null) {
            showInfoWindowOnClickedLocation( config.getShowInfoWindowOnClickedLocation() );
        }
        if(config.getShowUserPosition() != null) {
            showUserPosition( config.getShowUserPosition() );
        }
        // Font settings go into static MPViewModel fields, so they apply to the whole class rather
        // than to this control alone. They are copied only when both typeface and halo are set,
        // and the colour may still be null.
        if(config.getFontTypeface() != null && config.getShowFontHalo() != null) {
            Typeface tf = config.getFontTypeface();
            String textColor = config.getFontColor();
            boolean showHalo = config.getShowFontHalo();

            MPViewModel.sTypeface = tf;
            MPViewModel.sLabelColor = textColor;
            MPViewModel.sShowHalo = showHalo;
        }
        // A size of 0 or less keeps the current static label size.
        if(config.getFontTextSize() > 0)
            MPViewModel.sLabelTextSize = config.getFontTextSize();

        if(config.getFloorSelector() != null) {
            setFloorSelector( config.getFloorSelector() );
        }

        if(config.getClusterIconAdapter() != null) {
            setClusterIconAdapter( config.getClusterIconAdapter() );
        }

        if(config.getInfoWindowAdapter() != null) {
            MainThread.postMainLooper( () -> setInfoWindowAdapter( config.getInfoWindowAdapter() ) );
        } else {
            // Without an adapter in the config, the default one is built around the map view,
            // which must therefore be a ViewGroup or the cast throws.
            IInfoWindowAdapter defaultAdapter = new MPDefaultInfoWindow( config.getContext(), (ViewGroup) config.getMapView() );
            MainThread.postMainLooper( () -> setInfoWindowAdapter( defaultAdapter ) );
        }
    }

    final MapViewState getPaddingHolder() {
        return paddingHolder;
    }

    final void setContextRef(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    final MapControlListeners getEventDispatcher() {
        return eventDispatcher;
    }

    private void applyMapProvider(final MPIMapProvider mapProvider, final View mapView ) {
        // Listeners are attached before the provider is stored in MapState, and the container is
        // set before updateWatermark() runs.
        eventDispatcher.attachListeners(mapProvider);

        // Save the provider
        mapState.getCameraState().setMapProvider(mapProvider);

        // Set the map-view
        cameraController.setContainer( mapView );

        // Initial watermark setup
        cameraController.updateWatermark();
    }

    /**
     * Shared with the dispatcher and the render coordinator; each call forwards to
     * selectionController or QuadaRix at the time it is made.
     */
    private final MapCallback selectionDelegate = new MapCallback() {
        @Override
        public void deselectLocation() {
            selectionController.clearSelection();
        }

        @Override
        public VenueBuildingSelector getFloorState() {
            return selectionController.getVenueBuildingSelector();
        }

        @Override
        public OnVenueFoundAtCameraTargetListener getVenueListener() {
            return selectionController.venueListener;
        }

        @Override
        public boolean isSelectableLocation(MPLocation location) {
            // Buildings and venues are not selectable
            if ( location != null && !location.notSelectable && location.getProperties() != null ) {
                String type = location.getProperties().locationType;
                if ( !type.equals("building") && !type.equals("venue") ) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void selectLocation(MPLocation location, MPSelectionBehavior selectionBehavior) {
            selectionController.selectLocation(location, selectionBehavior);
        }

        @Override
        public void selectLocationById(String id, MPSelectionBehavior selectionBehavior) {
            // Same guarded lookup as the public selectLocation(String). Before initialization, the
            // request is dropped without any callback.
            if ( QuadaRix.isInitialized() ) {
                selectionController.selectLocation(QuadaRix.getLocationById(id), selectionBehavior);
            }
        }
    };

    private final MarkerCallbackInterface viewDelegate = new MarkerCallbackInterface() {
        @Override
        public void reportError(MIError error) {
            // Errors reported here enter the same onInitialized() path that init() calls with
            // null.
            cameraController.onInitialized(error);
        }

        @Override
        public List<MPLocation> getLocations() {
            // Both list getters return the same coordinator list object, not a copy.
            return cameraController.locations;
        }

        @Override
        public ArrayList<MPLocation> getLocationsList() {
            return cameraController.locations;
        }

        @Override
        public MPCameraPosition getCameraPosition() {
            // Requires a map provider in MapState; before applyMapProvider() runs, this
            // dereferences null.
            return controlBridge.getMapState().getCameraState().getMapProvider().getCameraOperator().getCameraPosition();
        }

        @Override
        public View getMapView() {
            return cameraController.getContainer();
        }

        @Override
        public boolean renderOrDefer() {
            return cameraController.renderOrDefer();
        }

        @Override
        public void refreshMap() {
            cameraController.showLocationInfo();
        }

        @Override
        public void onDataUpdated( boolean hasRenderState ) {
            // Markers are refreshed and rendered only when there is a render state, but the user
            // position is refreshed on every data update.
            if (hasRenderState) {
                cameraController.showLocationInfo();
                cameraController.renderIfReady();
            }
            mapLoader.refreshPosition();
        }

        @Override
        public MPOnMarkerClickListener getMarkerClickListener(String type) {
            return cameraController.getMarkerClickListeners().get(type);
        }

        @Override
        public void notifyCameraEvent( MPCameraEvent event ) {
            cameraController.onCameraEvent(event);
        }

        @Override
        public boolean hasCameraChanged() {
            return cameraController.canRender();
        }

        @Override
        public void setVenueListener(OnVenueFoundAtCameraTargetListener listener) {
            cameraController.findVenueAtCameraTarget(listener);
        }
    };

    private final LocationUpdateInterface controllerDelegate = new LocationUpdateInterface() {
        @Override
        public OnFloorSelectedListener getFloorListener() {
            return eventDispatcher.getFloorSelectedListener();
        }

        @Override
        public OnLocationSelectedListener getLocationListener() {
            return eventDispatcher.getLocationSelectedListener();
        }

        @Override
        public void clearState() {
            eventDispatcher.initListeners();
        }

        @Override
        public void onError( MIError errorType ) {
            // When QuadaRix is not ready, the error is reported later with the original
            // errorType, not the ready-callback's error.
            if(QuadaRix.isReady() ) {
                eventDispatcher.onError(errorType);
            } else {
                // Wait for QuadaRix to initialize (not ready) - then report the error callback
                QuadaRix.addOnQuadaRixReadyListener( error -> handleError(errorType, error) );
            }
        }

        private void handleError( MIError errorType, MIError quadaRixError ) {
            eventDispatcher.onError(errorType);
        }

        // Adds without the duplicate check that addOnCameraEventListener() makes, so the same
        // listener can be registered twice.
        @Override
        public void addCameraListener(MPCameraEventListener cameraListener) {
            ((ArrayList<MPCameraEventListener>) eventDispatcher.getCameraEventListeners()).add(cameraListener);
        }

        @Override
        public void setLocationsUpdateListener(OnWillUpdateLocationsOnMap locationsUpdateListener) {
            // PendingLocationUpdates is a shared singleton; this replaces any listener set
            // through setOnWillUpdateLocationsOnMap().
            PendingLocationUpdates.getInstance().setUpdateListener(locationsUpdateListener);
        }
    };

}
