package com.quadarix.core.models;

import com.quadarix.core.MPIPositionPresenter;
import com.quadarix.core.MPMapRendererConfig;
import com.quadarix.core.MPViewModel;

import java.util.List;

/**
 * The seam between the SDK and a map renderer. MapControl drives the renderer only through this
 * interface; its calls are made on the main thread unless noted.
 */
public interface MPIMapProvider {

    MPICameraOperator getCameraOperator();

    MPIPositionPresenter getPositionPresenter();

    /**
     * Replaces everything drawn from view models with the given list. May be called off the main
     * thread.
     */
    void setViewModels(List<MPViewModel> viewModels, MPMapRendererConfig config);

    MPITileOverlay addTileOverlay(MPTileOverlayOptions options);

    /**
     * Marks the location as selected, drawing the given view model for it (null draws nothing
     * extra), and opens its info window when showInfoWindow is true.
     */
    void selectLocation(String locationId, boolean showInfoWindow, MPViewModel viewModel);

    void deselectLocation();

    void setMapStyle(MPMapStyle mapStyle);

    void setPadding(int left, int top, int right, int bottom);

    void setInfoWindowAdapter(IInfoWindowAdapter adapter);

    void setOnMapClickListener(IOnMapClickListener listener);

    void setOnMarkerClickListener(MPOnMarkerClickListener listener);

    void setOnGroundoverlayClickListener(MPOnGroundoverlayClickListener listener);

    void setOnInfoWindowClickListener(MPOnInfoWindowClickListener listener);

    void setOnInfoWindowCloseListener(MPOnInfoWindowClickListener listener);

    void setOnCameraEventListener(MPCameraEventListener listener);

    /**
     * Draws a route, replacing any earlier one: a line through each leg's points, and a marker at
     * each of the marker positions showing the image named at the same index of markerImages;
     * null lists remove them.
     */
    void setRoute(List<List<MPLatLng>> legs, List<MPLatLng> markers, List<String> markerImages);

    /**
     * Removes everything the SDK has drawn on the map.
     */
    void clear();
}
