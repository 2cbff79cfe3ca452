/*
 * Builds the map's view models for one render pass, for a caller to run on whatever thread it
 * chooses. Each run reads the projection and floor, loads the locations on that floor within the
 * visible region, and narrows them to the controller's own location list when it has one. It then
 * drops inactive locations, clusters when enabled, and makes one view model per location whose
 * display rule is visible at the current zoom. A building outline for the current floor is added
 * last. It refills the coordinator's shared location list, hands the models to the map provider
 * and then calls the ready listener.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPIMapProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class MapRenderTask implements Runnable {

    private final MPMapRendererConfig config;
    private final MapRenderCoordinator mapState;
    private final MPReadyListener readyListener;
    private final MapControlHost controller;

    /**
     * Read once in the constructor from the rule store; it stays null if the store was already
     * collected then, and the outline step below is then skipped on every run.
     */
    MPDisplayRule buildingOutlineRule;
    /**
     * Held weakly, so the rule store can be collected while a task is queued; every use re-checks
     * get() for null.
     */
    private WeakReference<DisplayRuleStore> ruleProviderRef;

    MapRenderTask( MPMapRendererConfig config, MapRenderCoordinator mapState, MPReadyListener readyListener, MapControlHost controller, WeakReference<DisplayRuleStore> ruleProviderRef ) {
        this.config = config;
        this.mapState = mapState;
        this.readyListener = readyListener;
        this.controller = controller;
        this.ruleProviderRef = ruleProviderRef;
        if (ruleProviderRef.get() != null) this.buildingOutlineRule= ruleProviderRef.get().getSolutionRule( MPSolutionDisplayRule.BUILDING_OUTLINE );
    }

    @Override
    public final void run() {
        // Bails out before touching any engine state while the SDK is shutting down or not yet set
        // up; the ready listener is not called in that case.
        if( QuadaRix.getInstance().isTerminating() || !QuadaRix.isInitialized() ){
            return;
        }

        MPIProjection projection = config.getProjection();
        float zoom = projection.getZoom();
        float maxZoom = projection.getMaxZoom();
        // Whole zoom levels above the native zoom, truncated toward zero: zoom 19.7 with native
        // zoom 18 gives (int) 1.7 = 1. It is negative when zoomed out below native zoom.
        int accZoomDiff = ( int )( projection.getZoom() - projection.getNativeZoom() );
        int floorIndex = ( ( ControlBridge ) controller ).getMapState().getFloorIndex();

        DerivedGeometryIndex locationTypes = QuadaRix.getInstance().getLocationTypes();

        // Without location types or a location service nothing can be built, so the run ends early
        // and the ready listener is never notified.
        if ( locationTypes == null ) return;

        // Calculate the viewport
        MPMapExtend currentExtents = new MPMapExtend( projection.getVisibleRegion().latLngBounds );
        LocationService ls = QuadaRix.getInstance().getLocationService();

        if ( ls == null ) return;

        List<MPLocation> tmpLocationList;
        List<MPViewModel> viewModelList = new ArrayList<>();
        // An empty controller list means no filter: every location on the floor within the
        // viewport is used.
        if( ( ( ControlBridge ) controller ).getLocations().isEmpty() ) {

            tmpLocationList = ls.getLocationsOnFloor( currentExtents, floorIndex );

        } else {

            List<MPLocation> locations = ( ( ControlBridge ) controller ).getLocations();
            tmpLocationList = ls.getLocationsOnFloor( currentExtents, floorIndex );
            ArrayList<MPLocation> removeList = new ArrayList<>( tmpLocationList.size() );
            // Keeps only the viewport locations that also appear in the controller's list, an
            // intersection found with contains(), so each check is a linear scan of that list.
            for ( MPLocation tmpLocation : tmpLocationList ) {

                if ( !locations.contains( tmpLocation ) ) {
                    removeList.add( tmpLocation );
                }
            }

            tmpLocationList.removeAll( removeList );
        }

        if ( !tmpLocationList.isEmpty() ) {
            // The filtered locations, before the active and visibility checks below, are queued as
            // pending updates.
            PendingLocationUpdates.getInstance().addPendingLocations( tmpLocationList );
        }

        // The coordinator's list is emptied here and refilled in the per-location loop, so after a
        // run it holds only the locations that reached that loop while the rule store was alive.
        this.mapState.locations.clear();
        // ---------------------------------------------------------
        // Calculate zoom/clustering dependent viewmodels
        // ---------------------------------------------------------
        if ( !MPDebugLog.isRenderAll()  ) {
            ArrayList<MPLocation> removeList = new ArrayList<>();

            // Remove locations that has isActive set to false
            for ( MPLocation tmpLocation : tmpLocationList ) {
                // Resets the flag on every candidate before clustering; any location still flagged
                // after clustering is taken out of the individual view models at the removeAll
                // below.
                tmpLocation.needsRefresh = false;
                if ( !tmpLocation.isActive() ) {
                    removeList.add( tmpLocation );
                }
            }
            tmpLocationList.removeAll( removeList );

            // adds clustered models
            if ( config.isClusteringEnabled() && zoom < maxZoom ) {
                ClusterManager clusterManager = new ClusterManager( ( ( ControlBridge ) controller ).getMapState(), this.mapState.clusterAdapter, config.getProjection() );
                viewModelList.addAll( clusterManager.cluster( tmpLocationList ) );
            }

            // Remove the manually refreshed viewmodels from auto refresh
            ArrayList<MPLocation> refreshList = new ArrayList<>();
            for ( MPLocation tmpLocation : tmpLocationList ) {
                if ( tmpLocation.needsRefresh ) {
                    refreshList.add( tmpLocation );
                }
            }

            tmpLocationList.removeAll( refreshList );
        }

        // ---------------------------------------------------------
        // Calculate individual MPViewModels
        // ---------------------------------------------------------
        for ( MPLocation location : tmpLocationList ) {
            // If the rule store has been collected, no location gets a view model, yet the run
            // still goes on to the outline and provider steps.
            if( ruleProviderRef.get()==null){
                 continue;
            }
            this.mapState.locations.add( location );
            MPDisplayRule rule = ruleProviderRef.get().getLocationRule( location );

            // If we're forced to render all locations regardless of the display rule.
            if ( MPDebugLog.isRenderAll() ) {
                // Debug render-all mode uses the rule as it is, with no visibility or zoom check
                // and no special active-location treatment.
                viewModelList.add( new MPLocationViewModel( location, rule, projection.getZoom(), accZoomDiff, locationTypes.getGeometries( location.getLocationId() ) ) );

            } else {

                MPLocation activeLocation = ( ( ControlBridge ) controller ).getMapState().getLocation();
                // The currently selected location gets a model with the flag set to true whenever
                // it has a rule, even if that rule would hide it at this zoom.
                if ( rule != null && location == activeLocation ) {
                    viewModelList.add( new MPLocationViewModel( location, rule, projection.getZoom(), accZoomDiff, true, locationTypes.getGeometries( location.getLocationId() ) ) );

                } else if ( rule != null ) {
                    float actualZoom = projection.getZoom();
                    // Negative differences are clamped to 0 for the visibility checks only; the
                    // view model itself still receives the raw accZoomDiff.
                    int actualAccZoomDiff = Math.max( 0, accZoomDiff );
                    boolean isVisible = rule.isVisible();

                    // A location is shown when its rule is visible and at least one of its five
                    // parts (marker, polygon, extrusion, 2D model, wall) is visible at this zoom.
                    if ( isVisible && ( rule.isVisibleAtZoom( actualZoom, actualAccZoomDiff ) || rule.isPolygonVisibleAtZoom( actualZoom, actualAccZoomDiff ) || rule.isExtrusionVisibleAtZoom( actualZoom, actualAccZoomDiff ) || rule.isModel2DVisibleAtZoom( actualZoom, actualAccZoomDiff ) || rule.isWallVisibleAtZoom( actualZoom, actualAccZoomDiff ) ) ) {
                        viewModelList.add( new MPLocationViewModel( location, rule, projection.getZoom(), accZoomDiff, false, locationTypes.getGeometries( location.getLocationId() ) ) );
                    }
                }
            }
        }

        // -----------------------------------------------
        // Add the building outline for the current floor
        // -----------------------------------------------
        if ( ( ( ( ControlBridge ) controller ).getMapState().getBuilding() != null ) && ( ( ( ControlBridge ) controller ).getMapState().getBuilding().location != null ) ) {
            // The outline uses the floor matching the current floor index; a building without that
            // floor gets no outline.
            MPFloor floor = ( ( ControlBridge ) controller ).getMapState().getBuilding().getFloorByIndex( ( ( ControlBridge ) controller ).getMapState().getFloorIndex() );
            if ( floor != null && ( this.buildingOutlineRule != null ) ) {
                MPViewModel buildingOutlineModel = new FloorBuildingOutlineViewModel( ( ( ControlBridge ) controller ).getMapState().getBuilding().location, this.buildingOutlineRule, zoom, accZoomDiff, floor );
                viewModelList.add( buildingOutlineModel );
            }
        }

        // ---------------------------------------------------------
        // Pass viewModels on to the map provider
        // ---------------------------------------------------------

        MPIMapProvider mapProvider = ( ( ControlBridge ) controller ).mapControl.getMapProvider();
        // Check to see if the engine was destroyed
        // while the locations have been fetched...
        if( mapProvider!=null ){
            // The status is checked again because the SDK may have begun shutting down while the
            // locations were gathered; in that case neither the provider nor the ready listener is
            // called.
            if( QuadaRix.getInstance().isTerminating() || !QuadaRix.isInitialized() ){
                return; // Nothing to do here
            } else {
                mapProvider.setViewModels( viewModelList, config );
            }
        }
        // ---------------------------------------------------------
        // Notify listeners .. fetch has finished
        // ---------------------------------------------------------
        this.readyListener.onResult();
    }
}
