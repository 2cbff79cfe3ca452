/*
 * Loads one data set of type T through three tiers: an in-memory map, a parsed cache file on disk,
 * and a conditional network request. load records the caller's listener, probes disk and memory,
 * then either fetches remotely or, when offline, serves the disk copy. onResponse turns the status
 * code into fresh data, a fallback to stored data, a delayed retry or an MIError, and each outcome
 * reaches the single stored listener through notifyListener. Subclasses supply the parsing; load,
 * requestRemote, onResponse, resolveData and notifyListener all lock on the loader itself, and
 * because that lock is reentrant their nested calls do not block.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.quadarix.core.errors.MIError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

// CHECKSTYLE:OFF
abstract class AbstractCacheLoader<T> {

    /**
     * Name of the data set; getFilePath derives the cache file from it, and resolveData compares
     * it against the incoming url.
     */
    protected String               fileName;
    protected String               keySuffix;
    /**
     * Directory of the cache file and, when useCompositeKey is false, the whole memory-cache key.
     */
    protected String               cacheDir;
    /**
     * Held weakly so the loader does not keep the Context alive.
     */
    protected WeakReference<Context> contextRef;

    /**
     * File length seen when a disk parse failed, compared after a short pause to detect a file
     * that is still growing.
     */
    protected long                 cachedLength;
    /**
     * Only the most recent listener passed to load is kept; a second load before the first answers
     * replaces it, so the earlier caller is not notified.
     */
    protected LoadCallback<T> listener;
    protected HashMap<String, T> memoryCache      = new HashMap<>( 1 );
    protected boolean              useCompositeKey = true;
    /**
     * Error code used when no data can be produced: offline with no file, nothing found by
     * resolveData, or parse retries used up.
     */
    protected int                  errorCode       = 11;

    /**
     * Shared by server-error retries and parse-failure retries, each path capped at five; reset to
     * 0 once onResponse notifies the listener.
     */
    protected int                  retryCount      = 0;

    AbstractCacheLoader( WeakReference<Context> contextRef, String cacheDir, String keySuffix ) {
        this.contextRef = contextRef;
        this.cacheDir = cacheDir;
        this.keySuffix = keySuffix;
    }

    protected abstract void startLoading( final LoadCallback<T> listener );

    /**
     * A null result makes loadFromDisk delete the file, and any of the declared exceptions
     * triggers its grow-and-retry check.
     */
    protected abstract T parse( InputStream is ) throws IOException, JsonIOException, JsonSyntaxException;

    /**
     * Only called for 200 responses whose body has at least two characters, so "{}" is the
     * shortest input that reaches it.
     */
    protected abstract T parseText( String json ) throws IOException, JsonIOException, JsonSyntaxException;

    /**
     * Returns null when the file is missing, which loadFromDisk treats as no disk data.
     */
    protected final InputStream openStream( String filePath ) {
        if ( FileUtils.fileExists( filePath, null ) ) {
            return FileUtils.openFileStream( filePath, null );
        } else {
            return null;
        }
    }

    protected void requestRemote(final String url, final boolean isCached, final boolean fileDataFound ) {

        synchronized ( this ) {
            ApiRequest.ApiRequestBuilder builder = new ApiRequest.ApiRequestBuilder( url );

            // loadFromDisk parses the file and deletes it if unreadable, so If-Modified-Since is
            // only sent while the file still parses; an empty or corrupt file leads to an
            // unconditional request.
            if ( loadFromDisk() != null && getFileContent() != null ) {
                builder.setIfModifiedSince( getFileContent() );
            }

            // Passes the same cache name and directory pair that getFilePath resolves to a file.
            builder.setCacheEntry( FileCache.toCacheName( fileName ), cacheDir );

            // The callback re-enters onResponse with the isCached and fileDataFound flags taken
            // when this request was issued, not rechecked ones.
            NetworkManager.fetch( builder.build(), ( ApiRequest request, String result, int statusCode, String msg ) -> {
                onResponse( isCached, fileDataFound, url, request, result, statusCode, msg );
            } );
        }
    }

    protected String getFilePath() {
        String fn = FileCache.toCacheName( fileName );
        String resolvedName;
        // The last underscore-separated segment acts as the extension: a cache name
        // "floor_plan_PNG" yields "png" and lands in the images subfolder. A name made only of
        // underscores splits into zero segments and leaves the extension empty.
        String[] segments = fn.split( "_" );
        String extension = "";
        if ( segments.length > 0 ) {
            extension = segments[ segments.length - 1 ];
        }

        extension = extension.toLowerCase( Locale.ROOT );
        boolean isImage;

        switch ( extension ) {
            case "bmp":
            case "gif":
            case "jpg":
            case "png":
            case "tif":
            case "jpeg":
            case "tiff":
                isImage = true;
                break;
            default:
                isImage = false;
                break;
        }

        if ( isImage ) {
            resolvedName = cacheDir + File.separator + "images" + File.separator + fn;
        } else {
            resolvedName = PathJoiner.join( new StringBuilder().append( cacheDir ), File.separator, fn );
        }

        return resolvedName;
    }

    /**
     * Returns the cache file's last-modified date as produced by FileUtils, or null when no file
     * exists; requestRemote sends it as the If-Modified-Since value.
     */
    protected final String getFileContent() {
        if ( fileExists() ) {
            return FileUtils.getLastModifiedDate( FileUtils.getFile( getFilePath(), null ) );
        } else {
            return null;
        }
    }

    protected boolean fileExists() {
        return FileUtils.fileExists( getFilePath(), null );
    }

    /**
     * Returns null when the file is missing, parses to null, or stays unparseable; the last two
     * cases delete the file so later calls stop retrying it.
     */
    protected T loadFromDisk() {
        String filePath = getFilePath();
        InputStream is = openStream( filePath );

        if ( is == null ) {
            return null;
        }

        try {
            T res = parseStream( is );
            is.close();

            if ( res == null ) {
                FileUtils.deleteFile( filePath, null );
            }

            return res;

        } catch ( IOException | JsonIOException | JsonSyntaxException e ) {

            // Records the size at the moment of failure so the check below can tell whether the
            // file grew during the 10 ms pause.
            cachedLength = FileUtils.getFile( filePath, null ).length();

            // The file may still be being written; wait a bit and reload it if it has grown
            try {
                Thread.sleep( 10 );
            } catch ( InterruptedException ex ) {
                // Restores the interrupt flag for callers up the stack and gives up without
                // deleting the file.
                Thread.currentThread().interrupt();
                return null;
            }

            // A larger file is parsed again from the start, and recursion continues for as long as
            // each failed parse is followed by growth, e.g. 4096 bytes at failure then 6144 after
            // the pause triggers another attempt.
            if ( cachedLength < FileUtils.getFile( filePath, null ).length() ) {
                return loadFromDisk();

            } else {
                // Same size after the pause means the content is treated as invalid and removed.
                FileUtils.deleteFile( filePath, null );

                return null;
            }
        }
    }

    /**
     * Online, requests remotely; offline, serves the disk copy through resolveData, or reports
     * errorCode when there is no readable file.
     */
    protected void load( final String url, final LoadCallback<T> listener ) {

        synchronized ( this ) {

            this.listener = listener;

            // Probed once here and carried through every later retry and fallback; loadFromDisk
            // only parses, it does not fill memoryCache, and it may delete an unreadable file.
            final boolean fileDataFound = (loadFromDisk() != null);
            final boolean isCached      = (getCachedObject() != null);

            // A null contextRef counts as offline.
            if ( contextRef != null && ConnectivityMonitor.isOnline( contextRef.get() ) ) {
                requestRemote( url, isCached, fileDataFound );
            } else {
                if ( fileDataFound ) {
                    // The last argument is true because this branch only runs when the file
                    // parsed.
                    resolveData(url, isCached, true);
                } else {
                    MPDebugLog.LogE("w", "No offline data available and no connection");
                    this.notifyListener( null, new MIError( errorCode ) );
                }
            }
        }
    }

    protected T getCachedObject() {
        // Same key rule as cacheData, so the two must change together.
        String key = useCompositeKey ? getCacheKey() : cacheDir;
        return memoryCache.get( key );
    }

    private void onResponse( boolean isCached, boolean fileDataFound, String url,
                             ApiRequest request, String result, int statusCode, String errorMessage ) {

        synchronized ( this ) {
            T resultData = null;
            MIError error = null;
            boolean notifyListener = true;

            try {

                // The case is chosen from the classifier's result passed through
                // IndexUtils.decrement; each case then checks the exact status code it accepts.
                switch ( IndexUtils.decrement( StatusCodeClassifier.classify( statusCode ) ) ) {
                    case 1:
                        if ( statusCode == 200 ) {
                            // Parse the data from response
                            T value = null;
                            if ( result != null && result.length() >= 2 ) {
                                value = parseText( result );
                            }

                            if ( value != null ) {
                                cacheData( value );
                            }

                            // Reading back from memoryCache rather than using value means a short
                            // or null-parsed body still returns whatever was cached earlier; only
                            // when nothing is cached does this become error 20.
                            resultData = getCachedObject();

                            if ( resultData == null ) {
                                error = new MIError( 20, "w successfully loaded and parsed request, but no data is available" );
                                resultData = null;
                            }

                        } else {
                            error = new MIError( 8000, statusCode );
                        }
                        break;
                    case 2:
                        // Not modified, use the data we already have
                        if ( statusCode == 304 ) {
                            // Passing fileName as the url makes resolveData skip its refetch
                            // branch and notify directly; returning here avoids a second
                            // notification.
                            resolveData(fileName, isCached, fileDataFound);
                            return;
                        }

                        error = new MIError( 8000, statusCode );
                        break;
                    case 3:
                        if ( statusCode == 403 ) {
                            error = new MIError( 100, statusCode );
                        } else {
                            // Any code other than 403 in this case falls back to memory or disk
                            // data when either was present when the request was made.
                            if ( isCached || fileDataFound ) {
                                resolveData(fileName, isCached, fileDataFound);
                                return;
                            }

                            error = new MIError( 8002, statusCode );
                        }

                        break;
                    case 4:
                        // Up to five retries, each after a 500 ms pause taken while holding the
                        // lock; the listener hears nothing until a retry resolves or the budget is
                        // spent.
                        if ( retryCount < 5 ) {
                            MPDebugLog.LogE( "w", "Received error: " + statusCode + "\t\t retrying..." );

                            try {
                                Thread.sleep( 500L );
                            } catch ( InterruptedException e ) {
                                e.printStackTrace();
                            }

                            // Send the same request again, maybe it was a temporary error
                            requestRemote( url, isCached, fileDataFound );
                            retryCount++;
                            notifyListener = false;

                        } else {
                            // Error but we have stale data, just return it..
                            if( fileDataFound ) {
                                // Only fileDataFound is checked here, so data held only in memory
                                // still ends in error 8001.
                                MPDebugLog.LogE("w", "Received error: " + statusCode + "\t\t fallback to cached data.");
                                this.resolveData(fileName, isCached, fileDataFound);
                                return;
                            }

                            MPDebugLog.LogE("w", "Received error: " + statusCode + "\t\t And no cached data found!");

                            error = new MIError( 8001, statusCode );
                        }
                        break;
                    default:
                        error = new MIError( 8000, statusCode );
                        break;
                }

                if ( notifyListener ) {
                    this.notifyListener( resultData, error );
                    // Resetting after each notification gives the next load a fresh budget of five
                    // retries.
                    retryCount = 0;
                }

            } catch ( JsonIOException | JsonSyntaxException | IOException e ) {

                // A parse failure requests again as if nothing were cached, and it is counted
                // in retryCount.
                e.printStackTrace();

                // Because the retry passes false for both flags, a later failure in that chain
                // skips the stored-data fallbacks of cases 3 and 4.
                if ( retryCount < 5 ) {
                    retryCount++;
                    requestRemote( url, false, false );
                } else {
                    this.notifyListener( null, new MIError( errorCode ) );
                    retryCount = 0;
                }
            }
        }
    }

    /**
     * Memory comes first, else the disk file, which is then stored in memoryCache; a
     * LocationCollection in memory is always replaced by a fresh read of the file.
     */
    protected void resolveData(String url, boolean isCached, boolean fileDataFound ) {
        synchronized ( this ) {
            T data = getCachedObject();

            if ( data == null || ( data instanceof LocationCollection ) )
            {
                data = loadFromDisk();

                if ( data != null ) {
                    cacheData( data );
                }
            }

            // Within this class, load passes the caller's url while onResponse passes fileName
            // itself, so only the offline path from load reaches this branch; for a name
            // containing appUserRoleIds it requests fileName remotely instead of notifying.
            if ( !url.equals( fileName ) && fileName.contains( "appUserRoleIds" ) ) {
                requestRemote( fileName, isCached, fileDataFound );
                return;
            }

            notifyListener( data, (data == null ) ? new MIError( errorCode ) : null );
        }
    }

    protected void cacheData( T data ) {

        // Example: cacheDir "venues" and keySuffix "en" give the key "venues_en"; with
        // useCompositeKey false the key is just "venues", shared by every suffix.
        String key = useCompositeKey ? getCacheKey() : cacheDir;
        memoryCache.put( key, data );
    }

    final String getCacheKey() {
        return this.cacheDir + "_" + this.keySuffix;
    }

    /**
     * Drops the listener, memory entries and growth marker and restores composite keys;
     * retryCount, errorCode and the disk file keep their state.
     */
    protected final synchronized void reset() {
        listener = null;
        useCompositeKey = true;
        cachedLength = 0;
        memoryCache.clear();
    }

    /**
     * Closes the stream whether parse returns or throws.
     */
    protected final T parseStream( InputStream is ) throws JsonIOException, JsonSyntaxException, IOException {

        try {
            return parse( is );
        } finally {
            is.close();
        }
    }

    /**
     * The callback runs while this loader's lock is held, so a callback that calls back into the
     * loader re-enters the same monitor; with no listener the result is dropped.
     */
    protected final void notifyListener( final T result, final MIError error ) {

        synchronized ( this ) {
            final LoadCallback<T> target = this.listener;

            if ( target != null ) {
                target.onResult( result, error );
            }
        }
    }

    protected void clearMemoryCache() {
        if ( memoryCache != null ) {
            memoryCache.clear();
        }
    }
}
