/*
 * Adapts the map provider's click, marker, ground overlay, info window and camera callbacks into
 * the map control's selection, camera and data-update logic, and holds the app-level listeners
 * those callbacks are forwarded to. initListeners builds the adapter objects, and attachListeners
 * then registers them on an MPIMapProvider, so the two must run in that order or null listeners
 * are registered. Each adapter reads the app listener fields when an event fires, so setters can
 * be called before or after attaching. The shared MapState from mapControl supplies camera, floor,
 * cluster and position data. clearListeners unhooks the provider and drops every listener.
 */
package com.quadarix.core;

import android.graphics.Point;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.IOnMapClickListener;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPIMarker;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPOnGroundoverlayClickListener;
import com.quadarix.core.models.MPOnInfoWindowClickListener;
import com.quadarix.core.models.MPOnMarkerClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal class responsible for setting up and managing the listeners
 * for the MapControl.
 */
final class MapControlListeners {
    /**
     * One-shot listener: notifyMapControlReady calls it once and then clears it.
     */
    private OnMapControlReadyListener mapControlReadyListener;
    private MPCameraEventListener cameraEventListener;
    /**
     * Holds MPCameraEventListener entries; getCameraEventListeners hands out this same list, so
     * callers add or remove camera listeners by changing it directly.
     */
    private final ArrayList cameraListeners;
    private OnLocationClusterClickListener clusterClickListener;
    private MPOnMapClickListener mapClickListener;
    private MPOnMarkerClickListener markerClickListener;
    private MPOnInfoWindowClickListener infoWindowClickListener;
    private MPOnInfoWindowClickListener infoWindowCloseListener;
    private MapControlHost mapControl;
    /**
     * Supplies per-tag marker listeners, the locations list, error reporting and data-updated
     * notifications.
     */
    private MarkerCallbackInterface mapControlCallbacks;

    /**
     * Performs the actual select and deselect of locations; it is the constructor's
     * mapSelectionHost argument.
     */
    private final MapCallback mapControlHost;

    /**
     * The adapter fields below are what gets registered with the map provider; they stay null
     * until initListeners runs, and clearListeners sets them back to null.
     */
    private IOnMapClickListener mapClickAdapter;
    private MPOnMarkerClickListener markerClickAdapter;
    private MPOnGroundoverlayClickListener groundoverlayClickListener;
    private MPOnInfoWindowClickListener infoWindowClickAdapter;
    private MPOnInfoWindowClickListener infoWindowCloseAdapter;

    public MapControlListeners(
            @NonNull MapControlHost mapControl,
            @NonNull MarkerCallbackInterface mapControlCallbacks,
            @NonNull MapCallback mapSelectionHost
    ) {
        this.mapControlHost = mapSelectionHost;
        this.mapControlCallbacks = mapControlCallbacks;
        this.mapControl = mapControl;
        this.cameraListeners = new ArrayList<MPCameraEventListener>();
        // floorUpdateListeners is declared further down, but field initializers have already run,
        // so it only needs assigning here.
        this.floorUpdateListeners = new ArrayList<OnFloorUpdateListener>();
    }

    @Nullable
    OnMapControlReadyListener getMapControlReadyListener() {
        return mapControlReadyListener;
    }

    @Nullable
    OnBuildingFoundAtCameraTargetListener getBuildingFoundListener() {
        return buildingFoundListener;
    }

    /**
     * Returns the live list rather than a copy.
     */
    @NonNull
    List<MPCameraEventListener> getCameraEventListeners() {
        return cameraListeners;
    }

    @Nullable
    OnFloorSelectedListener getFloorSelectedListener() {
        return floorSelectedListener;
    }

    @Nullable
    OnLocationSelectedListener getLocationSelectedListener() {
        return locationSelectedListener;
    }

    @Nullable
    OnVenueFoundAtCameraTargetListener getVenueFoundListener() {
        return venueFoundListener;
    }

    /**
     * Initialize event listeners.
     */
    void initListeners() {
        // Ordinary map clicks from the provider are routed to onMapLongClick.
        mapClickAdapter = this::onMapLongClick;

        // The clicked ground overlay value is passed straight to selectLocationById with the
        // default selection behavior.
        groundoverlayClickListener = groundoverlay -> {
            mapControlHost.selectLocationById(groundoverlay, MPSelectionBehavior.DEFAULT);
        };

        markerClickAdapter = this::handleMarkerClick;

        // Both info window adapters do nothing when no app listener is set; the close adapter also
        // calls onInfoWindowClick on its listener.
        infoWindowClickAdapter = marker -> {
            if(infoWindowClickListener == null)return;
            infoWindowClickListener.onInfoWindowClick(marker);
        };

        infoWindowCloseAdapter = marker -> {
            if(infoWindowCloseListener== null)return;
            infoWindowCloseListener.onInfoWindowClick(marker);
        };

        cameraEventListener = event -> {
            // The listed events are also reported to mapControlCallbacks; any other event value
            // skips that step but still reaches every non-null camera listener.
            switch (event) {
                case IDLE:
                case MOVE_STARTED_API_ANIMATION:
                case MOVE_STARTED_DEVELOPER_ANIMATION:
                case MOVE_STARTED_GESTURE:
                case ON_MOVE:
                case MOVE_CANCELLED:
                    mapControlCallbacks.notifyCameraEvent(event);
                    break;
            }

            for (Object item : cameraListeners) {
                if (item != null)
                    ((MPCameraEventListener) item).onCameraEvent(event);
            }
        };

    }

    /**
     * Returns true when the click is consumed. Order: special ids, then cluster ids, then the app
     * marker listener, then location selection.
     */
    private boolean handleMarkerClick(MPIMarker marker) {
        String tag = marker.getId();
        if (tag != null) {
            switch (tag) {
            // A marker with this id is consumed without any further action.
            case "-<MIBD>-":
                return true;
            case "START_MARKER":
            case "END_MARKER":
                // Route start/end markers are forwarded to their own listener.
                MPOnMarkerClickListener listener = mapControlCallbacks.getMarkerClickListener(tag);
                // With no listener registered for a start or end marker, the click falls through
                // to the general handling below.
                if (listener != null) {
                    listener.onMarkerClick(marker);
                    return true;
                }
            }
        }
        // Looked up before branching so the same location serves the analytics event and the final
        // selection; tag may still be null here.
        MPLocation loc = QuadaRix.getLocationById(tag);
        // Ids containing "r1" are looked up as cluster layers in the map state. If no cluster is
        // found, control goes on to the null-location branch below.
        if (tag != null && tag.contains("r1")) {
            Cluster cluster = mapControl.getMapState().getLayer(tag);
            if (cluster != null) {
                // Animate to the cluster unless the cluster click listener
                // has been set and handles the click.
                if (clusterClickListener == null
                        || !clusterClickListener.onLocationClusterClick(cluster.getCenter(), cluster.getLocations())) {
                    // For a 1080 by 1920 screen the padding below is min(108.0, 192.0), cast to
                    // 108.
                    DisplayUtils displaySize = new DisplayUtils(mapControl.getAbstractMapControl().getAppContext());
                    Point size = displaySize.getScreenSize();
                    // Padding is 10% of the screen.
                    int padding = (int) Math.min(size.x * 0.1, size.y * 0.1);
                    if (mapControl.getAbstractMapControl().getMapProvider() != null) {
                        // The camera animation runs on the main looper; the click is consumed even
                        // when no provider exists and no animation happens.
                        MainThread.postMainLooper(() -> animateToCluster(cluster, padding));
                    }
                }
                return true;
            }
        } else if (markerClickListener != null) {
            // When the app listener consumes the click, a map-click analytics event is logged for
            // a known location and selection is skipped; otherwise selection continues below.
            if (markerClickListener.onMarkerClick(marker)) {

                if (loc != null) {
                    LogEntry analyticsEvent = LogEntry.create(LogDomain.MAP, Event.MAP_CLICKED)
                            .addParameter("location_type", loc.getType());
                    LogManager.getInstance().addEvent(analyticsEvent);
                }

                return true;
            }
        }

        if (loc == null) {
            // Cluster-style ids whose cluster was not found skip the marker listener branch above,
            // so they get one chance at the app listener here.
            if(markerClickListener!=null && tag != null && tag.contains("r1")){
                return markerClickListener.onMarkerClick(marker);
            }
            return false;
        }

        // Selection may still return false if the host rejects the location.
        return selectLocation(loc);
    }

    final void removeFloorUpdateListener(OnFloorUpdateListener listener) {
        this.floorUpdateListeners.remove(listener);
    }

    /**
     * Clearing the field after the call means a ready or error notification reaches a listener at
     * most once.
     */
    private void notifyMapControlReady(@Nullable MIError error) {
        if (mapControlReadyListener != null) {
            mapControlReadyListener.onMapControlReady(mapControl.getAbstractMapControl(), error);
            mapControlReadyListener = null;
        }
    }

    /**
     * Moves the venue observer to the new floor, tells every floor update listener the current
     * building and index, then reports whether the floor changed: previous index 1 and new index 2
     * pass true, equal indexes pass false.
     */
    private OnFloorSelectedListener floorSelectedListener = newFloorIndex -> {
        TileOverlayController floorChangeHandler = mapControl.getMapState().getVenueObserver();
        if (floorChangeHandler != null) {
            floorChangeHandler.setFloor(newFloorIndex);
        }

        MapState mapState = mapControl.getMapState();
        for (OnFloorUpdateListener listener : this.floorUpdateListeners) {
            listener.onFloorUpdate(mapState.getBuilding(), newFloorIndex);
        }

        if (mapState == null)
            return;

        boolean isTargetFloor = mapState.getPreviousFloorIndex() != newFloorIndex;
        mapControlCallbacks.onDataUpdated(isTargetFloor);
    };

    /**
     * Sync errors are forwarded unchanged to reportError.
     */
    private final OnSyncDataReadyListener syncDataReadyListener = error -> {
        mapControlCallbacks.reportError(error);
    };

    /**
     * The returned adapter checks floorSelectedListener at each call, so it does nothing once
     * clearListeners has run.
     */
    @NonNull
    final FloorSelectionEvent getFloorListener() {
        return floorListenerAdapter;
    }

    /**
     * Expects initListeners to have run first; otherwise every provider listener is set to null.
     */
    final void attachListeners(MPIMapProvider mapProvider) {
        // set map click listener
        mapProvider.setOnMapClickListener(this.mapClickAdapter); // Also set listener on map provider.

        mapProvider.setOnMarkerClickListener(markerClickAdapter);

        mapProvider.setOnGroundoverlayClickListener(groundoverlayClickListener);

        mapProvider.setOnInfoWindowClickListener(infoWindowClickAdapter);

        mapProvider.setOnInfoWindowCloseListener(infoWindowCloseAdapter);

        mapProvider.setOnCameraEventListener(cameraEventListener);
    }

    /**
     * Only position updates do anything here: the result is stored in the map state.
     * clearListeners removes this listener from the QuadaRix instance.
     */
    private OnPositionUpdateListener positionUpdateListener = new OnPositionUpdateListener() {

        @Override
        public void onPositioningStarted(MPPositionProvider provider) {

        }

        @Override
        public void onPositionFailed(MPPositionProvider provider) {

        }

        @Override
        public void onPositionUpdate(MPPositionResultInterface mPPositionResult) {
            mapControl.getMapState().setPositionResult(mPPositionResult);
        }
    };

    /**
     * Logs the click and deselects the current location first, so a click with no coordinate still
     * clears the selection.
     */
    private void onMapLongClick(MPLatLng latLng) {
        LogEntry analyticsEvent = LogEntry.create(LogDomain.MAP, Event.MAP_CLICKED);
        LogManager.getInstance().addEvent(analyticsEvent);

        mapControlHost.deselectLocation();
        if (latLng == null) {
            return;
        }
        // The camera state sees the click even when there is no provider and hit-testing is
        // skipped below.
        mapControl.getMapState().getCameraState().setCenter(latLng);
        MapState mapState = mapControl.getMapState();
        if (mapState.getCameraState().getMapProvider() == null) {
            return;
        }
        // Hit-testing work is handed to MapClickRunnable with the click point just stored as
        // camera center, the provider's projection, the current floor, the locations list and the
        // app map click listener. Its callback reposts selection to the main looper and returns
        // false.
        MainThread.postLocation(new MapClickRunnable(
             mapState.getCameraState().getCenter(),
             mapState.getCameraState().getMapProvider().getCameraOperator().getProjection(),
            (locationToSet)-> {
                MainThread.postMainLooper(()->{
                    selectLocation(locationToSet);
                });
                return false;
            },
            mapControl.getAbstractMapControl().getAppContext(),
            mapState.getFloorIndex(),
            mapControlCallbacks.getLocationsList(),
            mapClickListener
        ));

    }

    /**
     * Callers post this only after checking the provider is not null. The finished camera event
     * triggers a data update.
     */
    private void animateToCluster(Cluster cluster, int padding) {

        mapControl.getAbstractMapControl()
                .getMapProvider()
                .getCameraOperator()
                .animateCamera(
                        cluster.getBounds(),
                        1000,
                        padding,
                        event -> {
                            if (event == MPCameraEvent.FINISHED) {
                                mapControlCallbacks.onDataUpdated(true);
                            }
                        });
    }

    /**
     * The host's selectability check runs first, even for null; a null location that passes
     * returns true without selecting anything.
     */
    boolean selectLocation(MPLocation loc) {
        if(!mapControlHost.isSelectableLocation(loc)){
            return false;
        }

        if (loc != null) {

            LogEntry analyticsEvent = LogEntry.create(LogDomain.MAP, Event.MAP_CLICKED)
                    .addParameter("location_type", loc.getType());
            LogManager.getInstance().addEvent(analyticsEvent);

            // The info window is shown only for a location that is not already selected and only
            // when the padding holder enables it on click; the camera moves without animation and
            // may change floor.
            boolean showInfoWindow = !loc.selected && mapControl.getPaddingHolder().isShowInfoWindowOnClick();

            mapControlHost.selectLocation(loc, new MPSelectionBehavior.Builder()
                    .setMoveCamera(true)
                    .setShowInfoWindow(showInfoWindow)
                    .setAnimationDuration(0)
                    .setZoomToFit(false)
                    .setAllowFloorChange(true)
                    .build()
            );
        }

        return true;
    }

    final void setLocationSelectedListener(OnLocationSelectedListener locationSelectedListener) {
        this.locationSelectedListener = locationSelectedListener;
    }

    /**
     * These listener fields start null and are set through the setters below.
     */
    private OnLocationSelectedListener locationSelectedListener;

    private OnVenueFoundAtCameraTargetListener venueFoundListener;

    private OnBuildingFoundAtCameraTargetListener buildingFoundListener;

    private ArrayList<OnFloorUpdateListener> floorUpdateListeners;

    final void setVenueFoundListener(OnVenueFoundAtCameraTargetListener listener) {
        this.venueFoundListener = listener;
    }

    final void setBuildingFoundListener(OnBuildingFoundAtCameraTargetListener listener) {
        this.buildingFoundListener = listener;
    }

    /**
     * Duplicates, as judged by equals, are ignored.
     */
    final void addFloorUpdateListener(OnFloorUpdateListener listener) {
        if (!this.floorUpdateListeners.contains(listener)) {
            this.floorUpdateListeners.add(listener);
        }
    }

    final void setClusterClickListener(OnLocationClusterClickListener clusterClickListener) {
        this.clusterClickListener = clusterClickListener;
    }

    final void setMapClickListener(MPOnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    final void setMarkerClickListener(MPOnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    final void setInfoWindowClickListener(MPOnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    final void setInfoWindowCloseListener(MPOnInfoWindowClickListener listener) {
        this.infoWindowCloseListener = listener;
    }

    /**
     * Null is accepted and simply disables the ready notification.
     */
    final void setMapControlReadyListener(@Nullable OnMapControlReadyListener listener) {
        mapControlReadyListener = listener;
    }

    @NonNull
    final OnSyncDataReadyListener getSyncDataReadyListener() {
        return syncDataReadyListener;
    }

    /**
     * Reports the error only while a ready listener is pending and the app context exists;
     * delivery is posted to the main looper.
     */
    final void onError(@NonNull MIError error) {
        if (mapControlReadyListener != null && mapControl.getAbstractMapControl().getAppContext() != null) {
            MainThread.postMainLooper(() -> {
                notifyMapControlReady(error);
            });
        }
    }

    /**
     * Provider listeners are detached only when the camera state has a provider; all local
     * listener and adapter fields are cleared either way.
     */
    final void clearListeners() {
        MapState mapState = mapControl.getMapState();
        if (mapState.getCameraState().getMapProvider() != null) {
            MPIMapProvider mapProvider = mapState.getCameraState().getMapProvider();
            mapProvider.setOnMapClickListener(null);
            mapProvider.setOnMarkerClickListener(null);
            mapProvider.setOnGroundoverlayClickListener(null);
            mapProvider.setOnInfoWindowClickListener(null);
            mapProvider.setOnInfoWindowCloseListener(null);
            mapProvider.setOnCameraEventListener(null);
        }
        mapControlReadyListener = null;
        floorSelectedListener = null;
        mapClickListener = null;
        markerClickListener = null;
        infoWindowClickListener = null;
        infoWindowCloseListener = null;
        buildingFoundListener = null;

        mapClickAdapter = null;

        markerClickAdapter = null;

        groundoverlayClickListener = null;

        infoWindowClickAdapter = null;

        infoWindowCloseAdapter = null;

        cameraEventListener = null;

        clusterClickListener = null;

        locationSelectedListener = null;

        // Removal uses the reference, so it must happen before the field is set to null.
        QuadaRix.getInstance().removePositionListener(positionUpdateListener);

        positionUpdateListener = null;
    }

    /**
     * Converts a floor selection event into its floor index for floorSelectedListener, reading
     * that field at call time.
     */
    private final FloorSelectionEvent floorListenerAdapter = ((floor) -> {
        if (floorSelectedListener != null) {
            floorSelectedListener.onFloorSelected(floor.getFloorIndex());
        }
    });
}
