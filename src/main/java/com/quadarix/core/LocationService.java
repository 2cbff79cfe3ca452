/*
 * Keeps an in-memory store of the locations reported by one or more location sources and exposes
 * them to a native MILocationService through a single aggregate source. Source callbacks copy the
 * incoming lists and post the work to the location thread. There the R-tree, the position map and
 * the id maps are updated, and then every registered MILocationsObserver is notified. Queries ask
 * the native service for numeric ids, which are display orders, and map them back to MPLocation
 * objects. The async variants deliver results on the main looper or the main queue, depending on
 * the caller's thread. terminate() sets a flag that all posted work checks before it acts.
 */
package com.quadarix.core;

import android.text.TextUtils;
import android.util.SparseArray;

import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Geometry;
import com.github.davidmoten.rtree.geometry.Rectangle;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;
import com.quadarix.core.errors.QuadaRixException;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.livedata.MPQuadaRixLiveLocationSource;
import com.mapspeople.micommon.MICoordinateBounds;
import com.mapspeople.micommon.MIGroup;
import com.mapspeople.micommon.MILocation;
import com.mapspeople.micommon.MILocationService;
import com.mapspeople.micommon.MILocationSource;
import com.mapspeople.micommon.MILocationSourceStatus;
import com.mapspeople.micommon.MILocationStatus;
import com.mapspeople.micommon.MILocationsObserver;
import com.mapspeople.micommon.MITextProperty;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class LocationService 
{
    /**
     * Runs once, when the class is initialised, so the constructor can ask NativeLibLoader whether
     * the native library is present.
     */
    static
    {
        NativeLibLoader.load();
    }

    /**
     * Set only by terminate(). Tasks that are already posted read it across threads, so it is an
     * AtomicBoolean rather than a plain boolean.
     */
    private final AtomicBoolean terminated = new AtomicBoolean();

    /**
     * The R-tree is immutable: each add or delete returns a new tree, which is why every change
     * reassigns this field. Point locations are stored as geographic points and polygon locations
     * as their bounding rectangles.
     */
    private RTree<MPLocation, Geometry> spatialIndex = RTree.star().create();
    /**
     * Holds the position each location had when it was last put into the R-tree. A delete must
     * match that exact geometry, so a moved location can only be removed using this value. Lookups
     * rely on MPLocation equals/hashCode.
     */
    private final HashMap<MPLocation, MPLatLng> lastPositions = new HashMap<>();

    /**
     * External ID List that points to QuadaRix ID
     */
    private HashMap<String,ArrayList<String>> locationIdsByExternalId = new HashMap<>();
    /**
     * Stays null when the native library failed to load. In that case the aggregate source and the
     * source observer are never created either.
     */
    private MILocationService locationService; 
    /**
     * Observers registered through the aggregate source. Adding one removes it first, so each
     * observer appears at most once.
     */
    private final ArrayList locationsObservers = new ArrayList();
    /**
     * Raw list of MPLocationSource. terminate() sets it to null, and updateStatus() treats null as
     * NOT_INITIALIZED.
     */
    private ArrayList locationSources = new ArrayList();
    /**
     * The only source ever registered with the native service, so every update reaches native
     * observers under this one source.
     */
    private MILocationSource aggregateSource = null;

    private MPQuadaRixLiveLocationSource liveLocationSource;
    /**
     * Combined status of all sources, recomputed by updateStatus() and translated for the native
     * side by status().
     */
    private MPLocationSourceStatus sourceStatus;
    private MPLocationsObserver sourceObserver = null;
    
    /**
     * String location id to location. Filled by indexLocations() and emptied per id by
     * applyDelete() or wholesale by clearCaches().
     */
    private final HashMap<String,MPLocation> locationsById = new HashMap<String,MPLocation>();
    /**
     * Display order to location id. The native service reports locations by this integer, so
     * queries depend on this map to resolve them.
     */
    private final SparseArray<String> locationIdsByNumericId = new SparseArray<String>();
    /**
     * Buffer reused by getAllLocations(). Every caller receives this same instance, and it is
     * cleared on the next call.
     */
    private final ArrayList cachedLocations = new ArrayList();

    private ArrayList<MIGroup> groups;
    /**
     * Group index to key for venues, buildings and categories, in the order that buildGroups()
     * assigns the indices.
     */
    private SparseArray<String> groupKeys = new SparseArray<String>();
    /**
     * Same as groupKeys, but it never receives category entries.
     */
    private SparseArray<String> groupKeysCopy = new SparseArray<String>();
    /**
     * POI type position in the list given to setPoiTypes() mapped to that type's name.
     */
    private final SparseArray<String> poiTypeNames = new SparseArray<String>();

    LocationService()
    {
        locationService = null;

        // Without the native library, none of the native-backed parts are set up and
        // locationService stays null.
        if (NativeLibLoader.isLoaded()) {
            locationService = MILocationService.create();
            initAggregateSource();
            initSourceObserver();
        }
    }
    
    /**
     * Registers each location in the id maps. A location whose id is new gets a display order from
     * the counter shared through FormatUtils, plus a sort order equal to the source id. Any later
     * sighting of the same id replaces the stored object but assigns nothing new.
     */
    private void indexLocations(List<MPLocation> locations, MPLocationSource source) {
        final int sourcePriority = source.getSourceId();
        for (int i = 0, locationsSize = locations.size(); i < locationsSize; i++) {
            final MPLocation location = locations.get(i);
            // put returns the previous value, so null means this id has never been stored before.
            if (this.locationsById.put(location.getLocationId(), location) == null) {
                // first time we see this location, assign ids & sort order
                final int displayOrder;
                // The counter is shared beyond this class, so the increment is guarded by a lock
                // on FormatUtils.class. Example: counter 41 gives display order 42.
                synchronized (FormatUtils.class) {
                    // Wraps the counter before it can overflow. After MAX_VALUE it resets to 0, so
                    // the next display order is 1.
                    if (FormatUtils.counter == Integer.MAX_VALUE) {
                        FormatUtils.counter = 0;
                    }
                    displayOrder = ++FormatUtils.counter;
                }
                location.setDisplayOrder(displayOrder);
                location.setSortOrder(sourcePriority);
            }
            // make sure we can always find a location by id
            this.locationIdsByNumericId.put(location.getDisplayOrder(), location.getLocationId());
            // External ids are optional. A null external id simply leaves the location out of
            // locationIdsByExternalId.
            final String externalId = location.getExternalId();
            if (externalId != null) {
                // One external id can collect several location ids, each once.
                if (locationIdsByExternalId.containsKey(externalId)) {
                    if (!locationIdsByExternalId.get(externalId).contains(location.getLocationId())) {
                        locationIdsByExternalId.get(externalId).add(location.getLocationId());
                    }
                } else {
                    final ArrayList<String> quadaRixIDs = new ArrayList<>();
                    quadaRixIDs.add(location.getLocationId());
                    locationIdsByExternalId.put(externalId, quadaRixIDs);
                }
            }
        }
    }

    /**
     * Builds the single observer that setLocationSources() attaches to every source. It turns
     * source callbacks into posted updates of the index and native notifications.
     */
    private void initSourceObserver() {
        if (sourceObserver != null) {
            return; // only call once
        }

        sourceObserver = new MPLocationsObserver() {

            @Override
            public final void onLocationsUpdated(List<MPLocation> locations, MPLocationSource source) {
                // Null lists and callbacks that arrive after terminate() are dropped. The list is
                // copied because the posted task runs later, while the source may reuse or change
                // its own list.
                if (locations != null && !terminated.get()) {
                    final List<MPLocation> locationsCopy = new ArrayList<>(locations);
                    // The same copy is passed as both arguments, so the spatial pass and the
                    // indexing pass see identical contents.
                    MainThread.postLocation(() -> applyUpdate(locationsCopy, locationsCopy, source));
                }
            }

            // For each location, a known one with exactly the same lat and lng skips the spatial
            // step. Otherwise its old point entry is deleted and it is inserted again. Polygons go
            // in as their bounds rectangle, and points go in as their current position.
            private void applyUpdate(List<MPLocation> lcoations, List<MPLocation> locationsCopy, MPLocationSource source) {
                for (MPLocation it: lcoations) { // MAKE SURE WE CALL equals() METHOD IN LOCATION HERE
                    // Positions are compared as exact doubles, so any change in lat or lng
                    // re-inserts the location, in place of its entry at the last position.
                    if (LocationService.this.lastPositions.containsKey(it)) {
                        final MPLatLng latLng = LocationService.this.lastPositions.get(it);
                        if (latLng.getLat() == it.getPosition().getLat() &&
                                latLng.getLng() == it.getPosition().getLng()) {
                            continue;
                        }
                        // The delete must use the coordinates the entry was stored with, which is
                        // why they come from lastPositions rather than from the location's current
                        // position.
                        LocationService.this.spatialIndex = LocationService.this.spatialIndex.delete(it, Geometries.pointGeographic(latLng.getLng(), latLng.getLat()));
                    }

                    if (it.getGeometry() instanceof MPPolygonGeometry) {
                        final MICoordinateBounds bounds = ((MPPolygonGeometry)it.getGeometry()).getCoordinateBounds();
                        final com.github.davidmoten.rtree.geometry.Rectangle rect = Geometries.rectangleGeographic(
                                bounds.getSouthwest().getLng(),
                                bounds.getSouthwest().getLat(),
                                bounds.getNortheast().getLng(),
                                bounds.getNortheast().getLat());
                        LocationService.this.lastPositions.put(it, new MPLatLng(it.getPosition().getLatLng()));
                        // Deleting the rectangle before adding it removes any entry with these
                        // same bounds, so repeated updates of an unmoved polygon do not stack up
                        // duplicate entries.
                        LocationService.this.spatialIndex = LocationService.this.spatialIndex.delete(it, rect).add(it, rect);
                    } else {
                        LocationService.this.lastPositions.put(it, new MPLatLng(it.getPosition().getLatLng()));
                        LocationService.this.spatialIndex = LocationService.this.spatialIndex.add(it, Geometries.pointGeographic(it.getPosition().getLng(), it.getPosition().getLat()));
                    }
                }

                // Runs before the conversion below, so every location in the update is already in
                // the id maps with a display order when toMILocation is called.
                indexLocations(locationsCopy, source);

                final ArrayList<MILocation> milocations = new ArrayList<>(locationsCopy.size());

                for (MPLocation it : locationsCopy) { // MAKE SURE WE CALL equals() METHOD IN LOCATION HERE
                    final MILocation quadaRixLocation = it.toMILocation(LocationService.this);
                    // Removing before adding keeps one entry for MILocations that compare equal,
                    // and the later one in the update wins.
                    milocations.remove(quadaRixLocation);
                    milocations.add(quadaRixLocation);
                }

                // Every observer sees aggregateSource as the origin, whichever real source sent
                // the update.
                for (MILocationsObserver observer : (ArrayList<MILocationsObserver>)LocationService.this.locationsObservers) {
                    observer.onLocationsUpdated(milocations, LocationService.this.aggregateSource);
                }
            }

            @Override
            public final void onLocationsDeleted(List<MPLocation> locations, MPLocationSource source) {
                if (locations != null && !terminated.get()) {
                    final List<MPLocation> locationsCopy = new ArrayList<>(locations);
                    // Deletes follow the same path as updates: a copy is made and the work is
                    // posted to the location thread.
                    MainThread.postLocation(() -> applyDelete(locationsCopy, source));
                }
            }

            // A polygon is taken out of the R-tree by its bounds rectangle, and only when its
            // geometry still has a position. Any other location is taken out by its current point,
            // which must equal the point it was inserted at for the delete to match.
            private void applyDelete(List<MPLocation> locations, MPLocationSource source) {
                for (MPLocation it: locations) { // MAKE SURE WE CALL equals() METHOD IN LOCATION HERE
                    if (it.getGeometry() instanceof MPPolygonGeometry) {
                        if (((MPPolygonGeometry) it.getGeometry()).getPosition() != null) {
                            final MICoordinateBounds bounds = ((MPPolygonGeometry)it.getGeometry()).getCoordinateBounds();
                            final com.github.davidmoten.rtree.geometry.Rectangle rect = Geometries.rectangleGeographic(
                                    bounds.getSouthwest().getLng(),
                                    bounds.getSouthwest().getLat(),
                                    bounds.getNortheast().getLng(),
                                    bounds.getNortheast().getLat());
                            LocationService.this.lastPositions.remove(it);
                            LocationService.this.spatialIndex = LocationService.this.spatialIndex.delete(it, rect);
                        }
                    } else {
                        LocationService.this.lastPositions.remove(it);
                        LocationService.this.spatialIndex = LocationService.this.spatialIndex.delete(it, Geometries.pointGeographic(it.getPosition().getLng(), it.getPosition().getLat()));
                    }
                }

                for (MPLocation loc : locations) {
                    LocationService.this.locationsById.remove(loc.getLocationId());
                    LocationService.this.locationIdsByNumericId.remove(loc.getDisplayOrder());
                    if (loc.getExternalId() != null) {
                        // This removes the whole external-id entry, including the ids of other
                        // locations that share that external id.
                        LocationService.this.locationIdsByExternalId.remove(loc.getExternalId());
                    }
                }
                
                // Observers are told about deletions by display order, the same integer the native
                // service uses for each location.
                final ArrayList<Integer> deletedLocations = new ArrayList<>(locations.size());
                for (MPLocation it : locations) {
                    deletedLocations.add(it.getDisplayOrder());
                }
                for (MILocationsObserver observer : (ArrayList<MILocationsObserver>)LocationService.this.locationsObservers) {
                    observer.onLocationsDeleted(deletedLocations, LocationService.this.aggregateSource);
                }
            }

            @Override
            public final void onStatusChanged(MPLocationSourceStatus status, MPLocationSource source) {
                // The status and source passed in are ignored. The combined status is always
                // recomputed from every source.
                MainThread.postLocation(this::updateStatus);
            }

            // Counts the sources per status. If all share one status, that status wins. Otherwise
            // any source still initialising gives INITIALISING, none available gives UNAVAILABLE,
            // and anything else gives AVAILABLE. Example: 1 UNAVAILABLE plus 1 NOT_INITIALIZED
            // gives UNAVAILABLE. With an empty list every count equals 0, so the first test yields
            // UNAVAILABLE.
            private void updateStatus() {
                MPLocationSourceStatus newStatus;
                if (LocationService.this.locationSources == null) {
                    newStatus = MPLocationSourceStatus.NOT_INITIALIZED;
                } else {
                    final int numSources = LocationService.this.locationSources.size();
                    int unvailable = 0, initing = 0, notinit = 0, avail = 0;
                    for (MPLocationSource source : (ArrayList<MPLocationSource>)LocationService.this.locationSources) {
                        switch (source.getStatus()) {
                            case NOT_INITIALIZED:
                                ++notinit;
                                break;
                            case UNAVAILABLE:
                                ++unvailable;
                                break;
                            case INITIALISING:
                                ++initing;
                                break;
                            // AVAILABLE, and any status not listed above, counts as available.
                            default:
                                ++avail;
                                break;
                        }
                    }

                    if (unvailable == numSources) {
                        newStatus = MPLocationSourceStatus.UNAVAILABLE;
                    } else if (initing == numSources) {
                        newStatus = MPLocationSourceStatus.INITIALISING;
                    } else if (notinit == numSources) {
                        newStatus = MPLocationSourceStatus.NOT_INITIALIZED;
                    } else {
                        if (initing > 0) {
                            newStatus = MPLocationSourceStatus.INITIALISING;
                        } else if (avail == 0) {
                            newStatus = MPLocationSourceStatus.UNAVAILABLE;
                        } else {
                            newStatus = MPLocationSourceStatus.AVAILABLE;
                        }
                    }
                }

                if (newStatus != LocationService.this.sourceStatus) {
                    LocationService.this.sourceStatus = newStatus;
                }
            }
        };
    }

    /**
     * Builds the MILocationSource handed to the native service. It merges every real source into
     * one list and reports the combined sourceStatus.
     */
    private void initAggregateSource() {
        this.sourceStatus = MPLocationSourceStatus.NOT_INITIALIZED;
        
        this.aggregateSource = new MILocationSource() 
        {
            @Override
            public final int sourceId() {
                return 0; // aggregate source is always priority zero
            }

            @Override
            public final void addLocationsObserver(MILocationsObserver observer) {
                // Removing before adding prevents duplicates and moves a re-added observer to the
                // end of the notification order.
                if (observer != null) {
                    LocationService.this.locationsObservers.remove(observer);
                    LocationService.this.locationsObservers.add(observer);
                }
            }

            @Override
            public final ArrayList<MILocation> getLocations() {
                // Until QuadaRix has started, the native service is given an empty list rather
                // than partial data.
                if (!QuadaRix.hasStarted()) { 
                    return new ArrayList<MILocation>(512); /* empty list until QuadaRix has started */
                }
                // Sums the sizes to presize the result, falling back to 512 when the sum is zero.
                // This calls getLocations() on each source twice.
                int capacity = 0;
                for (MPLocationSource source : (ArrayList<MPLocationSource>) LocationService.this.locationSources) {
                    capacity += source.getLocations().size();
                }
                final ArrayList<MILocation> quadaRixLocations = new ArrayList<>(capacity > 0 ? capacity : 512);
                for (MPLocationSource source : (ArrayList<MPLocationSource>) LocationService.this.locationSources) {
                    final List<MPLocation> locations = source.getLocations();
                    // Indexing here ensures that every location handed to the native service has a
                    // display order that queryLocations() can map back.
                    LocationService.this.indexLocations(locations, source);
                    for (MPLocation it: locations) {
                        quadaRixLocations.add(it.toMILocation(LocationService.this));
                    }
                }
                return quadaRixLocations;
            }

            @Override
            public final void removeLocationsObserver(MILocationsObserver observer) { 
                if (observer != null) {
                    LocationService.this.locationsObservers.remove(observer);
                }
            }

            @Override
            public final MILocationSourceStatus status() {
                // Anything other than the three named states, UNAVAILABLE included, is reported as
                // UNAVAILABLE.
                switch (LocationService.this.sourceStatus) {
                    case AVAILABLE:
                        return MILocationSourceStatus.AVAILABLE;

                    case INITIALISING:
                        return MILocationSourceStatus.INITIALISING;

                    case NOT_INITIALIZED:
                        return MILocationSourceStatus.NOT_INITIALIZED;

                    default:
                        return MILocationSourceStatus.UNAVAILABLE;
                }
            }
        };
    }

    /**
     * A type's index is its position in the list. Names are stored as given, while
     * indexOfPoiType() lowercases its argument, so only names stored in lowercase can ever match.
     */
    final void setPoiTypes(List<MPPOIType> poiTypes) {
        this.poiTypeNames.clear();
        for (int i = 0; i < poiTypes.size(); ++i) {
            this.poiTypeNames.put(i, poiTypes.get(i).getName());
        }
    }

    final MPLocationSourceStatus getStatus() {
        return this.sourceStatus;
    }

    final List<MPLocationSource> getLocationSources() {
        // A read-only view of the live list, so later changes to the sources show through it.
        return Collections.unmodifiableList(this.locationSources);
    }

    final boolean hasLocationSources() {
        return !this.locationSources.isEmpty();
    }

    /**
     * Synchronized because every caller shares cachedLocations. The list returned is emptied and
     * refilled by the next call.
     */
    final synchronized List<MPLocation> getAllLocations() {
        this.cachedLocations.clear();
        for (MPLocationSource locationSource : (ArrayList<MPLocationSource>)this.locationSources) {
            this.cachedLocations.addAll(locationSource.getLocations());
        }
        return this.cachedLocations;
    }

    final void terminate() {
        // Setting the flag first lets tasks that are already posted stop before they touch the
        // state torn down below.
        this.terminated.set(true); // WARNING: Background threads that deliver Locations or Filter results (who are scheduled to run on main thread) will check this variable!
    
        if (this.locationSources != null) {
            for (MPLocationSource source: (ArrayList<MPLocationSource>)this.locationSources) {
                source.terminate();

                // The live source is ended together with the MPQuadaRixLocationSource. The
                // check below covers a live source that was never among locationSources.
                if (source instanceof MPQuadaRixLocationSource && this.liveLocationSource != null) {
                    liveLocationSource.terminate();
                    this.liveLocationSource = null;
                }
            }
            // The list is emptied before being nulled, so anyone still holding it through
            // getLocationSources() sees no sources.
            locationSources.clear();
            this.locationSources = null;
        }

        // Covers a live source created by getLiveLocationSource() that was never part of the
        // source list.
        if (this.liveLocationSource != null) {
            liveLocationSource.terminate();
            this.liveLocationSource = null;
        }
    }

    /**
     * Checks keys 0 to size-1, which match the positions written by setPoiTypes(). It returns -1
     * for null or for no match.
     */
    final int indexOfPoiType(String poiType) {
        if (poiType == null) {
            return -1;
        }
        poiType = poiType.toLowerCase(Locale.ROOT);
        for (int i = 0; i < poiTypeNames.size(); ++i) {
            String it = poiTypeNames.get(i);
            if ((it != null) && (it.equals(poiType))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Releases the geometry of every location in every source, whatever venue id is passed.
     */
    final void resetLocations(String venueId) {
        //  Release location geometries
        for (MPLocationSource source : (ArrayList<MPLocationSource>) this.locationSources) {
            for (MPLocation location : source.getLocations()) {
                location.releaseGeometry();
            }
        }
    }

    /**
     * Created lazily and then reused. The app context is held weakly.
     */
    final MPLocationSource getLiveLocationSource() {
        if (this.liveLocationSource == null) {
            this.liveLocationSource = new MPQuadaRixLiveLocationSource(new WeakReference<>(QuadaRix.getAppContext()));
        }
        return this.liveLocationSource; 
    }

    final MPLocation getLocationById(String locationId) {
        // Null and empty ids both return null without touching the map.
        if (TextUtils.isEmpty(locationId)) {
            return null;
        }
        return locationsById.get(locationId);
    }

    /**
     * Assigns contiguous group indices: venues first, then buildings, then categories. Example: 2
     * venues, 3 buildings and 1 category give venues 0-1, buildings 2-4 and the category 5. Each
     * index is written back to the model object. The native service gets the groups only if no
     * termination happens between phases. A QuadaRixException leaves the groups partly rebuilt.
     */
    final void buildGroups(final List<MPVenue> venues, final List<MPBuilding> buildings, final List<MPCategory> categories) {
        // Builds the groups of venues, buildings and categories and hands them to the location service
        Preconditions.checkLocationOrRenderThread();
        if (this.terminated.get()) {
            return;
        }
        final int numVenues = venues.size(), numBuildings = buildings.size(), numCategories = categories.size();
        final int capacity = numVenues + numBuildings + numCategories;
        if (this.groupKeys == null) {
            this.groupKeys = new SparseArray<String>(capacity);
            // The copy never holds categories, so it is sized without them.
            this.groupKeysCopy = new SparseArray<String>(capacity-numCategories);
        } else {
            this.groupKeys.clear();
            this.groupKeysCopy.clear();
        }
        if (this.groups == null) {
            this.groups = new ArrayList<MIGroup>(capacity);
        } else {
            this.groups.clear();
        }
        final String language = LanguageManager.getInstance().getLanguage();
        if (language == null) {
            throw new QuadaRixException("Current language is null, when it shouldn't be! Please report this issue to MapsPeople");
        }

        int numGroups = 0;

        for (MPVenue venue: venues) {
            final String venueAdminId = venue.getAdministrativeId();
            if (venueAdminId == null) {
                throw new QuadaRixException("Venue name is null, when it shouldn't be! Please report this issue to MapsPeople");
            }
            this.groupKeys.put(numGroups, venueAdminId);
            this.groupKeysCopy.put(numGroups, venueAdminId);
            venue.index = numGroups++;
            final String[] originalAliases = venue.getVenueInfo().getAliases();
            final ArrayList<String> aliases;
            if (originalAliases != null) {
                aliases = new ArrayList<>(originalAliases.length);
                // Aliases are copied in reverse order, so the last alias in the source array comes
                // first.
                for (int i = originalAliases.length - 1; i >= 0 ; --i) {
                    String alias = originalAliases[i];
                    if (alias == null) {
                        throw new QuadaRixException("Venue alias is null, when it shouldn't be! Please report this issue to MapsPeople");
                    }
                    aliases.add(alias);
                }
            } else {
                aliases = new ArrayList<String>(0);
            }
            final ArrayList<MITextProperty> nameProperties = new ArrayList<>(1);
            nameProperties.add(new MITextProperty(language, "name", venueAdminId));
            final EnumSet<MILocationStatus> locationStatus = EnumSet.of(MILocationStatus.ACTIVE);
            final MIGroup group = new MIGroup(venue.index, aliases, nameProperties, locationStatus);
            this.groups.add(group);
        }

        if (this.terminated.get()) {
            return;
        }

        for (MPBuilding building: buildings) {
            final String[] originalAliases = building.getAliases();
            final ArrayList<String> aliases;
            if (originalAliases != null) {
                aliases = new ArrayList<>(originalAliases.length);
                for (int i = originalAliases.length - 1; i >= 0 ; --i) {
                    String alias = originalAliases[i];
                    if (alias == null) {
                        throw new QuadaRixException("Building alias is null, when it shouldn't be! Please report this issue to MapsPeople");
                    }
                    aliases.add(alias);
                }
            } else {
                aliases = new ArrayList<String>(0);
            }
            final String buildingAdminId = building.getAdministrativeId();
            if (buildingAdminId == null) {
                throw new QuadaRixException("Building admin id is null, when it shouldn't be! Please report this issue to MapsPeople");
            }
            this.groupKeys.put(numGroups, buildingAdminId);
            this.groupKeysCopy.put(numGroups, buildingAdminId);
            // extraFlags holds the building's group index
            building.extraFlags = numGroups++;
            final ArrayList<MITextProperty> nameProperties = new ArrayList<>();
            nameProperties.add(new MITextProperty(language, "name", buildingAdminId));
            final EnumSet<MILocationStatus> locationStatus = EnumSet.of(MILocationStatus.ACTIVE);
            final MIGroup group = new MIGroup(building.extraFlags, aliases, nameProperties, locationStatus);
            this.groups.add(group);
        }
        if (this.terminated.get()) {
            return;
        }
        for (MPCategory category: categories) {
            // Only the category value is checked for null. A null key is stored in groupKeys as
            // is, and indexOfGroupKey() skips it.
            final String categoryKey = category.getKey();
            final String categoryValue = category.getValue();
            if (categoryValue == null) {
                throw new QuadaRixException("Category value is null, when it shouldn't be! Please report this issue to MapsPeople");
            }
            this.groupKeys.put(numGroups, categoryKey);
            category.index = numGroups++;
            final ArrayList<MITextProperty> nameProperties = new ArrayList<>();
            nameProperties.add(new MITextProperty(language, "name", categoryValue));
            final EnumSet<MILocationStatus> locationStatus = EnumSet.of(MILocationStatus.ACTIVE);
            final MIGroup group = new MIGroup(category.index, new ArrayList<String>(0), nameProperties, locationStatus);
            this.groups.add(group);
        }
        if (this.terminated.get()) {
            return;
        }
        // Reached only when all three loops finished without termination.
        this.locationService.setGroups(this.groups);
    }
    
    /**
     * Scans from the highest index down, so when keys repeat the later group wins. Example: venue
     * key "hq" at 0 and category key "HQ" at 5 returns 5. valueAt(i) equals the value for key i
     * because buildGroups() writes keys 0..n-1 without gaps.
     */
    final int indexOfGroupKey(String groupKey) {
        if (groupKey == null) {
            return -1;
        }
        groupKey = groupKey.toLowerCase(Locale.ROOT);
        for (int i = this.groupKeys.size()-1; i >=0 ; --i) {
            String it = groupKeys.valueAt(i);
            if ((it != null) && (it.equalsIgnoreCase(groupKey))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Detaches both observers from the old sources and stores the new sources without duplicates,
     * falling back to the live source when none are given. It then attaches both observers to each
     * source and registers the aggregate source with the native service.
     */
    final void setLocationSources(List<MPLocationSource> newLocationSources, MPLocationsObserver onLocationsUpdatedListener, final OnResultReadyListener onLocationSourceChangedListener) {
        if (!this.locationSources.isEmpty()) {
            for (MPLocationSource ls : (ArrayList<MPLocationSource>)this.locationSources) {
                ls.removeLocationsObserver(onLocationsUpdatedListener);
                ls.removeLocationsObserver(this.sourceObserver);
            }
            this.locationSources.clear();
        }

        if ((newLocationSources != null) && (newLocationSources.size() > 0)) {
            for (MPLocationSource source : newLocationSources) {
                // Duplicate sources in the argument are kept only once, so each source gets each
                // observer once.
                if (this.locationSources.contains(source) == false) {
                    this.locationSources.add(source);
                }
            }
        } else // no sources were set. The live source are then added as a source.
        {
            final MPLocationSource source = this.getLiveLocationSource();
            this.locationSources.remove(source);
            this.locationSources.add(source);
        }
        
        for (MPLocationSource source : (ArrayList<MPLocationSource>)this.locationSources) {
            // Removing before adding means a source that already had this observer does not get it
            // twice.
            source.removeLocationsObserver(onLocationsUpdatedListener);
            source.addLocationsObserver(onLocationsUpdatedListener);

            source.removeLocationsObserver(this.sourceObserver);
            source.addLocationsObserver(this.sourceObserver);
        }

        // The native service is given a fresh list holding only the aggregate source on every
        // call, so it never sees the individual sources.
        locationService.registerLocationSources(new ArrayList(Collections.singletonList(this.aggregateSource)));

        // With isRefresh false, the listener is called here only when no
        // MPQuadaRixLocationSource is among the sources.
        waitForLiveSource(false, onLocationSourceChangedListener);
    }
    
    // ==============================================================================================
    // LOCATION QUERIES
    // ==============================================================================================

    final void waitForLiveSource(final boolean isRefresh, final OnResultReadyListener onLocationSourceChanged) {
        // With an empty source list the listener is never called. When several
        // MPQuadaRixLocationSource entries exist, the last one is used.
        if (this.locationSources.isEmpty() == false) {
            // Holds the last MPQuadaRixLocationSource found in the list, or null if there is none.
            MPQuadaRixLocationSource liveLocationSource = null;
            for (MPLocationSource source : (ArrayList<MPLocationSource>)this.locationSources) {
                if (source instanceof MPQuadaRixLocationSource) {
                    liveLocationSource = (MPQuadaRixLocationSource)source;
                }
            }

            // If the locationsources contains a MPQuadaRixLocationSource,
            // we have to wait for it to initialize before locations can be returned by the locationservice:
            if (isRefresh && (liveLocationSource != null)) {
                final MPQuadaRixLocationSource locationSource = liveLocationSource;
                switch (locationSource.getStatus()) {
                    case AVAILABLE:
                        // The source is already loaded, so the caller is told it is ready right
                        // away.
                        locationSource.notifyReady(onLocationSourceChanged);
                        break;

                    case UNAVAILABLE:
                        // The error is reported at once, and the fall-through then installs a
                        // listener as well. A later AVAILABLE therefore calls the same callback a
                        // second time, with null.
                        onLocationSourceChanged.onResultReady(new MIError(MIErrorEnum.DATALOADER_LOCATIONS_NETWORK_ERROR));
                        // falls through: keep listening for a later status change
                    default:
                        // A temporary listener. On AVAILABLE it indexes the source's locations
                        // before reporting success, so query results can be resolved. It removes
                        // itself after AVAILABLE or UNAVAILABLE, and any other status leaves it
                        // waiting.
                        locationSource.setInternalOnStatusChangeListener((newStatus, oldStatusordinal) -> {
                            if (newStatus == MPLocationSourceStatus.AVAILABLE) {
                                indexLocations(locationSource.getLocations(), locationSource);
                                onLocationSourceChanged.onResultReady(null);
                                locationSource.setInternalOnStatusChangeListener(null); // Remove temporary status changed listener:
                            } else if (newStatus == MPLocationSourceStatus.UNAVAILABLE) {
                                onLocationSourceChanged.onResultReady(new MIError(MIErrorEnum.DATALOADER_LOCATIONS_NETWORK_ERROR));
                                locationSource.setInternalOnStatusChangeListener(null); // Remove status changed listener:
                            }
                        });
                        break;
                }
            }

            if(liveLocationSource == null){
                // With no MPQuadaRixLocationSource there is nothing to wait for, so success is
                // reported straight away.
                onLocationSourceChanged.onResultReady(null);
            }
        }
    }

    // locationsById, locationIdsByNumericId and locationService are accessed here
    final List<MPLocation> queryLocations(MPQuery query, MPFilter filter) {
        // The native service returns display orders, which are mapped to ids and then to
        // locations, keeping the native order. A display order with no id is skipped silently,
        // while an id missing from the store is logged and skipped.
        Preconditions.checkLocationOrRenderThread();
        final HashMap<String,MPLocation> locationsById = this.locationsById;
        final SparseArray<String> locationIdsByNumericId = this.locationIdsByNumericId;
        final ArrayList<Integer> jniLocations = this.locationService.getLocations(query.criteria, filter.criteria);
        final ArrayList<MPLocation> locations = new ArrayList<MPLocation>(jniLocations.size());
        for (Integer it: jniLocations) {
            final String locationId = locationIdsByNumericId.get(it);
            if (locationId == null) {
                continue;
            }
            final MPLocation location = locationsById.get(locationId);
            if (location == null) {
                MPDebugLog.LogE("e2", "SHOULDN'T REFER TO LOCATION ID " + locationId + " THAT ARE NOT IN STORE");
                continue;
            }
            locations.add(location);
        }
        return locations;
    }

    // An external ID can refer to zero or more QuadaRix locations;
    // all of them are added to the returned list.
    final List<MPLocation> getLocationsByExternalIds(List<String> externalIds) {
        // Unknown external ids add nothing, and a repeated external id adds its locations again.
        // An id no longer in locationsById adds a null entry, because getLocationById() returns
        // null for it.
        final ArrayList<MPLocation> locations = new ArrayList<>();
        for (String externalId: externalIds) {
            if (locationIdsByExternalId.containsKey(externalId)) {
                final List<String> quadaRixIds = locationIdsByExternalId.get(externalId);
                if (quadaRixIds != null) {
                    for (String quadaRixId: quadaRixIds) {
                        locations.add(getLocationById(quadaRixId));
                    }
                }
            }
        }
        return locations;
    }

    final void fetchLocationsForFilters(final List<MPFilter> filters, final LocationsReadyCallback locationsReady) {
        // The caller's thread is recorded now, because the results are produced later on the
        // location thread.
        final boolean isMainThread = MainThread.isMainThread();
        MainThread.postLocation(() -> deliverFilterResults(locationsReady, filters, isMainThread));
    }

    /**
     * Runs one query per filter, with an empty MPQuery, and builds one result list per filter in
     * filter order. If terminate() happens between filters, it returns without calling the
     * callback.
     */
    private void deliverFilterResults(LocationsReadyCallback locationsReady, List filters, boolean isMainThread) {
        if (locationsReady != null) {
            final ArrayList<List<MPLocation>> result = new ArrayList<List<MPLocation>>();
            final List<List<MPLocation>> constResult = result;
            final MPQuery dummyQuery = new MPQuery.Builder().build();
            for (MPFilter filter : (List<MPFilter>) filters) {
                if (this.terminated.get()) {
                    return;
                }
                result.add(queryLocations(dummyQuery, filter));
            }

            // Callers on the main thread get results through the main looper, and all other
            // callers through the main queue.
            if (isMainThread) {
                MainThread.postMainLooper(() -> locationsReady.onLocationsReady(constResult, null));
            } else {
                MainThread.postMainQueue(() -> locationsReady.onLocationsReady(constResult, null));
            }
        }
    }

    final void queryLocationsAsync(MPQuery query, MPFilter filter, final OnLocationsReadyListener locationsReady) {
        final boolean isMainThread = MainThread.isMainThread();
        // A null query or filter is replaced by an empty default, so queryLocations() always has
        // criteria to read.
        final MPQuery rawQuery = query == null ? new MPQuery() : query;
        final MPFilter rawFilter = filter == null ? new MPFilter() : filter;
        MainThread.postLocation(() -> deliverQueryResults(locationsReady, rawQuery, rawFilter, isMainThread));
    }

    private void deliverQueryResults(OnLocationsReadyListener locationsReady, MPQuery rawQuery, MPFilter rawFilter, boolean isMainThread) {
        if (locationsReady != null) {
            final List<MPLocation> result = this.queryLocations(rawQuery, rawFilter);
            if (this.terminated.get()) { // terminate() may have been called meanwhile
                return;
            }

            if (isMainThread) {
                MainThread.postMainLooper(() -> locationsReady.onLocationsReady(result, null));
            } else {
                MainThread.postMainQueue(() -> locationsReady.onLocationsReady(result, null));
            }
        }
    }
    
    /**
     * Empties the id maps, the group keys and the location buffer, and asks each source to clear
     * its own cache. The R-tree, lastPositions and the external-id map are left unchanged.
     */
    final void clearCaches() {
        this.locationsById.clear();
        this.locationIdsByNumericId.clear();
        this.groupKeys.clear();
        this.groupKeysCopy.clear();
        this.cachedLocations.clear();
        for (MPLocationSource source : (ArrayList<MPLocationSource>)this.locationSources) {
            source.clearCache();
        }
    }

    /**
     * Entries whose geometry intersects the rectangle get distance 0, which is within the 0.1
     * limit. All others get MAX_VALUE and are left out. The capacity of 100 is only an initial
     * size.
     */
    final List<MPLocation> getLocationsInRectangle(Rectangle rectangle) {
        final List<MPLocation> result = new ArrayList<>(100);

        // Query the R-tree for intersecting locations.
        spatialIndex.search(rectangle, 0.1, (geometry, rect) -> {
            if (geometry.intersects(rect)) {
                return 0.0;
            } else {
                return Double.MAX_VALUE;
            }
        }).forEach(locationEntry -> result.add(locationEntry.value()));

        return result;
    }

    /**
     * Takes the locations inside the map extent and then removes those on other floors in place.
     * Example: [A floor 1, B floor 2] with floorIndex 2: A is removed at i=0, i becomes -1 and
     * then 0 again, so B is checked next rather than skipped.
     */
    final List<MPLocation> getLocationsOnFloor(MPMapExtend mapExtend, int floorIndex) {
        final List<MPLocation> locations = getLocationsInRectangle(Geometries
                .rectangleGeographic(
                        mapExtend.toLatLngBounds().getSouthWest().getLng(),
                        mapExtend.toLatLngBounds().getSouthWest().getLat(),
                        mapExtend.toLatLngBounds().getNorthEast().getLng(),
                        mapExtend.toLatLngBounds().getNorthEast().getLat()));

        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i).getFloorIndex() != floorIndex) {
                locations.remove(i);
                i--;
            }
        }

        return locations;
    }
}
