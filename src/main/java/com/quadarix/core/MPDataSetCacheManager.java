/*
 * Keeps a process-wide registry of dataSet caches keyed by id, fills it from the persisted
 * "datasets" list when the singleton is first built, and drives synchronization of each dataSet.
 * initialize(Context) must run before getInstance(), which otherwise throws. A sync runs through
 * four steps: syncDataSet starts the cache's loader, onScopingTaskResult handles its result, a
 * DataSetDownloader fetches data, and beginSync persists the managed set and may start a tile
 * download. Add and remove events go to MPDataSetCacheListener instances, and sync progress goes
 * to MPDataSetCacheSyncListener instances as integer codes.
 */
package com.quadarix.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPDataSetCacheManager
{
    private static MPDataSetCacheManager instance;

    /**
     * Static, so every instance shares this map; it is keyed by dataSet id and filled by
     * restoreDataSets and addDataSetWithCachingScope.
     */
    private static final HashMap<String, MPDataSetCache> dataSetCaches = new HashMap<>();

    private static boolean initialized = false;

    /**
     * The add methods skip a listener that is already present, so each listener is called once per
     * event.
     */
    private final ArrayList<MPDataSetCacheSyncListener> syncListeners = new ArrayList<>();
    private final ArrayList<MPDataSetCacheListener> listeners = new ArrayList<>();


    /**
     * Private, so construction only happens in getInstance(); the SDK is initialized first if
     * needed, then persisted dataSets are loaded into the shared map.
     */
    private MPDataSetCacheManager()
    {
        if (!SdkInitializer.isInitialized()) {
            SdkInitializer.initialize();
        }
        restoreDataSets();
    }

    /**
     * Throws IllegalStateException until initialize(Context) has run; the first call after that
     * builds the instance.
     */
    @NonNull
    public static MPDataSetCacheManager getInstance()
    {
        if(!initialized)
        {
            throw new IllegalStateException("MPDataSetCacheManager must be initialized before calling getInstance()");
        }

        if(instance == null)
        {
            instance = new MPDataSetCacheManager();
        }

        return instance;
    }

    /**
     * Hands the context to FileUtils and marks the manager ready; the instance itself is only
     * built later by getInstance().
     */
    public static void initialize(Context ctx)
    {
        FileUtils.initialize(ctx);
        initialized = true;
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Construct an {@link MPDataSetCache} for the dataSet with the provided dataSetId and the supplied scope
     * and add it to the (managed) list of dataSets.
     * @param dataSetId the dataSet id for the dataSet to add
     * @param scope the scope to use when adding the dataSet
     * @return the added {@link MPDataSetCache} or the existing {@link MPDataSetCache} with the provided
     * dataSetId if it has already been added.
     */
    public MPDataSetCache addDataSetWithCachingScope(@NonNull String dataSetId, @NonNull MPDataSetCacheScope scope)
    {
        // For an id that is already managed, the existing cache is returned with its own scope,
        // even if a different scope was passed, and nothing is logged or notified.
        MPDataSetCache dataSetCache = dataSetCaches.get(dataSetId);

        if( dataSetCache != null)
        {
            return dataSetCache;
        }

        LogEntry analyticsEvent = LogEntry.create(LogDomain.DATASET_MANAGER, Event.DATASET_ADDED)
                .addParameter("sync_scope", scopeToString(scope));
        LogManager.getInstance().addEvent(analyticsEvent);

        FileCache cache = new FileCache(dataSetId);

        dataSetCache = new MPDataSetCache(dataSetId, cache, scope);

        // This method does not write the persisted "datasets" list; beginSync writes the whole
        // managed set once a download completes.
        dataSetCaches.put(dataSetId, dataSetCache);

        // Listeners get code 0 for an addition; removeDataSetCache sends 1 for a removal.
        for( MPDataSetCacheListener listener : listeners )
        {
            listener.onDataSetStatusChanged(dataSetCache, 0);
        }

        return dataSetCache;
    }

    /**
     * Add an {@link MPDataSetCacheListener} to be notified when a dataSet is either:<br/><br/>
     * <ul>
     *     <li>Added<br/></li>
     *     <li>Removed</li>
     * </ul> <br/>
     * @param listener the listener to add.
     */
    public void addMPDataSetCacheListener(@NonNull MPDataSetCacheListener listener)
    {
        if(listeners.contains(listener))
        {
            return;
        }

        listeners.add(listener);
    }

    public void addMPDataSetCacheSyncListener(@NonNull MPDataSetCacheSyncListener listener)
    {
        if(syncListeners.contains(listener))
        {
            return;
        }

        syncListeners.add(listener);
    }

    /**
     * Return a reference to an {@link MPDataSetCache} that is currently being managed.
     * @param dataSetId the dataSetId corresponding to the {@link MPDataSetCache} to return.
     * @return an {@link MPDataSetCache} or null if no dataSet with the supplied dataSetId is managed.
     */
    @Nullable
    public MPDataSetCache getDataSetByID(@NonNull String dataSetId)
    {
        return dataSetCaches.get(dataSetId);
    }

    @NonNull
    public List<MPDataSetCache> getManagedDataSets()
    {
        // Returns a new list, so callers can iterate it while the map changes; its order follows
        // HashMap iteration, not the order of addition.
        List<MPDataSetCache> list = new ArrayList<>();
        for( Map.Entry<String, MPDataSetCache> entry : dataSetCaches.entrySet())
        {
            list.add(entry.getValue());
        }
        return list;
    }

    /**
     * The parameter shadows the static map, so only the passed dataSets are measured. Failed
     * loaders report nothing. With an empty list, onGettingSyncSizesWillStart fires but
     * onGettingSyncSizesDone never does.
     */
    public void getSyncSizesForDataSetCaches(@NonNull List<MPDataSetCache> dataSetCaches, @NonNull MPDataSetCacheManagerSizeListener sizeListener )
    {
        sizeListener.onGettingSyncSizesWillStart();

        ArrayList<DownloadTask> loaders = new ArrayList<>();

        for (MPDataSetCache dataSet : dataSetCaches)
        {
            DownloadTask job = dataSet.createLoader();
            job.addListener(res -> notifySizeResult(sizeListener, dataSet, res));
            loaders.add(job);
        }

        // All listeners are attached before any loader starts; the same done callback goes to
        // every loader, so it can run once per dataSet.
        for (DownloadTask loader : loaders)
        {
            loader.execute(null, () -> sizeListener.onGettingSyncSizesDone());
        }
    }

    public void removeDataSetCache(@NonNull MPDataSetCache cache)
    {
        dataSetCaches.remove(cache.getSolutionId());

        LogEntry analyticsEvent = LogEntry.create(LogDomain.DATASET_MANAGER, Event.DATASET_REMOVED)
                .addParameter("sync_scope", scopeToString(cache.getScope()));
        LogManager.getInstance().addEvent(analyticsEvent);

        // The persisted list is reloaded and rewritten without this dataSet; when it is null the
        // list file is left alone, but the data file is still deleted.
        List<MPDataSetCache> caches = FileUtils.getDatasetList();
        if( caches != null )
        {
            MPDataSetCache target = null;

            synchronized( this ) {
                for ( MPDataSetCache trackingCache : caches )
                {
                    if ( trackingCache.getSolutionId().equals(cache.getSolutionId()) )
                    {
                        target = trackingCache;
                    }
                }

                if ( target != null )
                {
                    caches.remove(target);
                }
            }

            FileUtils.writeJson("datasets", null, caches);
        }
        FileUtils.deleteDataFile(cache.getDataSetId());

        for( MPDataSetCacheListener l : listeners )
        {
            l.onDataSetStatusChanged(cache, 1);
        }
    }

    public void removeListeners()
    {
        listeners.clear();
        syncListeners.clear();
    }

    /**
     * Remove an MPDataSetCacheListener
     * @param listener An {@link MPDataSetCacheListener} to remove.
     */
    public void removeMPDataSetCacheListener( @NonNull MPDataSetCacheListener listener )
    {
        listeners.remove(listener);
    }

    public void removeMPDataSetCacheSyncListener(@NonNull MPDataSetCacheSyncListener listener)
    {
        syncListeners.remove(listener);
    }

    /**
     * Synchronize a List of {@link MPDataSetCache}
     * @param dataSetCaches the List of {@link MPDataSetCache} to be synchronized.
     */
    public void synchronizeDataSets( @NonNull List<MPDataSetCache> dataSetCaches )
    {
        for( MPDataSetCache dataSet : dataSetCaches )
        {
            syncDataSet(dataSet);
        }
    }

    /**
     * Synchronize all dataSets currently managed by this {@link MPDataSetCacheManager}
     */
    public void synchronizeDataSets()
    {
        // Iterates a snapshot, so the re-entrant calls made by syncDataSet do not disturb this
        // loop.
        synchronizeDataSets(getManagedDataSets());
    }

    /**
     * When offline it sends code 3 and stops. With no resolved gateway it resolves one and then
     * restarts sync for every managed dataSet, whatever error the callback gets. Otherwise it
     * sends code 1 and starts the cache's loader.
     */
    private void syncDataSet( MPDataSetCache cache )
    {
        if(!QuadaRix.iIsOnline())
        {
            notifySyncStatus(cache, 3);
            return;
        }

        if ( NetworkManager.getGateway() == null ) {
            NetworkManager.resolveGateway(cache.getDataSetId(), error -> synchronizeDataSets());
            return;
        }
        notifySyncStatus(cache, 1);

        DownloadTask loader = cache.createLoader();

        // Captured once and passed on, so the downloader and beginSync update this same item.
        final MPDataSetCacheItem cacheItem = cache.getCacheItem();

        loader.addListener(s -> MPDataSetCacheManager.this.onScopingTaskResult(s, cache, cacheItem));
        // retry the synchronization when loading failed
        loader.execute(null, () -> {
            // Each retry passes the online and gateway checks again, so going offline ends the
            // chain with code 3.
            if(cache.isLoadFailed())
            {
                syncDataSet(cache);
            }
        });
    }

    /**
     * Any state other than FINISHED is only logged and no further sync code is sent. On success
     * the data is downloaded: the first callback sets item status 2, and the second continues in
     * beginSync.
     */
    private void onScopingTaskResult(TaskState status, MPDataSetCache cache, MPDataSetCacheItem item)
    {
        final boolean success = (status == TaskState.FINISHED);

        if (!success)
        {
            MPDebugLog.LogE("MPDataSetCacheManager", new StringBuilder("Scoping task failed with status: ").append(status.toString()).toString() );
            return;
        }

        MPDebugLog.LogI("MPDataSetCacheManager", "Scoping task done");

        LogEntry analyticsEvent = LogEntry.create(LogDomain.DATASET_MANAGER, Event.DATASET_SYNCHRONIZED)
                .addParameter("sync_scope", scopeToString(cache.getScope()));
        LogManager.getInstance().addEvent(analyticsEvent);

        DataSetDownloader dataLoader = new DataSetDownloader(item);
        dataLoader.download(() -> item.setStatus(2), () -> beginSync(cache, item));
    }

    /**
     * Sets the item's status to 3 and stamps the current time, then persists every managed
     * dataSet.
     */
    private void beginSync(final MPDataSetCache cache, final MPDataSetCacheItem item)
    {
        item.setStatus(3);
        item.setTimestamp(System.currentTimeMillis());
        FileUtils.writeJson("datasets", null, getManagedDataSets());

        // Code 2 is sent at once when the scope has no tiles or there are no tile paths; otherwise
        // it is sent after the tile task reports any result.
        if(!cache.hasTiles() || cache.getTilePaths().isEmpty())
        {
            notifySyncStatus(cache, 2);
        }
        else
        {
            TileDownloadTask tileTask = new TileDownloadTask(cache);
            tileTask.addListener(result -> notifySyncStatus(cache, 2));
            tileTask.execute(null,null);
        }

        // Runs right after the tile task starts, without waiting for it to finish.
        item.applyScope(cache.getScope());
    }

    /**
     * A non-FINISHED result is dropped, so that dataSet gets neither size callback.
     */
    private static void notifySizeResult(MPDataSetCacheManagerSizeListener sizeListener, MPDataSetCache dataSet, TaskState res )
    {
        boolean success = (res == TaskState.FINISHED);

        if(!success)
        {
            return;
        }

        sizeListener.onDataSetCacheSizeReady(dataSet);
        sizeListener.onDataSetCacheItemSizeReady(dataSet.getCacheItem());
    }

    private void notifySyncStatus(MPDataSetCache cache, int status)
    {
        for( MPDataSetCacheSyncListener l : syncListeners )
        {
            l.onDataSetSyncStatusChanged(cache,status);
        }
    }


    /**
     * A null list leaves the map unchanged; restored entries replace any entry with the same
     * dataSet id.
     */
    private void restoreDataSets()
    {
        List<MPDataSetCache> caches = FileUtils.getDatasetList();

        if(caches == null)
        {
            return;
        }

        for (MPDataSetCache cache : caches)
        {
            dataSetCaches.put(cache.getDataSetId(), cache);
        }
    }

    /**
     * Builds the sync_scope analytics value: each of the three scopes maps to its lower-case name,
     * and anything else maps to no_scope.
     */
    private String scopeToString(MPDataSetCacheScope scope)
    {
        switch (scope)
        {
            case BASIC:
                return "basic";

            case DETAILED:
                return "detailed";

            case FULL:
                return "full";

            default:
                return "no_scope";
        }
    }

}
