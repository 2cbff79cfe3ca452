/*
 * Loads an image by URL and caches it both as a file under cacheDirectory/images and as an
 * in-memory object. Under the object's monitor, load chooses between resolving from cache and
 * calling requestRemote, based on connectivity, file presence and whether an object is cached. The
 * response callback classifies the status. A 200 is decoded, re-encoded as PNG, written to disk
 * and cached. A 304 reuses the cache. A server-class error retries up to five times with 500 ms
 * pauses. Results reach the listener stored by load through notifyListener, and retryCount is
 * reset after each notification.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.quadarix.core.errors.MIError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

final class CachedBitmapLoader extends AbstractCacheLoader {

    /**
     * Root directory. Image files live in its "images" subdirectory rather than in the base
     * class's cacheDir.
     */
    private String cacheDirectory;
    /**
     * Derived lazily from the URL by FileCache.toFileName. When offline, load may replace it with
     * a form that has the query removed.
     */
    private String imageFileName;

    CachedBitmapLoader(WeakReference contextRef, String imageUrl, String cacheDir) {
        // Null instance id and cache dir go to the base class. fileName holds the remote image URL
        // here, not a disk path.
        super(contextRef, null, null);

        fileName = imageUrl;
        cacheDirectory = cacheDir;
    }

    @Override
    protected final void startLoading(LoadCallback listener) {
        load(fileName, listener);
    }

    @Override
    protected final Object parse(InputStream stream) throws IOException, JsonIOException, JsonSyntaxException {
        return BitmapUtils.decodeBitmapStream(stream, fileName);
    }

    @Override
    protected final Object parseText(String text) throws IOException, JsonIOException, JsonSyntaxException {
        // Images have no text form, so text parsing always yields null.
        return null;
    }

    @Override
    protected final String getFilePath() {
        // load may already have set a query-stripped name, and in that case it is kept rather than
        // recomputed.
        if (imageFileName == null) {
            imageFileName = FileCache.toFileName(fileName);
        }
        // For example, cacheDirectory "/c" and imageFileName "a.png" give "/c/images/a.png".
        return cacheDirectory + File.separator + "images" + File.separator + imageFileName;
    }

    @Override
    protected final boolean fileExists() {
        final String filePath = getFilePath();
        if (FileUtils.fileExists(filePath, null)) {
            return true;
        }
        // When the plain path check fails, the check is repeated with the images directory passed
        // as the second argument to FileUtils.fileExists.
        final String pujPath = PathJoiner.join(new StringBuilder().append(cacheDirectory), File.separator, "images");
        return FileUtils.fileExists(filePath, pujPath);
    }

    @Override
    protected final Object loadFromDisk() {
        Bitmap result = null;
        final String dir = cacheDirectory + File.separator + "images" + File.separator;
        // Uses imageFileName as set by an earlier getFilePath call, such as the fileExists check
        // in load, so a query-stripped name chosen there is read here too.
        final String cacheFilePath = dir + this.imageFileName;
        final InputStream stream = openStream(cacheFilePath);
        if (stream != null) {
            try {
                // A parse exception is caught below and leaves result null without deleting the
                // file.
                result = (Bitmap) parseStream(stream);
                stream.close();
                if (result == null) {
                    // If something went wrong with parsing of this files content, we remove the cached file.
                    FileUtils.deleteFile(getFilePath(), null);
                }
            } catch (IOException | JsonIOException | JsonSyntaxException e) {
                //ignore, result = null
            }
        }
        return result;
    }


    @Override
    protected final void load(String url, LoadCallback listener) {
        // Shares a monitor with the response callback in requestRemote, so the listener field and
        // retryCount are not changed by both at once.
        synchronized (this) {
            this.listener = listener;
            boolean fileExists = fileExists();
            final boolean dataCached = getCachedObject() != null;
            final boolean isOnline = ConnectivityMonitor.isOnline(null);

            if(!fileExists && Pattern.compile("(.*\\?.*=.*)").matcher(url).find() && !ConnectivityMonitor.isOnline(null)){ //drop the query part of the file name if offline
                imageFileName = FileCache.toFileName(fileName).replaceAll("(\\?.*)", "").trim();
                fileExists = fileExists();
            }

            // Fetch remote data when online, otherwise fall back to the cached file.
            if (isOnline) {
                // When online, the network is skipped only if both the file and the in-memory
                // object exist.
                if (fileExists && dataCached) {
                    resolveData(url, true, true);
                }
                else {
                    requestRemote(url, dataCached, fileExists);
                }
            }
            else {
                // When offline, a file on disk is enough even without a cached object. With
                // neither, the listener gets errorCode.
                if (fileExists) {
                    resolveData(url, dataCached, true);
                }
                else {
                    MPDebugLog.LogE("w", "No offline data available and no connection");
                    notifyListener(null, new MIError(this.errorCode));
                }
            }
        }
    }

    @Override
    protected final void requestRemote(String url, boolean dataCached, boolean fileExists) {
        ApiRequest.ApiRequestBuilder builder = new ApiRequest.ApiRequestBuilder(url);
        // A non-null getFileContent value is sent as If-Modified-Since, which lets the server
        // answer 304 and lead to the cache branch below.
        if (getFileContent() != null) {
            builder.setIfModifiedSince(this.getFileContent());
        }
        // The cache entry is named from the full URL, not from a query-stripped imageFileName.
        builder.setCacheEntry(FileCache.toFileName(fileName), PathJoiner.join(new StringBuilder().append(cacheDirectory), File.separator, "images"));
        com.quadarix.core.NetworkManager.fetch(builder.build(), (ApiRequest request, InputStream response, int responseCode, String responseMessage) -> {
            synchronized (this) {
                try {
                    MIError error = null;
                    Bitmap bitmap = null;
                    boolean mustResolveData = false;

                    // Cases are handled with the codes they expect: 200 in case 1, 304 in case 2,
                    // 403 in case 3 and retries in case 4. Any other value, or any other code in a
                    // case, produces error 8000 and a notification.
                    switch (IndexUtils.decrement(StatusCodeClassifier.classify(responseCode))) {
                        case 1:
                            if (responseCode == 200) {
                                if (response != null) {
                                    bitmap = BitmapUtils.decodeBitmapStream(response, fileName);
                                }
                                if (bitmap != null) {
                                     // The monitor is already held, so this nested block re-enters
                                     // it. The bitmap is written as a PNG at quality 100 and
                                     // cached, and then re-read so the listener gets exactly what
                                     // the cache holds.
                                     synchronized (this) {
                                         ByteArrayOutputStream os = new ByteArrayOutputStream();
                                         bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                                         byte[] byteArray = os.toByteArray();
                                         os.close();
                                         FileUtils.writeBytes(this.getFilePath(), null, byteArray);
                                         cacheData(bitmap);
                                         bitmap = (Bitmap) getCachedObject();
                                     }
                                }
                                // Notification follows whether or not decoding produced a bitmap.
                                mustResolveData = true;
                            }
                            else {
                                error = new MIError(8000, responseCode);
                                mustResolveData = true;
                            }
                            break;

                        case 2:
                            if (responseCode == 304) {
                                // mustResolveData stays false, so no notifyListener call is made
                                // here and completion is left to resolveData.
                                resolveData(fileName, dataCached, fileExists);
                            }
                            else {
                                error = new MIError(8000, responseCode);
                                mustResolveData = true;
                            }
                            break;

                        case 3:
                            if (responseCode == 403) {
                                // A 403 maps to code 100. Every other code in this case maps to
                                // 8002.
                                error = new MIError(100, responseCode);
                            } else {
                                error = new MIError(8002, responseCode);
                            }
                            mustResolveData = true;
                            break;

                        case 4:
                            // Try five times for server errors.
                            if (retryCount < 5) {
                                MPDebugLog.LogW("w", "Received error: " + responseCode + "\t\t retrying...");
                                try {
                                    // Wait for a 500 ms before calling again
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException ie) {
                                    ie.printStackTrace();
                                }
                                requestRemote(url, dataCached, fileExists);
                                // retryCount counts retries, not requests. From 0 the request is
                                // repeated five times, and the sixth response, seen with
                                // retryCount 5, takes the fallback branch.
                                retryCount++;
                            }
                            else {
                                // After 5 retries, fall back to cached data if it is available.
                                if (fileExists) {
                                    MPDebugLog.LogW("w", "Received error: " + responseCode + "\t\t fallback to cached data.");
                                    // Serves the file on disk instead of reporting the server
                                    // error.
                                    resolveData(fileName, dataCached, true);
                                    return;
                                }
                                else {
                                    MPDebugLog.LogE("w", "Received error: " + responseCode + "\t\t And no cached data found!");
                                    // Code 8001 means the retries ran out and there was nothing on
                                    // disk to fall back to.
                                    error = new MIError(8001, responseCode);
                                    mustResolveData = true;
                                }
                            }
                            break;

                        default:
                            error = new MIError(8000, responseCode);
                            mustResolveData = true;
                    }
                    if (mustResolveData) {
                        notifyListener(bitmap, error);
                        // Reset after a notification so the next request starts its retry count
                        // from zero.
                        retryCount = 0;
                    }
                } catch (IOException e) {
                    // An IOException is logged, and the listener is notified with an error.
                    MPDebugLog.LogE("w", e.getMessage());
                    // Thrown by the PNG re-encode, the stream close or the file write. The
                    // listener always gets an error 8000 in this case.
                    notifyListener(null, new MIError(8000, responseCode));
                    retryCount = 0;
                }
            }
        });
    }

}
