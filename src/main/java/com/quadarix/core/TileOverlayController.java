/*
 * Keeps one tile overlay per floor and venue, along with the tile providers behind them, and shows
 * only the current floor's overlay. setVenue must be called before setFloor does anything.
 * setFloor falls back to the venue's default style, then posts showOverlay to the main looper,
 * which builds a provider and overlay on the first visit to a floor and hides the previous
 * overlay. Changing the map style or fade-in removes every overlay and re-shows the current floor,
 * and a style change can also delete the cached tiles of the previous non-default style.
 */
package com.quadarix.core;

import android.util.Range;

import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPITileOverlay;
import com.quadarix.core.models.MPMapStyle;
import com.quadarix.core.models.MPTileOverlayOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class TileOverlayController
{
    /**
     * Both maps use the key format from overlayKey, so one floor of one venue has at most one
     * overlay and one provider.
     */
    private final HashMap<String, MPITileOverlay> overlays = new HashMap<>();
    private final HashMap<String, MPTileProvider> providers = new HashMap<>();

    private final String cacheDir;

    /**
     * The overlay currently shown; it is null after a reset, which forces setFloor to rebuild.
     */
    private MPITileOverlay overlay;
    private MPVenue venue;
    private MPMapStyle mapStyle;
    private MPIMapProvider mapProvider;
    private boolean defaultStyle;
    private int maxZoom;
    private int floor;
    private String folder;
    private boolean fadeIn;

    TileOverlayController(String sdkCacheDirName, MPIMapProvider mapProvider)
    {
        // maxZoom is passed to every new provider. A null folder means there are no old style
        // tiles to delete.
        this.maxZoom = 2;
        this.folder = null;
        this.fadeIn = true;
        this.mapProvider = mapProvider;
        this.cacheDir = sdkCacheDirName;
    }

    private String overlayKey(int floorIndex, MPVenue venue)
    {
        // For example, floor 3 of venue "abc" gives "3+abc".
        return floorIndex + "+" + venue.getId();
    }

    final MPMapStyle getMapStyle()
    {
        return this.mapStyle;
    }

    final void setVenue(MPVenue venue)
    {
        this.venue = venue;
    }

    final void setFloor(int floorIndex)
    {
        // Re-showing the same floor only makes its overlay visible. The initial floor 0 with no
        // overlay still goes on to build one.
        if (floorIndex == this.floor && this.overlay != null) {
            MainThread.postMainLooper(() -> this.overlay.setVisible(true));
            return;
        }

        MPVenue currentVenue = this.venue;
        if (currentVenue == null) {
            return;
        }
        MPITileOverlay currentOverlay = this.overlay;
        // The overlay lookup and the previous overlay are captured before the post, so the
        // main-thread run acts on the state as it was here.
        MPITileOverlay newOverlay = this.overlays.get(overlayKey(floorIndex, currentVenue));
        this.floor = floorIndex;
        if (this.mapStyle == null) {
            if (currentVenue.getDefaultMapStyle() == null) {
                return;
            }
            // setMapStyle ends by calling setFloor, so two showOverlay runs get posted. The later
            // run finds the key already present and adds no second overlay.
            setMapStyle(null);
        }

        MainThread.postMainLooper(() -> showOverlay(newOverlay, floorIndex, currentOverlay));
    }

    /*
    Should be called from main thread
    */
    private void showOverlay(MPITileOverlay floorOverlay, int floorIndex, MPITileOverlay previousOverlay)
    {
        MPITileOverlay result = floorOverlay;
        if (floorOverlay == null) {
            // We're creating a new map layer for the floor
            if (!this.overlays.containsKey(overlayKey(floorIndex, this.venue))) {

                MPTileProvider provider = null;
                final MPITileOverlay createdOverlay;

                String providerKey = overlayKey(floorIndex, this.venue);
                MPTileProvider found = this.providers.get(providerKey);
                // Providers outlive overlays after setFadeIn, so an existing provider for this key
                // is reused and only a missing one is built from the venue's tiles URL and the
                // style folder.
                if (found == null) {
                    final String dataSetUrl = this.venue.getTilesUrl();
                    final String folder = this.mapStyle.getFolder();
                    provider = new MPTileProvider(this.cacheDir, dataSetUrl, folder, floorIndex, this.maxZoom, this.defaultStyle);
                    this.providers.put(providerKey, provider);
                }

                provider = this.providers.get(providerKey);

                Range<Integer> range = MPConstants.ZINDEX_RANGE_FOR_QUADARIX_TILE_LAYERS;
                // Integer midpoint of the z-index range plus the floor index, so higher floors
                // stack above lower ones.
                int middle = (range.getLower() + range.getUpper()) / 2;

                MPTileOverlayOptions opts = new MPTileOverlayOptions()
                                                .setTileProvider(provider)
                                                .setZIndex(middle + floorIndex)
                                                .setFadeIn(this.fadeIn);

                createdOverlay = this.mapProvider.addTileOverlay(opts);
                this.overlays.put(overlayKey(floorIndex, this.venue), createdOverlay);
                result = createdOverlay;
            } else
                result = null;
        }

        if (previousOverlay != null) {
            // The previous overlay is hidden even when no new overlay results.
            previousOverlay.setVisible(false);
        }

        if (result != null) {
            result.setVisible(true);
            this.overlay = result;
        }
    }

    final void setMapStyle(MPMapStyle mapStyle)
    {
        // Re-applying the current style does nothing; a null style with no current style still
        // goes on.
        if (this.mapStyle != null && this.mapStyle.equals(mapStyle)) {
            return;
        }

        // If no map style is given and the venue's default map style is available then use it.
        if (mapStyle == null) {
            if (this.venue != null && this.venue.getDefaultMapStyle() != null) {
                this.defaultStyle = true;
                this.mapStyle = this.venue.getDefaultMapStyle();
            }
        }

        if (this.venue != null && mapStyle != null) {
            // A given style is adopted only if the venue lists it, otherwise the current style
            // stays but overlays are still rebuilt below.
            if (this.venue.getMapStyles().contains(mapStyle)) {
                this.defaultStyle = mapStyle.equals(this.venue.getDefaultMapStyle());
                // Remember the previous non-default style's folder so its cached tiles get deleted
                this.folder = this.mapStyle == null || this.mapStyle.equals(this.venue.getDefaultMapStyle()) ? null : this.mapStyle.getFolder();
                this.mapStyle = mapStyle;
            }
        }

        for (Map.Entry<String, MPITileOverlay> into : this.overlays.entrySet()) {
            MPITileOverlay value = into.getValue();
            // Clearing the tile cache and dropping providers makes the next setFloor fetch tiles
            // for the new style folder.
            value.clearTileCache();
            value.remove();
        }
        this.overlays.clear();
        this.providers.clear();
        this.overlay = null;

        if (this.folder != null) {
            String separator = File.separator;
            // Slashes become underscores to match the tile folder name, so a folder "a/b" deletes
            // cacheDir/tiles/a_b.
            FileUtils.deleteDataFile(this.cacheDir + separator + "tiles" + separator + this.folder.replace('/', '_'));
        }

        // overlay is now null, so the same-floor shortcut is skipped and the current floor is
        // rebuilt.
        this.setFloor(this.floor);
    }

    final void setFadeIn(boolean fadeIn)
    {
        // Overlays are removed without clearing their tile caches, and providers are kept for
        // reuse.
        this.fadeIn = fadeIn;
        boolean shown = this.overlay != null;
        for (Map.Entry<String, MPITileOverlay> into : this.overlays.entrySet()) {
            into.getValue().remove();
        }
        this.overlays.clear();
        this.overlay = null;
        // The floor is only rebuilt if an overlay was showing before.
        if (shown) {
            this.setFloor(this.floor);
        }
    }

    /**
     * Removes all overlays and providers and forgets the style, so the next setFloor picks the
     * venue default again. The venue and floor are kept.
     */
    final void clear()
    {
        this.providers.clear();
        for (Map.Entry<String, MPITileOverlay> into : this.overlays.entrySet()) {
            MPITileOverlay value = into.getValue();
            value.clearTileCache();
            value.remove();
        }

        this.overlays.clear();
        this.overlay = null;
        this.mapStyle = null;
    }
}
