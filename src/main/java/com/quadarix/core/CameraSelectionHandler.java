/*
 * Keeps the map's venue, building, floor and location selection in line with the camera, reading
 * and writing the MapState shared through the owner as a ControlBridge. registerVenueListener
 * hands updateVenueAtCamera to the marker controller, and that callback picks the building nearest
 * the camera target inside the visible region and stores it through updateBuildingAtCamera.
 * selectLocation stores the location, notifies the location listener, may switch floors, asks the
 * map provider to highlight it with its display rule, and then fits the camera to the location
 * bounds or moves it so the marker clears the edge padding. Selecting a non-null location must
 * happen on the main thread.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.List;

final class CameraSelectionHandler {

    /**
     * Created on the owner's map state; receives the selected floor index and building changes.
     */
    final private VenueBuildingSelector venueBuildingSelector;
    /**
     * Bound to updateVenueAtCamera and handed to the controller by registerVenueListener.
     */
    final OnVenueFoundAtCameraTargetListener venueListener;
    private ControlBridge bridge;
    private final MarkerCallbackInterface controller;
    private final LocationUpdateInterface listenerProvider;

    /**
     * The owner must be a ControlBridge; the casts throw ClassCastException otherwise.
     */
    CameraSelectionHandler(MapControlHost owner, MarkerCallbackInterface _controller, LocationUpdateInterface _listenerProvider) {
        this.venueListener = this::updateVenueAtCamera;
        this.venueBuildingSelector = new VenueBuildingSelector(((ControlBridge) owner).getMapState());
        bridge = (ControlBridge) owner;
        this.controller = _controller;
        this.listenerProvider = _listenerProvider;
    }

    /**
     * Updates the current venue and, when a venue is set, the building closest to the camera target.
     */
    private void updateVenueAtCamera(MPVenue _venue) {
        boolean hasVenue = _venue != null;

        // A missing venue maps to the empty id, so null against no current venue counts as
        // unchanged, and setVenue runs only when the id differs.
        String venueIdWanted = hasVenue ? _venue.getId() : "";
        MapState st = bridge.getMapState();
        MPVenue currentVenue = st.getVenue();
        String currVenueId = currentVenue != null ? currentVenue.getId() : "";
        if (!venueIdWanted.equals(currVenueId)) {
            st.setVenue(_venue);
        }

        if (hasVenue)
        {
            final OnBuildingFoundAtCameraTargetListener buildingListenerForVenue = this::updateBuildingAtCamera;
            final MPIMapProvider mapProvider = bridge.getMapState().getCameraState().getMapProvider();

            // Find the building closest to the camera target among the buildings in view
            MPLatLngBounds cameraTargetBounds;
            // A visible region that cannot be read, reported as IllegalStateException, is handled
            // like missing bounds and clears the building.
            try {
                cameraTargetBounds = mapProvider.getCameraOperator().getProjection().getVisibleRegion().latLngBounds;
            } catch (IllegalStateException ex) {
                MPDebugLog.LogE("j4", "IllegalStateException caught: " + ex.getMessage());
                cameraTargetBounds = null;
            }
            MPLatLng cameraTargetLatLng = mapProvider.getCameraOperator().getCameraPosition().getTarget();
            MPBuildingCollection buildings = QuadaRix.getInstance().getBuildingCollection();
            if (null != buildings && null != cameraTargetBounds) {
                final List<MPBuilding> buildingsWithinBounds = buildings.getBuildingsInBounds(cameraTargetBounds);

                // Only buildings inside the visible bounds are candidates; an empty or null list
                // clears the building.
                MPBuilding closestBuilding = buildingsWithinBounds != null && !buildingsWithinBounds.isEmpty()
                        ? MPBuildingCollection.getBuildingClosestToCameraTarget(cameraTargetLatLng, buildingsWithinBounds)
                        : null;
                buildingListenerForVenue.onBuildingFoundAtCameraTargetListener(closestBuilding);
            } else {
                buildingListenerForVenue.onBuildingFoundAtCameraTargetListener(null);
            }
        }
        else
        {
            /* Reset the building if no venue was found at camera */
            updateBuildingAtCamera(null);
        }
    }

    final VenueBuildingSelector getVenueBuildingSelector() {
        return venueBuildingSelector;
    }

    /**
     * Does nothing before QuadaRix is ready; the listener is attached only after the camera has
     * changed and when both buildings and a map provider exist, and the attach is posted to the
     * main looper.
     */
    final void registerVenueListener() {
        if (!QuadaRix.isReady())
            return;

        MPBuildingCollection buildingCollection = QuadaRix.getInstance().getBuildingCollection();
        MapState st = bridge.getMapState();

        if (controller.hasCameraChanged() && null != buildingCollection && null != st.getCameraState().getMapProvider()) {
            MainThread.postMainLooper(() -> {
                final MarkerCallbackInterface mc = controller;
                mc.setVenueListener(venueListener);
            });
        }
    }

    /**
     * Checks whether any of the loaded building on the map has floor index for given floorIndexRequested.
     *
     * @param floorIndexRequested the floor index requested.
     * @return true if at least one of the buildings has floorIndexRequested or no buildings are loaded, false otherwise.
     */
    final boolean hasBuildingOnFloor(final int floorIndexRequested) {
        MPBuildingCollection buildingsCollection = QuadaRix.getBuildings();
        // Stops at the first building that has the floor, e.g. floor 3 with buildings holding
        // floors 0 to 2 and 0 to 5 is accepted at the second building.
        if (null != buildingsCollection && !buildingsCollection.buildings.isEmpty()) {
            boolean validFloor = false;
            for (MPBuilding building : buildingsCollection.buildings) {
                validFloor = building.hasFloorIndex(floorIndexRequested);
                if (validFloor) {
                    break;
                }
            }
            return validFloor;
        }

        return true; // No buildings loaded: any floor is accepted
    }

    /**
     * The provider is always deselected; the controller's renderOrDefer is called only when a location
     * was actually cleared.
     */
    final void clearSelection() {
        MapState st = bridge.getMapState();
        MPLocation location = st.getLocation();
        if (null != bridge.mapControl.getMapProvider())
            bridge.mapControl.getMapProvider().deselectLocation();

        boolean doUpdate = false;
        // The removed location gets its info window flag reset, and the controller renders only in
        // this case.
        if (null != location) {
            st.setLocation(null);
            location.setInfoWindowShown(false);
            doUpdate = true;
        }
        if (doUpdate) {
            controller.renderOrDefer();
        }
    }

    /**
     * Selects the given floor if a loaded building has it
     *
     * @param floorIndex the selected floor
     */
    final void onFloorChanged(final int floorIndex) {
        // A floor no loaded building has is ignored and the current floor stays; with no buildings
        // loaded every floor passes.
        if (!hasBuildingOnFloor(floorIndex)) {
            return;
        }
        MapState st = bridge.getMapState();
        // The selector gets the floor before the venue listener is re-registered and the map
        // refreshed; the tile overlay then follows the floor index the map state reports.
        venueBuildingSelector.setSelectedFloorIndex(floorIndex);
        registerVenueListener();
        controller.refreshMap();

        if (null != st.getCameraState().getMapProvider()) {
            final TileOverlayController floorChangeHandler = st.getVenueObserver();
            if (null != floorChangeHandler)
                floorChangeHandler.setFloor(st.getFloorIndex());
        }
    }

    private void updateBuildingAtCamera(final MPBuilding building) {
        MapState st = bridge.getMapState();
        // Ids are compared ignoring case, and a null building maps to the empty id, so clearing is
        // skipped when no building is set.
        String currBuildingId = building != null ? building.getId() : "";
        MPBuilding currBuilding = st.getBuilding();
        String itemBuildingId = currBuilding != null ? currBuilding.getId() : "";

        if (!currBuildingId.equalsIgnoreCase(itemBuildingId)) {
            venueBuildingSelector.setBuilding(building);
            st.setBuilding(building);
        }
    }

    final void selectLocation(MPLocation location, MPSelectionBehavior selectionBehavior) {

        final boolean animateCamera = selectionBehavior.getMoveCamera();
        final boolean showInfoWindow = selectionBehavior.getShowInfoWindow();
        final int cameraDurationMs = selectionBehavior.getAnimationDuration();
        final boolean allowFloorChange = selectionBehavior.getAllowFloorChange();
        final boolean zoomToFit = selectionBehavior.getZoomToFit();

        // A null location clears the selection instead; the main thread check below applies only
        // to real selections.
        if (null == location) {
            clearSelection();
            return;
        }

        Preconditions.checkMainThread();
        MapState st = bridge.getMapState();

        // inform listeners
        st.setLocation(location);
        OnLocationSelectedListener locationListener = listenerProvider.getLocationListener();
        if (locationListener != null)
            locationListener.onLocationSelected(location);

        // nothing more to do without a map provider
        if (null == st.getCameraState().getMapProvider()) {
            return;
        }

        // check if floor change
        if (allowFloorChange)
            onFloorChanged(location.getFloorIndex());

        // determine selected style
        if (null == bridge.mapControl.getMapProvider()) {
            // The provider is checked again here through mapControl, a different path from the
            // camera state's provider checked above.
            return;
        }
        final DisplayRuleStore displayRuleManager = QuadaRix.getInstance().getDisplayRuleRef().get();
        if (null == displayRuleManager) {
            return;
        }

        // With no display rule for the location the provider still selects it, but without a view
        // model.
        MPDisplayRule displayRule = displayRuleManager.getLocationRule(location);
        final MPIProjection projection = bridge.mapControl.getMapProvider().getCameraOperator().getProjection();
        // The offset truncates the gap between current and native zoom, e.g. zoom 19.7 on native
        // 18 gives 1.
        final int zoomOffset = (int) (projection.getZoom() - projection.getNativeZoom());
        if (null != displayRule) {
            bridge.mapControl.getMapProvider().selectLocation(
                    location.getLocationId(),
                    showInfoWindow,
                    new MPLocationViewModel(
                            location,
                            displayRule,
                            projection.getZoom(),
                            zoomOffset,
                            true));
        } else {
            bridge.mapControl.getMapProvider().selectLocation(
                    location.getLocationId(),
                    showInfoWindow,
                    null);
        }

        final MPIProjection mapboxProjection = bridge.mapControl.getMapProvider().getCameraOperator().getProjection();
        // The screen position decides whether the camera target must be shifted; a null position
        // skips that check.
        Point coord = mapboxProjection.toScreenLocation(location.getPosition().getLatLng());
        // movedPos starts as the location's point and is what moveCameraToPoint receives as the
        // camera target.
        MPPoint movedPos = location.getPoint();

        boolean locationHasMoved;
        if (coord != null) {
            final int x = coord.x;
            final int y = coord.y;

            View mapView = controller.getMapView();
            if (null == mapView)
                return;

            final int w = mapView.getWidth();
            final int h = mapView.getHeight();

            // The allowed area is the view inset by the collision padding in pixels on every side;
            // a point outside it leads to the marker overflow check.
            int labelHeightInArea = DisplayUtils.dpToPx(CollisionDefaults.collisionPadding);

            boolean insideAllowedBounds = x >= labelHeightInArea && x <= w - labelHeightInArea && y >= labelHeightInArea && y <= h - labelHeightInArea;

            // Near the edge of the map view: check whether the marker overflows the safe area
            if (!insideAllowedBounds) {
                final Bitmap markerBitmap = location.getMarkerBitmap();
                final int markerW = markerBitmap.getWidth();
                final int markerH = markerBitmap.getHeight();
                int markerCenterOffsetX = (int) (markerW * 0.5F);
                int markerCenterOffsetY = (int) (markerH * 0.5F);
                int safeboundsLeft = DisplayUtils.dpToPx(QuadaRix.getInstance().getDisplayRuleRef().get().getDefaultRule().getIconSize().getHeight());
                int safeboundsTop = DisplayUtils.dpToPx(QuadaRix.getInstance().getDisplayRuleRef().get().getDefaultRule().getIconSize().getHeight());
                // locX and locY go negative when the marker's left or top edge, widened by the
                // margin, leaves the view; distAxisRight and distAxisBottom go positive on right
                // or bottom overflow. Example: w 1000, margin 50, marker 40 wide at x 980 gives
                // distAxisRight 40 - 20 + 980 - 950 = 50.
                int locX = x - markerCenterOffsetX - safeboundsLeft;
                int locY = y - markerCenterOffsetY - safeboundsTop;
                int distAxisRight = markerW - markerCenterOffsetX + x - (w - safeboundsLeft);
                int distAxisBottom = markerH - markerCenterOffsetY + y - (h - safeboundsLeft);

                boolean insideX_Left = locX < 0;
                boolean insideY_Top = locY < 0;
                boolean insideX_Right = distAxisRight > 0;
                boolean insideY_Bottom = distAxisBottom > 0;
                boolean insideAnyAxis = insideX_Left || insideY_Top || insideX_Right || insideY_Bottom;

                if (insideAnyAxis) {
                    // Shift the camera target along the line to the map center so the marker fits in the safe area
                    MPIProjection mp = bridge.getMapState().getCameraState().getMapProvider().getCameraOperator().getProjection();
                    // sx and sy point from the marker to the view center, and their ratios keep
                    // the shift on that line.
                    int mapHalfWidth = w >> 1;
                    int mapHalfHeight = h >> 1;
                    float sx = mapHalfWidth - x;
                    float sy = mapHalfHeight - y;

                    boolean withinHorizontally = !insideX_Left && !insideX_Right;
                    float slopeYX = sy / sx;
                    float slopeXY = sx / sy;

                    Offset2D locationOffset;
                    if (!insideY_Top && !insideY_Bottom) {
                        // Only horizontal overflow: dx is the overflow and dy follows the slope,
                        // e.g. a right overflow of 50 gives dx -50.
                        float dx = insideX_Left ? -locX : -distAxisRight;
                        locationOffset = new Offset2D(dx, slopeYX * dx);
                    } else if (withinHorizontally) {
                        float dy = insideY_Top ? -locY : -distAxisBottom;
                        locationOffset = new Offset2D(slopeXY * dy, dy);
                    } else {
                        // Overflowing on both axes: take the larger shift per axis
                        float dx = insideX_Left ? -locX : -distAxisRight;
                        float dyForDx = slopeYX * dx;
                        float dy = insideY_Top ? -locY : -distAxisBottom;
                        float dxForDy = slopeXY * dy;
                        locationOffset = new Offset2D(Math.abs(dx) > Math.abs(dxForDy) ? (double) dx : dxForDy,
                                Math.abs(dyForDx) > Math.abs(dy) ? (double) dyForDx : dy);
                    }

                    // Apply the offset to the coordinates.
                    locationOffset.x = -locationOffset.x;
                    locationOffset.y = -locationOffset.y;

                    // Find screen coordinates for the new point (center of screen add location offset)
                    double left = mapHalfWidth + locationOffset.x;
                    double top = mapHalfHeight + locationOffset.y;
                    // The new target is the view center moved by the negated offset, and its map
                    // coordinate becomes movedPos's position.
                    Point point = new Point((int) left, (int) top);
                    // Update the movedPos with the new coordinates
                    movedPos.setLatLng(mp.fromScreenLocation(point));
                    locationHasMoved = true;
                } else {
                    // A marker near the edge that does not overflow is the only case that sets
                    // this false; inside the padded area or without a screen position it stays
                    // true.
                    locationHasMoved = false;
                }
            } else {
                locationHasMoved = true;
            }
        } else {
            locationHasMoved = true;
        }

        // zoomToFit is used whenever locationHasMoved is true; otherwise, or without zoomToFit,
        // the camera moves to movedPos.
        if (zoomToFit && locationHasMoved) {
            CameraMover.fitCameraToBounds(st.getCameraState().getMapProvider(), location.getBounds(), animateCamera);
        } else {
            // The info window flag is set on the camera event only if the map still shows the
            // location's floor when the event arrives.
            MPCameraEventListener centeredCameraListener = new MPCameraEventListener() {
                final MPLocation targetLocation = location;
                @Override
                public final void onCameraEvent(MPCameraEvent event) {
                    MapState mapState = CameraSelectionHandler.this.bridge.getMapState();
                    if (mapState.getFloorIndex()==targetLocation.getFloorIndex()) {
                        targetLocation.setInfoWindowShown(showInfoWindow);
                    }
                }
            };
            CameraMover.moveCameraToPoint(
                    st.getCameraState().getMapProvider(),
                    controller.getCameraPosition(),
                    movedPos,
                    animateCamera,
                    0.0f,
                    cameraDurationMs,
                    centeredCameraListener
            );
        }
    }
}
