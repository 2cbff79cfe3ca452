/*
 * Keeps one list of map locations per data key and fills it by merging two sources: locations
 * loaded through a LocationListCacheLoader, and venue, building and floor locations built from the
 * QuadaRix venue and building collections. A load starts in requestLoad, which runs startLoad on a
 * new thread. The loader answers through locationsCallback, which calls fetchVenueData and then
 * buildLocations, and then merges both results with the add, update and delete helpers. Every
 * change is pushed to the registered observers, and the status is updated last. The location map
 * and the three helpers synchronize on this instance, the status field on the static statusLock,
 * and the observer list on itself.
 */
package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.errors.MIError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The internal LocationSource used in QuadaRix.
 * The source combines the loaded locations with locations built from the venues, buildings and floors.
 */
public class MPQuadaRixLocationSource implements MPLocationSource
{
    private final static String TAG = "MPQuadaRixLocationSource";

    /**
     * Public constant with value 0.
     */
    public final static int defaultCode = 0;
    /**
     * Static lock, so it is shared by every instance of this class; it only guards reads and
     * writes of the status field.
     */
    private final static Object statusLock = new Object();
    /**
     * Set by terminate and checked before a load thread starts, in startLoad and in
     * fetchVenueData; once true it is never reset here.
     */
    private final AtomicBoolean terminated;

    private LocationListCacheLoader dataLoader;
    /**
     * Receives the loader's result on the load thread and drives the whole merge; resultListener
     * must already be set by startLoad before this runs.
     */
    private final LoadCallback<LocationCollection> locationsCallback = new LoadCallback<LocationCollection>()
    {
        @Override
        public final void onResult( LocationCollection locationCollection, MIError error )
        {
            // A null collection sets UNAVAILABLE and returns here, before lastError is set and
            // without invoking resultListener.
            if ( locationCollection == null )
            {
                setStatus( MPLocationSourceStatus.UNAVAILABLE );
                return;
            }

            // Only the added list is null-checked below; the updated and deleted lists are
            // dereferenced directly, so the collection must supply non-null lists for those two.
            List<MPLocation> storedLocations = locationCollection.getAddedLocations();
            List<MPLocation> updatedLocations = locationCollection.getUpdatedLocations();
            List<String> deletedLocationIds = locationCollection.getDeletedLocationIds();

            MPDebugLog.LogD( TAG, "Got locations - continue(1) - Got error: " + error );

            // A copy of the error is kept in lastError, which is what resultListener later
            // receives on both branches.
            lastError = error != null ? new MIError( error ) : null;

            final boolean addExcludeVenueLocations = storedLocations != null && !storedLocations.isEmpty();
            final boolean updateExcludeVenueLocations = !updatedLocations.isEmpty();
            final boolean deleteExcludeVenueIds = !deletedLocationIds.isEmpty();
            final boolean success = error == null;

            if ( success )
            {
                // The venue-derived lists arrive in this lambda as published (added), unpublished
                // (updated) and deleted ids; all three are null when venue data is missing or the
                // sync failed, so each flag below treats null as empty.
                fetchVenueData( ( addIncludeVenueLocations, updateIncludeVenueLocations, deleteIncludeVenueIds, venueError ) -> {
                    final boolean addIncludeVenueResult = addIncludeVenueLocations != null && !addIncludeVenueLocations.isEmpty();
                    final boolean updateIncludeVenueResult = updateIncludeVenueLocations != null && !updateIncludeVenueLocations.isEmpty();
                    final boolean deleteIncludeVenueResult = deleteIncludeVenueIds != null && !deleteIncludeVenueIds.isEmpty();

                    // Each operation runs when either source has entries, for example 0 loaded
                    // additions and 4 venue locations still give addLocations true.
                    final boolean addLocations = addExcludeVenueLocations || addIncludeVenueResult;
                    final boolean updateLocations = updateExcludeVenueLocations || updateIncludeVenueResult;
                    final boolean deleteLocations = deleteExcludeVenueIds || deleteIncludeVenueResult;

                    // Replace internal collection contents.
                    if ( (addLocations || updateLocations || deleteLocations) )
                    {
                        List<MPLocation> deletedLocations = null;
                        List<MPLocation> addedLocations = null;
                        List<MPLocation> updatedLocations_r = null;

                        // Steps run in the order add, update, delete, and each notifies observers
                        // only when its helper returned a non-empty list, so an update or delete
                        // in the same batch can see locations added just before.
                        if ( addLocations )
                        {
                            addedLocations = addAndGetLocations( storedLocations, addExcludeVenueLocations, addIncludeVenueLocations, addIncludeVenueResult );
                        }
                        if ( addedLocations != null && !addedLocations.isEmpty() )
                        {
                            notifyLocationAdded( addedLocations );
                        }
                        if ( updateLocations )
                        {
                            updatedLocations_r = updateAndGetLocations( updatedLocations, updateExcludeVenueLocations, updateIncludeVenueLocations, updateIncludeVenueResult );
                        }
                        if ( updatedLocations_r != null && !updatedLocations_r.isEmpty() )
                        {
                            notifyLocationUpdated( updatedLocations_r );
                        }
                        if ( deleteLocations )
                        {
                            deletedLocations = deleteAndGetLocations( deletedLocationIds, deleteExcludeVenueIds, deleteIncludeVenueIds, deleteIncludeVenueResult );
                        }
                        if ( deletedLocations != null && !deletedLocations.isEmpty() )
                        {
                            notifyLocationDeleted( deletedLocations );
                        }

                        // AVAILABLE is set after any change, even when the venue step reported an
                        // error.
                        setStatus( MPLocationSourceStatus.AVAILABLE );
                    }
                    else
                    {
                        // With no changes at all, the status depends only on whether the current
                        // data key already holds a non-empty list.
                        if ( locationsByVenue.get( QuadaRix.resolveCurrentDataKey() ) != null && !locationsByVenue.get( QuadaRix.resolveCurrentDataKey() ).isEmpty() )
                        {
                            setStatus( MPLocationSourceStatus.AVAILABLE );
                        }
                        else
                        {
                            setStatus( MPLocationSourceStatus.UNAVAILABLE );
                        }
                    }

                    // Called on success with lastError, which is null here since this branch runs
                    // only when error was null; venueError is not passed on.
                    if ( resultListener != null )
                    {
                        MPDebugLog.LogI( TAG, "Invoking listener (1)" );
                        resultListener.onResultReady( lastError );
                    }
                } );
            }
            else
            {
                // A loader error skips the venue step and its merge entirely; the listener still
                // gets the error.
                setStatus( MPLocationSourceStatus.UNAVAILABLE );

                MPDebugLog.LogI( TAG, "onLocationsReady( updated ): " + "status: " + currentStatus() + ", miError: " + lastError );

                if ( resultListener != null )
                {
                    MPDebugLog.LogI( TAG, "Invoking listener (2) " );
                    resultListener.onResultReady( lastError );
                }
            }
        }
    };

    /**
     * One list per data key. Reads and the add, update and delete helpers always use
     * QuadaRix.resolveCurrentDataKey().
     */
    private final HashMap<String, List<MPLocation>> locationsByVenue = new HashMap<>(1);
    /**
     * Raw list of MPLocationsObserver instances, used as its own lock; callbacks iterate over
     * copies from observerSnapshot, so observers may add or remove themselves while being
     * notified.
     */
    private final ArrayList observers = new ArrayList(1);

    /**
     * The thread of the last started load; requestLoad starts a new one only when this is null or
     * no longer alive.
     */
    private Thread loadThread;
    /**
     * Set on the load thread by startLoad and read by locationsCallback; each load replaces the
     * listener of the previous one.
     */
    private OnResultReadyListener resultListener;
    private MPLocationSourceOnStatusChangedListener statusListener;
    private MPLocationSourceStatus status;
    private MIError lastError;

    /**
     * Starts in NOT_INITIALIZED, so the first getLocations or refreshLocations call triggers a
     * load.
     */
    public MPQuadaRixLocationSource( WeakReference<Context> contextRef )
    {
        terminated = new AtomicBoolean();
        dataLoader = new LocationListCacheLoader( contextRef, QuadaRix.getAPIKey(), QuadaRix.getLanguage() );
        status = MPLocationSourceStatus.NOT_INITIALIZED;
    }

    /**
     * Reads status under statusLock so a value written on the load thread is seen by other
     * threads.
     */
    private MPLocationSourceStatus currentStatus()
    {
        MPLocationSourceStatus currentStatus;

        synchronized ( statusLock )
        {
            currentStatus = status;
        }

        return currentStatus;
    }

    /**
     * Null observers are ignored.
     */
    @Override
    public void addLocationsObserver( MPLocationsObserver observer )
    {
        if ( observer != null )
        {
            synchronized ( observers )
            {
                // Removing first keeps each observer in the list once; re-adding an observer moves
                // it to the end of the notification order.
                observers.remove( observer );   // Duplicate preventer.
                observers.add( observer );
            }
        }
    }

    /**
     * Passes cacheOnly false, so a reload also starts when the source is already AVAILABLE or
     * UNAVAILABLE, but not while INITIALISING.
     */
    final void refreshLocations( final OnResultReadyListener resultReadyListener )
    {
        requestLoad( false, resultReadyListener );
    }

    @Override
    public int getSourceId()
    {
        // Fixed identifier for this source.
        return 51966;
    }

    /**
     * Empties the per-key lists under the same lock the helpers use, then clears the loader's
     * memory cache; the status is left unchanged.
     */
    @Override
    public void clearCache()
    {
        synchronized ( this )
        {
            locationsByVenue.clear();
        }
        if( dataLoader != null ){
            dataLoader.clearMemoryCache();
        }
    }

    /**
     * Returns a copy of the current data key's list, or a new empty list, so callers can change
     * the result without touching the stored data. The requestLoad call only starts a load on the
     * very first call, as cacheOnly is true; it does not wait for that load, so the first call
     * usually returns an empty list.
     */
    @Override
    public List<MPLocation> getLocations()
    {
        requestLoad( true, null );
        synchronized ( this )
        {
            List<MPLocation> localLocations = locationsByVenue.get( QuadaRix.resolveCurrentDataKey() );
            return localLocations == null ? new ArrayList<>( 0 ) : new ArrayList<>( localLocations );
        }
    }

    @Override
    public MPLocationSourceStatus getStatus()
    {
        return currentStatus();
    }

    @Override
    public void removeLocationsObserver( MPLocationsObserver observer )
    {
        if ( observer != null )
        {
            synchronized ( observers )
            {
                observers.remove( observer );
            }
        }
    }

    /**
     * For a source that is already available: tells the listener at once, without an error.
     */
    final void notifyReady( OnResultReadyListener listener )
    {
        if ( listener != null )
        {
            listener.onResultReady( null );
        }
    }

    /**
     * Receives every status change from setStatus, with -1 as its second argument.
     */
    public void setInternalOnStatusChangeListener( MPLocationSourceOnStatusChangedListener statusChangeListener )
    {
        statusListener = statusChangeListener;
    }

    /**
     * Marks the source terminated and drops the loader reference; startLoad and fetchVenueData
     * return early once the flag is set.
     */
    @Override
    public void terminate()
    {
        terminated.set( true );
        if ( dataLoader != null )
        {
            dataLoader = null;
        }
    }

    /**
     * Forwards the given list to every observer as an update without changing the stored lists.
     */
    public void updateLocations( List<MPLocation> locations )
    {
        for ( MPLocationsObserver o : observerSnapshot() )
        {
            o.onLocationsUpdated( locations, this );
        }
    }

    /**
     * Refreshes the session to match a potentially updated state of QuadaRix
     * (API key, language and applied user roles).
     * @return True if the session changed and a content synchronization was started, false if no changes were made.
     */
    final boolean refreshSession()
    {
        // Reads the loader field once, so the rest of the method works on that one instance.
        final LocationListCacheLoader loader = this.dataLoader;
        final String apiKey = QuadaRix.getAPIKey();
        final String language = QuadaRix.getLanguage();
        final List<MPUserRole> appliedRole = QuadaRix.getAppliedUserRoles();

        // The cache key combines API key, language and applied roles, so a change to any of the
        // three gives a new key and counts as a session change.
        final String fileName = PathUtils.buildCacheKey( apiKey, language, appliedRole );

        final List<MPUserRole> appliedRoles = QuadaRix.getAppliedUserRoles();

        // Comparing against the loader's current file name detects the change; an unchanged key
        // returns false without any side effect.
        if ( !loader.fileName.equals( fileName ) )
        {
            loader.userRoles = appliedRoles;
            // The cached collection is read before fileName is replaced below; when it is non-null
            // it is stored in the memory cache under the new key.
            final LocationCollection locationCollection = loader.getCachedObject();
            loader.skipNextRead = true;
            loader.fileName = fileName;
            if ( locationCollection != null )
            {
                loader.memoryCache.put( fileName, locationCollection );
            }
            // Force new data to be fetched!
            QuadaRix.synchronizeContent( null );
            // Returns true once synchronizeContent has been called, without waiting for the new
            // data.
            return true;
        }
        return false;
    }

    /**
     * Observers and the status listener are notified only when the value actually changes; setting
     * the same status twice sends nothing. The check and the write take the lock separately, and
     * the callbacks run outside it on the caller's thread.
     */
    final void setStatus( MPLocationSourceStatus status )
    {
        if ( currentStatus() != status )
        {
            synchronized ( statusLock )
            {
                this.status = status;
            }

            for ( MPLocationsObserver o : observerSnapshot() )
            {
                o.onStatusChanged( status, this );
            }

            if ( statusListener != null )
            {
                statusListener.onStatusChanged( status, -1 );
            }
        }
    }

    /**
     * Returns true when a load thread was created. By status: NOT_INITIALIZED always qualifies;
     * AVAILABLE and UNAVAILABLE qualify only when cacheOnly is false; any other status, such as
     * INITIALISING, never does.
     */
    private boolean requestLoad( boolean cacheOnly, final OnResultReadyListener resultReadyListener )
    {
        boolean requestConditionsMet = false;

        switch ( currentStatus() )
        {
            case NOT_INITIALIZED:
                requestConditionsMet = true;
                break;
            case AVAILABLE:
            case UNAVAILABLE:
                requestConditionsMet = !cacheOnly;
                break;
            default:
                break;
        }

        // Even when the conditions are met, a thread that is still alive blocks a second load.
        if ( requestConditionsMet && (loadThread == null || !loadThread.isAlive()) )
        {
            // INITIALISING is set before the thread exists, so a call arriving during the load
            // falls to the default case and is refused.
            setStatus( MPLocationSourceStatus.INITIALISING );

            Runnable task = () -> startLoad( resultReadyListener );
            loadThread = new Thread( task );

            // When terminated, the thread is created but not started, and the method still returns
            // true with the status left at INITIALISING.
            if ( terminated.get() )
            {
                return true;
            }
            loadThread.start();
            return true;
        }

        return false;
    }

    /**
     * Passes the venue-derived lists to the callback, at once or after a later sync. When
     * terminated it returns without ever calling the callback, so the merge and resultListener do
     * not run.
     */
    private void fetchVenueData( LocationsResultCallback callback )
    {
        final QuadaRix instance = QuadaRix.getInstance();
        if ( terminated.get() )
        {
            return;
        }

        final MPVenueCollection venueCollection = instance.getVenueCollection();
        final MPBuildingCollection buildings = instance.getBuildingCollection();

        // Without venue or building data, the build is deferred to a listener that QuadaRix
        // calls after syncing. Assigning pendingSyncListener replaces any listener parked earlier.
        if ( venueCollection == null || buildings == null )
        {
            // Wait until QuadaRix has synchronized the venue and building data.
            final OnSyncDataReadyListener listener = ( syncDataReadyError ) -> {
                // On a successful sync both collections are read again, because either may still
                // be null.
                if ( syncDataReadyError == null )
                {
                    MPVenueCollection syncedVenues = instance.getVenueCollection();
                    MPBuildingCollection syncedBuildings = instance.getBuildingCollection();
                    if ( syncedVenues != null && syncedBuildings != null )
                    {
                        buildLocations( syncedVenues, syncedBuildings, callback );
                    }
                    else
                    {
                        // The message text is filled only in developer mode; otherwise the error
                        // carries an empty message.
                        String msg = "";
                        if ( MPDebugLog.isDeveloperMode() )
                        {
                            final boolean isBuildingsNull = syncedBuildings == null;
                            final boolean isVenuesNull = syncedVenues == null;
                            if ( isBuildingsNull && isVenuesNull )
                            {
                                msg = "Missing building and venue data";
                            }
                            else if ( isBuildingsNull )
                            {
                                msg = "Missing building data";
                            }
                            else
                            {
                                msg = "Missing venue data";
                            }
                        }
                        // Every list argument is null on this path, which the merge lambda treats
                        // as no venue changes.
                        callback.onLocationsResult( null, null, null, new MIError( 5002, msg ) );
                    }
                }
                else
                {
                    MPDebugLog.LogE( TAG, syncDataReadyError.toString() );
                    callback.onLocationsResult( null, null, null, syncDataReadyError );
                }
            };

            MPDebugLog.LogI( "QuadaRix", "Setting onSyncVenueAndBuildingDataReadyListener: " + listener );
            // Stored on the shared QuadaRix instance, which calls it after syncing venue and
            // building data.
            instance.pendingSyncListener = listener;
        }
        else
        {
            buildLocations( venueCollection, buildings, callback );
        }
    }

    /**
     * Sorts venues, buildings and floors into published, unpublished and deleted lists by state
     * value. It makes one counting pass to size the lists and one pass to fill them, then calls
     * the callback with a null error.
     */
    private void buildLocations( MPVenueCollection venues, MPBuildingCollection buildings, LocationsResultCallback callback )
    {
        final List<MPVenue> mapsVenues = venues.getVenueList();
        final List<MPBuilding> mapsBuildings = buildings.buildings;
        int published = 0;
        int unpublished = 0;
        int deleted = 0;

        for ( MPVenue venue : mapsVenues )
        {
            // Venue states 1, 2 and 3 count toward the published, unpublished and deleted lists;
            // any other value is not counted and adds nothing below.
            final int stateValue = venue.getStateValue();
            switch ( stateValue )
            {
                case 1:
                    published++;
                    break;
                case 2:
                    unpublished++;
                    break;
                case 3:
                    deleted++;
                    break;
            }
        }

        for ( MPBuilding building : mapsBuildings )
        {
            // A building counts for itself plus each of its floors; for example, a state 1
            // building with 3 floors adds 4 to published. State 0 buildings are skipped.
            if ( building.getState() != 0 )
            {
                final int floorCount = building.getFloors().size();
                switch ( building.getState() )
                {
                    case 1:
                        published += 1 + floorCount;
                        break;
                    case 2:
                        unpublished += 1 + floorCount;
                        break;
                    case 3:
                        deleted += 1 + floorCount;
                        break;
                }
            }
        }

        final List<MPLocation> publishedLocations = new ArrayList<>( published );
        final List<MPLocation> unpublishedLocations = new ArrayList<>( unpublished );
        final List<String> toBeDeleted = new ArrayList<>( deleted );

        final List<String> errors = MPDebugLog.isDeveloperMode() ? new ArrayList<>() : null;
        for ( MPBuilding building : mapsBuildings )
        {
            // Floors are linked for every building, including state 0 ones that contribute no
            // locations.
            building.linkFloors();

            if ( building.getState() != 0 )
            {
                boolean foundVenueWithinBoundsOfBuilding = false;
                // A building is assigned to the first venue, in list order, whose area contains
                // its anchor; the break below stops the search, so each building and its floors
                // are emitted at most once.
                for ( MPVenue venue : mapsVenues )
                {
                    if ( venue.isInside( building.getAnchor() ) )
                    {
                        foundVenueWithinBoundsOfBuilding = true;
                        final List<MPFloor> floors = building.getFloors();
                        final String venueId = venue.getAdministrativeId();

                        switch ( building.getState() )
                        {
                            case 1:
                                // Building and floor locations are built with the venue's
                                // administrative id.
                                publishedLocations.add( building.getLocation( venueId ) );
                                for ( MPFloor floor : floors )
                                {
                                    publishedLocations.add( floor.toLocation( venueId ) );
                                }
                                break;

                            case 2:
                                unpublishedLocations.add( building.getLocation( venueId ) );
                                for ( MPFloor floor : floors )
                                {
                                    unpublishedLocations.add( floor.toLocation( venueId ) );
                                }
                                break;

                            case 3:
                                // Deleted buildings and floors contribute only their ids, not
                                // location objects.
                                toBeDeleted.add( building.getId() );
                                for ( MPFloor floor : floors )
                                {
                                    toBeDeleted.add( floor.getFloorId() );
                                }
                                break;
                        }
                        break;
                    }
                }

                // A building with a non-zero state and no containing venue adds nothing, so the
                // counts from the first pass exceed the filled lists; its name is collected for
                // the error log and the assertions below.
                if ( MPDebugLog.isDeveloperMode() && !foundVenueWithinBoundsOfBuilding && errors != null )
                {
                    errors.add( building.getName() );
                }
            }
        }

        // Venue locations are appended after all building and floor locations.
        for ( MPVenue venue : mapsVenues )
        {
            switch ( venue.getStateValue() )
            {
                case 1:
                    publishedLocations.add( venue.getLocation() );
                    break;

                case 2:
                    unpublishedLocations.add( venue.getLocation() );
                    break;

                case 3:
                    toBeDeleted.add( venue.getId() );
                    break;
            }
        }

        // Venue and building states are cleared once the lists are built.
        venues.clearVenueStates();
        for ( MPBuilding building : buildings.buildings )
        {
            building.resetState();
        }

        if ( MPDebugLog.isDeveloperMode() )
        {
            if ( errors != null && !errors.isEmpty() )
            {
                for ( String name : errors )
                {
                    MPDebugLog.LogE( TAG, "Error: Building \"" + name + "\" is outside a venue's boundaries. Please report this error to MapsPeople." );
                }
            }

            // Each list's size must equal its count from the first pass; the assertions fail when
            // buildings lay outside every venue or a building's floor list changed between passes.
            MPDebugLog.Assert( publishedLocations.size() == published, "Check the error message(s) printed out in the console" );
            MPDebugLog.Assert( unpublishedLocations.size() == unpublished, "Check the error message(s) printed out in the console" );
            MPDebugLog.Assert( toBeDeleted.size() == deleted, "Check the error message(s) printed out in the console" );
        }

        callback.onLocationsResult( publishedLocations, unpublishedLocations, toBeDeleted, null );
    }

    /**
     * Runs on loadThread; returns early when terminated, leaving the status at INITIALISING.
     */
    private void startLoad( final OnResultReadyListener resultReadyListener )
    {
        if ( terminated.get() )
        {
            return;
        }

        // Set listener here
        resultListener = resultReadyListener;
        // Loads under the loader's current fileName, which refreshSession may have changed; the
        // result arrives in locationsCallback.
        AbstractCacheLoader<LocationCollection> ll = dataLoader;
        ll.load( ll.fileName, locationsCallback );
    }

    /**
     * Appends loaded and venue-derived additions to the current data key's list, creating and
     * storing it when absent, and returns them as a new list. A list that already exists is
     * changed in place, which is why put runs only when the map had no entry. Returns null when
     * both flags are false.
     */
    private synchronized List<MPLocation> addAndGetLocations( List<MPLocation> excludeBuildingEntities, boolean addExcludeBuildingEntities, List<MPLocation> includeBuildingEntities, boolean addIncludeBuildingEntities )
    {
        boolean update = false;
        if ( addExcludeBuildingEntities || addIncludeBuildingEntities )
        {
            update = true;

            if ( addExcludeBuildingEntities || addIncludeBuildingEntities )
            {
                int totalCount = 0;

                if ( addExcludeBuildingEntities )
                {
                    totalCount += excludeBuildingEntities.size();
                }

                if ( addIncludeBuildingEntities )
                {
                    totalCount += includeBuildingEntities.size();
                }

                // A flag can be true with an empty list only for loaded additions, which the outer
                // flags already rule out, so totalCount is zero only in unusual input.
                if ( totalCount > 0 )
                {
                    // keep the stored locations of the current data key in sync
                    final String venueKey = QuadaRix.resolveCurrentDataKey();
                    List<MPLocation> mpLocations = this.locationsByVenue.get( venueKey );
                    if ( mpLocations == null )
                    {
                        mpLocations = new ArrayList<>( totalCount );
                    }

                    if ( addExcludeBuildingEntities && !excludeBuildingEntities.isEmpty() )
                    {
                        mpLocations.addAll( excludeBuildingEntities );
                    }

                    if ( addIncludeBuildingEntities && !includeBuildingEntities.isEmpty() )
                    {
                        mpLocations.addAll( includeBuildingEntities );
                    }

                    if ( this.locationsByVenue.get( venueKey ) == null )
                    {
                        this.locationsByVenue.put( venueKey, mpLocations );
                    }
                }
            }
        }

        if ( update )
        {
            final int count;
            // count always ends up as the sum of both list sizes; for example, 2 loaded and 3
            // venue locations give legacyCount 2, outsideCount 5 and count 5.
            final int legacyCount = addExcludeBuildingEntities ? excludeBuildingEntities.size() + 0 : 0;
            final int outsideCount = addIncludeBuildingEntities ? legacyCount + includeBuildingEntities.size() : legacyCount;

            if ( outsideCount > 0 )
            {
                count = outsideCount;
            }
            else
            {
                if ( legacyCount > 0 )
                    count = legacyCount;
                else
                    count = outsideCount;
            }

            final List<MPLocation> added = new ArrayList<>( count );

            if ( addExcludeBuildingEntities )
            {
                added.addAll( excludeBuildingEntities );
            }
            if ( addIncludeBuildingEntities )
            {
                // The returned list holds the same objects that were appended to the stored list.
                added.addAll((List) includeBuildingEntities );
            }
            return added;
        }

        return null;
    }

    /**
     * Replaces stored locations that share an id with an update, in place in the current data
     * key's list. The returned list holds every update passed in, including ones whose id matched
     * no stored location.
     */
    private synchronized List<MPLocation> updateAndGetLocations( List<MPLocation> excludeBuildingUpdates, final boolean addExcludeBuildingUpdates, List<MPLocation> includeBuildingUpdates, final boolean addIncludeBuildingUpdates )
    {
        boolean update = false;
        if ( addExcludeBuildingUpdates || addIncludeBuildingUpdates )
        {
            update = true;
            if ( addExcludeBuildingUpdates || addIncludeBuildingUpdates )
            {
                final int totalCount = (addExcludeBuildingUpdates ? excludeBuildingUpdates.size() : 0) + (addIncludeBuildingUpdates ? includeBuildingUpdates.size() : 0);
                // keep the stored locations of the current data key in sync
                final String venueKey = QuadaRix.resolveCurrentDataKey();
                List<MPLocation> updated = this.locationsByVenue.get( venueKey );
                if ( updated == null )
                {
                    updated = new ArrayList<>( totalCount );
                }

                // use a HashMap
                final HashMap<String, MPLocation> map = new HashMap<>( totalCount );
                if ( addExcludeBuildingUpdates )
                {
                    for ( MPLocation e : excludeBuildingUpdates )
                    {
                        map.put( e.getLocationId(), e );
                    }
                }
                if ( addIncludeBuildingUpdates )
                {
                    for ( MPLocation e : includeBuildingUpdates )
                    {
                        map.put( e.getLocationId(), e );
                    }
                }

                // loop over all stored locations and replace those that have an update in the hash map
                MPLocation replace;
                int len = updated.size();
                // Walks the stored list backwards by index and swaps in the update for each
                // matching id; stored locations without an update keep their slot, and unmatched
                // updates are not added to the stored list.
                while ( --len >= 0 )
                {
                    replace = map.get( updated.get( len ).getLocationId() );
                    if ( replace != null )
                    {
                        updated.set( len, replace );
                    }
                }
                // A newly created list is stored even though it is empty, as it had nothing to
                // replace.
                if ( this.locationsByVenue.get( venueKey ) == null )
                {
                    this.locationsByVenue.put( venueKey, updated );
                }
            }
        }

        if ( update )
        {
            final int count;
            final int excludeCount = addExcludeBuildingUpdates ? excludeBuildingUpdates.size() + 0 : 0;
            // As in addAndGetLocations, count equals the combined size of both update lists.
            final int includeCount = addIncludeBuildingUpdates ? excludeCount + includeBuildingUpdates.size() : excludeCount;

            if ( includeCount > 0 )
            {
                count = includeCount;
            }
            else
            {
                if ( excludeCount > 0 )
                    count = excludeCount;
                else
                    count = includeCount;
            }
            final List<MPLocation> updated = new ArrayList<>( count );

            if ( addExcludeBuildingUpdates )
            {
                updated.addAll( excludeBuildingUpdates );
            }

            if ( addIncludeBuildingUpdates )
            {
                updated.addAll( (List) includeBuildingUpdates );
            }

            return updated;
        }

        return null;
    }

    /**
     * Removes stored locations whose id appears in either id list and returns the removed objects.
     * It returns null when both flags are false or no list is stored for the current data key, and
     * an empty list when no id matched.
     */
    private synchronized List<MPLocation> deleteAndGetLocations( List<String> excludeBuildingIds, final boolean addExcludeBuildingIds, List<String> includeBuildingIds, final boolean addIncludeBuildingIds )
    {
        List<MPLocation> deleted = null;
        if ( !addExcludeBuildingIds && !addIncludeBuildingIds )
        {
            return deleted;
        }

        final String venueKey = QuadaRix.resolveCurrentDataKey();
        final List<MPLocation> stored = this.locationsByVenue.get( venueKey );

        if ( stored != null )
        {
            // The result list is sized for the maximum possible number of matches.
            final int total = (addExcludeBuildingIds ? excludeBuildingIds.size() : 0) + (addIncludeBuildingIds ? includeBuildingIds.size() : 0);
            deleted = new ArrayList<>( total );

            // Matches are collected first and removed in a second loop, because removing from
            // stored while iterating over it would throw ConcurrentModificationException.
            for ( MPLocation location : stored )
            {
                final String outsideLocationId = location.getLocationId();

                if ( addExcludeBuildingIds )
                {
                    // contains on a list is a linear search, so this step costs the stored count
                    // times the number of ids.
                    if ( excludeBuildingIds.contains( outsideLocationId ) )
                    {
                        deleted.add( location );
                    }
                }
                if ( addIncludeBuildingIds )
                {
                    if ( includeBuildingIds.contains( outsideLocationId ) )
                    {
                        deleted.add( location );
                    }
                }
            }
        }

        if ( deleted == null || deleted.isEmpty() )
        {
            return deleted;
        }

        // Take all deleted items out of the stored locations
        for ( MPLocation d : deleted )
        {
            stored.remove( d );
        }
        return deleted;
    }

    /**
     * Copies the observers under their lock so callbacks run outside it.
     */
    private List<MPLocationsObserver> observerSnapshot()
    {
        synchronized ( observers )
        {
            return new ArrayList<MPLocationsObserver>( observers );
        }
    }

    private void notifyLocationDeleted( List<MPLocation> deleted )
    {
        for ( MPLocationsObserver o : observerSnapshot() )
        {
            o.onLocationsDeleted( deleted, this );
        }
    }

    private void notifyLocationUpdated( List<MPLocation> updated )
    {
        for ( MPLocationsObserver o : observerSnapshot() )
        {
            o.onLocationsUpdated( updated, this );
        }
    }

    /**
     * Added locations are delivered through the observers' onLocationsUpdated callback.
     */
    private void notifyLocationAdded( List<MPLocation> added )
    {
        for ( MPLocationsObserver o : observerSnapshot() )
        {
            o.onLocationsUpdated( added, this );
        }
    }
}
