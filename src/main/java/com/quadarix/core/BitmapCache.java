package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.jakewharton.disklrucache.DiskLruCache;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Class that provides multithreaded icon bitmap loading, downloading and caching, in memory and on disk.
 *
 * The constructor opens the disk cache on a {@link MainThread} io-thread.
 *
 * The static {@link #release()} method clears the memory cache and deletes the disk cache.
 *
 */
final class BitmapCache {

    /**
     * The fallback icons at iconSizePx, the pixel size of the default icon height.
     */
    static final int errorIconRes = R.drawable.misdk_ic_error_24dp;
    static final int defaultMarkerRes = R.drawable.misdk_default_marker;
    /**
     * Created lazily by getInstance and set back to null by release, so the next getInstance
     * builds a fresh cache.
     */
    private static BitmapCache instance = null;
    /**
     * Stays null until the io-thread task in the constructor has opened the disk cache. Every disk
     * access checks for null first and then does nothing.
     */
    private DiskLruCache diskCache = null;
    /**
     * Guards every use of diskCache, including its opening.
     */
    private final Object diskLock = new Object();
    /**
     * Sized in thousands of bytes; see the constructor.
     */
    private final SizeLimitedLruCache<Bitmap> memoryCache;
    /**
     * Maps hash keys to the key objects used in memoryCache. An entry here does not mean the
     * bitmap is still in memory or on disk.
     */
    private final Map<String, LruCacheKey<Bitmap>> keyMap;
    private final int iconSizePx = DisplayUtils.dpToPx(IconDefaults.defaultIconSize.getHeight());
    private final Bitmap defaultBitmap;
    private final Bitmap errorBitmap;
    /**
     * Request keys of URL loads already started, less those that failed. A request whose key is
     * present calls back at once instead of loading again.
     */
    private final HashSet<String> pendingKeys = new HashSet<>(100);
    /**
     * Pixel size of each bitmap loaded by loadIconAndCache, stored by request key.
     */
    private final Map<String, MPIconSize> iconSizes = Collections.synchronizedMap(new HashMap<>());

    private BitmapCache() {

        // The budget is an eighth of the heap limit, counted in thousands of bytes to match the
        // sizer below. Example: a 256,000,000-byte heap limit gives 32,000, so about 32 MB of
        // bitmap allocations.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1000) / 8;
        memoryCache = new SizeLimitedLruCache<>(memClass, input -> input.getAllocationByteCount() / 1000);
        keyMap = Collections.synchronizedMap(new HashMap<>());
        defaultBitmap = BitmapUtils.createIconBitmap(defaultMarkerRes, 0, iconSizePx, iconSizePx, true, true);
        errorBitmap = BitmapUtils.createIconBitmap(errorIconRes, 0, iconSizePx, iconSizePx, true, true);

        MainThread.postIo(() -> {
            synchronized (diskLock) {
                try {
                    final File cacheDir = FileUtils.getCacheSubdir("bitmaps");
                    // One value per key, read and written at index 0, with a limit of 500,000,000
                    // bytes. Changing the version argument makes DiskLruCache discard the existing
                    // cache on open.
                    diskCache = DiskLruCache.open(cacheDir, 548, 1, 500000000L);
                } catch (IOException e) {
                    // On failure diskCache stays null and the cache works from memory only.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Synchronized singleton designated initializer.
     *
     * @return the singleton instance.
     */
    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    /**
     * Clears the memory cache, deletes the disk cache directory and drops the singleton.
     */
    static synchronized void release() {
        if (instance != null) {
            if (instance.memoryCache != null) {
                instance.keyMap.clear();
                instance.memoryCache.evictAll();
            }
            if (instance.diskCache != null) {
                try {
                    instance.diskCache.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Unconditional, so a later getInstance always builds a new instance.
        instance = null;
    }

    /**
     * False for the empty key that computeHash returns when no hash could be made. Bitmaps with
     * that key are never cached.
     */
    private boolean isNotEmpty(String s) {
        return !s.isEmpty();
    }

    /**
     * Load an icon Bitmap synchronously, based on the hash key. If the key cannot be found, a default
     * Bitmap is returned.
     *
     * @param key hash key assigned by the cache for a given Bitmap.
     * @return A {@link Pair} containing the icon {@link Bitmap} and its assigned hash key.
     */
    final Pair<Bitmap, String> getBitmapPair(String key) {
        LruCacheKey<Bitmap> bitmapKey = keyMap.get(key);
        Bitmap bitmap = bitmapKey != null ? memoryCache.get(bitmapKey) : null;
        // A missing key and an evicted entry both fall back. The returned key is then "default",
        // not the requested one.
        if (bitmap == null) {
            bitmap = MPDebugLog.isDeveloperMode() ? errorBitmap : defaultBitmap;
            key = "default";
        }
        return new Pair<>(bitmap, key);
    }

    /**
     * Starts an asynchronous load of an image at the given size. Image Service URLs get the size
     * and fit mode appended, and other URLs are used unchanged. The callback receives the request
     * key or an error.
     */
    final void loadImageFromUrl(String url, int width, int height, StringCallback bitmapCallback) {
        String requestUrl = url;
        if (url != null && MPConstants.IMAGE_ENDPOINT.matcher(url).matches()) {
            // If the Url originates from the QuadaRix Image Service API,
            // then append the requested size and fit mode to the Url
            if (height < 0 || width < 0) {
                // Negative sizes cannot be sent to the Image Service, so this ends in the error
                // callback below.
                requestUrl = null;
            } else {
                StringBuilder sb = new StringBuilder();

                // The separator is chosen so the size parameters extend an existing query string
                // instead of starting a second one.
                if (url.indexOf('?') < 0) {
                    sb.append(url).append("?height=").append(height).append("&width=").append(width);
                    int fitMode = IndexUtils.decrement(1);
                    switch (fitMode) {
                        case 0:
                            sb.append("&fitMode=contain");
                            break;
                        case 1:
                            sb.append("&fitMode=cover");
                            break;
                    }
                    requestUrl = sb.toString();
                } else if (url.indexOf('?') >= 0) {
                    sb.append(url).append("&height=").append(height).append("&width=").append(width);
                    int fitMode = IndexUtils.decrement(1);
                    switch (fitMode) {
                        case 0:
                            sb.append("&fitMode=contain");
                            break;
                        case 1:
                            sb.append("&fitMode=cover");
                            break;
                    }
                    requestUrl = sb.toString();
                }

            }
        }

        // The request key is built from the original URL, not the rewritten one, plus both sizes.
        String logKey = url + width + height;
        String requestKey = Integer.toString(logKey.hashCode());

        if (requestUrl != null) {
            synchronized (pendingKeys) {
                // A duplicate gets the key with a null error before any bitmap is stored under it.
                // A key leaves pendingKeys only when its load fails, so until then every later
                // request with the same key is answered the same way.
                if (pendingKeys.contains(requestKey)) {
                    // A request is already in progress
                    bitmapCallback.onResult(requestKey, null);
                    return;
                }
                pendingKeys.add(requestKey);
            }

            final String finalUrl = requestUrl;
            MainThread.execute(() -> loadSizedImage(finalUrl, width, height, requestKey, bitmapCallback));
        } else {
            MIError error = new MIError(MIErrorEnum.NETWORK_ERROR, "Could not fetch image with url: " + url + ", and the given sizes: h:" + height + " w:" + width);
            bitmapCallback.onResult(null, error);
        }
    }

    /**
     * Returns the stored icon size for a given key
     * @param key key to lookup the size for
     * @return (MPIconSize) icon size for the given key, or null if no icon size has been stored with that key
     */
    final MPIconSize getIconSize(String key) {
        if (iconSizes.containsKey(key)) {
            return iconSizes.get(key);
        }
        return null;

    }

    /**
     * Read a {@link Bitmap} for the given key from the disk cache.
     *
     * @param key hash key assigned by the cache for a given Bitmap.
     * @return The {@link Bitmap} belonging to the key, {@code null} if nothing was found for the key.
     */
    private Bitmap readDiskBitmap(String key) {
        Bitmap diskBitmap = null;
        if (diskCache != null) {
            synchronized (diskLock) {
                DiskLruCache.Snapshot snapshot;
                InputStream inputStream;
                try {
                    snapshot = diskCache.get(key);
                    if (snapshot != null) {
                        // Value 0 of the entry holds the PNG written by writeDiskBitmap.
                        inputStream = new BufferedInputStream(snapshot.getInputStream(0), 1000000);
                        // decodeStream returns null for data it cannot decode, and callers treat
                        // that like a miss.
                        diskBitmap = BitmapFactory.decodeStream(inputStream);
                        snapshot.close();
                    }
                } catch (IOException e) {
                    if (e.getMessage() != null) {
                        MPDebugLog.LogE("z0", e.getMessage());
                    }
                }
            }
        }
        return diskBitmap;
    }

    /**
     * Merge several {@link Bitmap}s into a single {@link Bitmap} in layers. The first layer is centered
     * on the canvas, the following layers are drawn at their alignment or anchor.
     *
     * @param layerBitmaps List of {@link MarkerIcon}s containing {@link Bitmap} to merge into one.
     * @return A {@link Pair} containing the merged {@link Bitmap} and its assigned hash key.
     */
    public final Pair<Bitmap, String> mergeBitmaps(Deque<MarkerIcon> layerBitmaps) {
        // Compute merged bitmap hash, for now... a sort of merged bitmap ID

        String mergedBitmapHash;
        // The key does not depend on layer order, because the layer hashes are sorted before they
        // are joined and hashed again. An empty deque gives an empty key and the default bitmap.
        if (layerBitmaps.isEmpty()) {
            mergedBitmapHash = "";
        } else {
            ArrayList<String> hashes = new ArrayList<>(layerBitmaps.size());
            for (MarkerIcon layer : layerBitmaps) {
                hashes.add(computeHash(layer.getBitmap()));
            }
            Collections.sort(hashes);
            StringBuilder sb = new StringBuilder();
            for (String s : hashes) {
                sb.append(s);
            }
            mergedBitmapHash = md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        final String fixedBitmapHashKey = mergedBitmapHash;
        // The supplier rereads the merged bitmap from disk under the same key.
        LruCacheKey<Bitmap> bitmapKey = new LruCacheKey<>(fixedBitmapHashKey, () -> readDiskBitmap(fixedBitmapHashKey));

        // A known key returns before any drawing and leaves the deque untouched. Otherwise the
        // pops below empty it.
        if (keyMap.containsKey(mergedBitmapHash)) {
            // Bitmap is already cached, return it
            return new Pair<>(memoryCache.get(bitmapKey), mergedBitmapHash);
        } else {
            keyMap.put(mergedBitmapHash, bitmapKey);
        }

        // Find largest sized Bitmap
        Bitmap mergedBitmap;
        Pair<Integer, Integer> maxSize;
        if (layerBitmaps.isEmpty()) {
            mergedBitmap = defaultBitmap;
        } else {
            // Starting at 1 keeps the canvas at least 1x1 pixel, which createBitmap requires.
            Integer width = 1;
            Integer height = 1;
            Iterator<MarkerIcon> iterator = layerBitmaps.iterator();
            while (iterator.hasNext()) {
                MarkerIcon compareBitmap = iterator.next();
                int compareWidth = compareBitmap.getBitmap().getWidth();
                int compareHeight = compareBitmap.getBitmap().getHeight();
                if (compareWidth > width) {
                    width = compareWidth;
                }
                if (compareHeight > height) {
                    height = compareHeight;
                }
            }
            maxSize = new Pair<>(width, height);

            // Aligned layers widen the canvas by 70% of the widest aligned layer. Example: with a
            // largest layer 100 px wide and a widest aligned layer 40 px wide, the canvas is 100 +
            // 28 = 128 px wide.
            final double mediumMarkerFactor = 0.7;
            // Get max width of the aligned Bitmap's
            Integer alignMaxWidth = maxWidth(layerBitmaps);
            Integer alignMaxHeight = 0;

            iterator = layerBitmaps.iterator();
            while (iterator.hasNext()) {
                MarkerIcon layerBitmap = iterator.next();
                if (layerBitmap.getAlign() != null) {
                    alignMaxHeight = Math.max(layerBitmap.getBitmap().getHeight(), alignMaxHeight);
                }
            }
            mergedBitmap = Bitmap.createBitmap(maxSize.first + (int) (alignMaxWidth * mediumMarkerFactor), maxSize.second + (int) (alignMaxHeight * mediumMarkerFactor), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(mergedBitmap);
            Paint paint = new Paint();
            // The first layer is always centred, and its own anchor is overwritten. Example: with
            // a canvas 128 wide and a layer 100 wide, the anchor x is (128 - 100) >> 1 = 14.
            MarkerIcon bitmapGroup = layerBitmaps.pop();
            bitmapGroup.setAnchor(new PointF((canvas.getWidth() - bitmapGroup.getBitmap().getWidth()) >> 1, (canvas.getHeight() - bitmapGroup.getBitmap().getHeight()) >> 1));
            drawLayer(bitmapGroup, canvas, paint);
            // Later layers are drawn in deque order on top of earlier ones.
            while (!layerBitmaps.isEmpty()) {
                bitmapGroup = layerBitmaps.pop();
                drawLayer(bitmapGroup, canvas, paint);
            }
        }
        // Also written to disk, so readDiskBitmap and getScaledBitmap can find it by this key.
        if (isNotEmpty(mergedBitmapHash)) {
            writeDiskBitmap(bitmapKey.getKey(), mergedBitmap);
        }
        memoryCache.put(bitmapKey, mergedBitmap);

        return new Pair<>(mergedBitmap, mergedBitmapHash);
    }

    /**
     * Write {@link Bitmap}s directly to disk. If key is already cached on disk, nothing is written.
     *
     * @param key    Hash key to cache the {@link Bitmap} by.
     * @param bitmap The {@link Bitmap} to disk cache.
     */
    private void writeDiskBitmap(String key, Bitmap bitmap) {
        if (diskCache != null) {
            synchronized (diskLock) {
                try {
                    if (diskCache != null) {

                        // An existing entry is never overwritten, so a key keeps the first bitmap
                        // stored for it on disk.
                        DiskLruCache.Snapshot existing = diskCache.get(key);
                        if (existing == null) {
                            DiskLruCache.Editor editor = diskCache.edit(key);
                            try (OutputStream out = new BufferedOutputStream(editor.newOutputStream(0), 1000000)) {
                                // PNG is lossless, so the quality argument has no effect.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.flush();
                                editor.commit();
                            } catch (IOException e) {
                                // Aborting discards the partial entry, so a later get does not see
                                // a truncated file.
                                editor.abort();
                            }
                        } else {
                            existing.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only says that a key was registered. The bitmap may no longer be in memory or on disk.
     */
    public final boolean hasKey(String key){
        return keyMap.containsKey(key);
    }

    /**
     * Reads from disk, not memory, so keys whose bitmap was only put in the memory cache get the
     * fallback bitmap. Large bitmaps below zoom 20 are cut to a quarter per side; for example,
     * 2000x1200 becomes 500x300.
     */
    final Bitmap getScaledBitmap(String key, double zoomLevel, int maxZoom) {
        LruCacheKey<Bitmap> bitmapKey = keyMap.get(key);
        Bitmap bitmap = bitmapKey != null ? readDiskBitmap(bitmapKey.getKey()) : null;
        if (bitmap != null) {
            if (shouldDownscale((float) zoomLevel, maxZoom, bitmap.getHeight(), bitmap.getWidth())) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 4, bitmap.getHeight() / 4, true);
            }
        } else {
            bitmap = MPDebugLog.isDeveloperMode() ? errorBitmap : defaultBitmap;
        }
        return bitmap;
    }

    /**
     * Check whether a large {@link Bitmap} should be downscaled at the given zoom level.
     *
     * @param zoomLevel The current zoom level.
     * @param maxZoom   The maximum zoom level.
     * @param height    The {@link Bitmap} height.
     * @param width     The {@link Bitmap} width.
     * @return true if the zoom level is below 20, maxZoom is not 0 and the {@link Bitmap} is larger than 1000 pixels.
     */
    static boolean shouldDownscale(float zoomLevel, int maxZoom, int height, int width) {
        // Example: zoom 19.5, maxZoom 21 and a 1200x800 bitmap give true. The same call at zoom 20
        // gives false.
        return (zoomLevel < 20.0F && maxZoom != 0 && (height > 1000 || width > 1000));
    }

    /**
     * Asynchronously retrieve id for {@link Bitmap} and the {@link Bitmap} by looking up the passed id.
     * If the id cannot be found in the cache, a default {@link Bitmap} is returned.
     *
     * @param id       Id to look for.
     * @param callback {@link OnResultAndDataReadyListener} callback containing the retrieved {@link Pair} of the {@link Bitmap} and id.
     */
    final void getBitmapAsync(String id, OnResultAndDataReadyListener<Pair<Bitmap, String>> callback) {

        // Captured before the hop to a worker, because it decides where the callback runs.
        boolean isMainThread = MainThread.isMainThread();

        MainThread.execute(() -> {

            LruCacheKey<Bitmap> key = keyMap.get(id);
            Bitmap bitmap = key != null ? memoryCache.get(key) : null;

            // Main-thread callers get the result on the main looper. Other callers get it on the
            // worker thread.
            if (isMainThread) {
                Bitmap finalBitmap = bitmap;
                MainThread.postMainLooper(() -> {
                    if (finalBitmap != null) {
                        callback.onResult(new Pair<>(finalBitmap, id), null);
                    } else {
                        callback.onResult(new Pair<>(MPDebugLog.isDeveloperMode() ? errorBitmap : defaultBitmap, "default"), null);
                    }
                });
            } else {
                if (bitmap != null) {
                    callback.onResult(new Pair<>(bitmap, id), null);
                } else {
                    callback.onResult(new Pair<>(MPDebugLog.isDeveloperMode() ? errorBitmap : defaultBitmap, "default"), null);
                }
            }
        });
    }

    /**
     * Draws a default-size icon and caches it in memory under the MD5 of its pixels, so identical
     * colours reuse one key. The callback gets the key, or an error when the bitmap or its hash is
     * missing.
     */
    final void createIconAsync(int fillColor, int borderColor, StringCallback callback) {
        MainThread.execute(() -> {

            // Create default marker by drawing from vector drawable resource
            Bitmap bitmap = BitmapUtils.createIconBitmap(fillColor, borderColor,
                    iconSizePx,
                    iconSizePx,
                    true, true);

            // Lookup bitmap in caches by md5 hash as key
            String key = computeHash(bitmap);
            // The supplier redraws the same icon from the captured colours.
            LruCacheKey<Bitmap> bitmapKey = new LruCacheKey<>(key,
                    () -> BitmapUtils.createIconBitmap(fillColor,
                            borderColor,
                            iconSizePx,
                            iconSizePx,
                            true, true));

            // A failed hash leaves the bitmap uncached, and notifyResult then reports the error.
            if (isNotEmpty(key)) {
                keyMap.put(key, bitmapKey);
                memoryCache.put(bitmapKey, bitmap);
            }
            notifyResult(key, bitmap, callback);
        });
    }

    /**
     * Same as createIconAsync, but the icon is drawn from the given drawable.
     */
    final void createDrawableBitmapAsync(Drawable d, int alpha, StringCallback callback) {
        MainThread.execute(() -> {
            // Create default marker by drawing from vector drawable resource
            Bitmap bitmap = BitmapUtils.drawableToBitmap(d, alpha,
                    iconSizePx,
                    iconSizePx,
                    true);

            // Lookup bitmap in caches by md5 hash as key
            String key = computeHash(bitmap);
            LruCacheKey<Bitmap> bitmapKey = new LruCacheKey<>(key, () -> BitmapUtils.drawableToBitmap(d, alpha, iconSizePx, iconSizePx, true));

            if (isNotEmpty(key)) {
                keyMap.put(key, bitmapKey);
                memoryCache.put(bitmapKey, bitmap);
            }
            notifyResult(key, bitmap, callback);
        });
    }

    final void loadIconFromUrl(final String iconUrl,
                               final double displayScale,
                               final StringCallback callback,
                               final double maxWidth,
                               final double maxHeight) {

        // The key hashes all four inputs joined as text, so any change in scale or limits starts a
        // separate load.
        String requestKey = Integer.toString((iconUrl + displayScale + maxWidth + maxHeight).hashCode());

        synchronized (pendingKeys) {
            if (pendingKeys.contains(requestKey)) {
                // A request is already in progress
                callback.onResult(requestKey, null);
                return;
            }
            pendingKeys.add(requestKey);
        }

        MainThread.execute(() -> loadIconAndCache(iconUrl, displayScale, maxWidth, maxHeight, requestKey, callback));
    }

    /**
     * Runs on a worker thread. When the fetch gives no bitmap, the key is no longer pending, so a
     * later request loads it again, and the callback gets the error. The bitmap goes to disk only,
     * not into the memory cache.
     */
    private void loadIconAndCache(final String iconUrl,
                                  final double scale,
                                  final double maxWidth,
                                  final double maxHeight,
                                  String key,
                                  /*Optional*/ StringCallback callback) {

        Bitmap bitmap = fetchIconBitmap(iconUrl, scale, maxWidth, maxHeight);

        if (bitmap != null) {
            // Store the size of the loaded icon bitmap
            iconSizes.put(key, new MPIconSize(bitmap.getWidth(), bitmap.getHeight()));
            // A key that is already registered is neither registered again nor rewritten, but the
            // size above is still updated.
            if (!keyMap.containsKey(key)) {
                // The bitmap is not in memory cache
                LruCacheKey<Bitmap> bitmapKey = new LruCacheKey<>(key, () -> readDiskBitmap(key));
                if (!key.isEmpty()) {
                    keyMap.put(key, bitmapKey);
                    writeDiskBitmap(bitmapKey.getKey(), bitmap);
                }
            }
        } else {
            synchronized (pendingKeys) {
                pendingKeys.remove(key);
            }
        }
        notifyResult(key, bitmap, callback);
    }

    /**
     * Keeps the loaded image in memory only, under the request key. A failed load is no longer
     * pending, and is reported through notifyResult.
     */
    private void loadSizedImage(final String imageUrl,
                                final int maxWidth,
                                final int maxHeight,
                                String key,
                                /*Optional*/ StringCallback callback) {

        Bitmap bitmap = fetchScaledBitmap(imageUrl, maxWidth, maxHeight);

        if (keyMap.containsKey(key)) {
            // The bitmap is already in memory cache
            notifyResult(key, bitmap, callback);
        }
        // The supplier downloads and scales the image again.
        LruCacheKey<Bitmap> bitmapKey = new LruCacheKey<>(key, () -> fetchScaledBitmap(imageUrl, maxWidth, maxHeight));

        if (!key.isEmpty() && bitmap != null) {
            keyMap.put(key, bitmapKey);
            memoryCache.put(bitmapKey, bitmap);
        } else if (bitmap == null) {
            synchronized (pendingKeys) {
                pendingKeys.remove(key);
            }
        }

        notifyResult(key, bitmap, callback);
    }

    /**
     * Blocks the calling thread until the image provider calls back. Returns null on failure or
     * interruption.
     */
    private Bitmap fetchScaledBitmap(final String url,
                                     final int width,
                                     final int height) {

        final CountDownLatch latch = new CountDownLatch(1);

        final Bitmap[] bitmap_out = new Bitmap[1];

        QuadaRix.getImageProvider().loadImageAsync(url, (bitmap, error) -> {
            if (bitmap == null) {
                latch.countDown();
                return;
            }
            // A requested size of 0 means that side is not checked. The bitmap is returned
            // unchanged when both sides pass.
            if ((bitmap.getWidth() == width || width == 0) && (bitmap.getHeight() == height || height == 0)) {
                bitmap_out[0] = bitmap;
            } else {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width == 0 ? bitmap.getWidth() : width, height == 0 ? bitmap.getHeight() : height, true);
                bitmap_out[0] = scaled;
            }
            latch.countDown();
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            return null;
        }

        return bitmap_out[0];

    }

    /**
     * Blocks the calling thread until the loader calls back. Returns null on failure or
     * interruption.
     */
    private Bitmap fetchIconBitmap(final String iconUrl,
                                   final double scale,
                                   final double maxWidth,
                                   final double maxHeight) {
        final CountDownLatch latch = new CountDownLatch(1);

        final Bitmap[] bitmap_out = new Bitmap[1];

        CachedBitmapLoader bitmapLoader = new CachedBitmapLoader(new WeakReference<>(QuadaRix.getAppContext()), iconUrl, QuadaRix.getAPIKey());

        LoadCallback<Bitmap> loadCallback = (bitmap, error) -> {
            if (bitmap == null) {
                latch.countDown();
                return;
            }

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            final double aspectRatio = (double) bitmap.getWidth() / bitmap.getHeight();

            // calculate predictive size of icon based on suggested geometry sizes
            double iconScaleRatio = scale / aspectRatio;
            double imageWidth = bitmap.getWidth();
            double imageHeight = bitmap.getHeight();

            // Convert the maximum geometry size to pixels
            double mapToPixels = maxHeight / 0.014;
            double mapToPixelsX = maxWidth / 0.014;
            // Only a side larger than its limit triggers shrinking, and the larger ratio decides,
            // which keeps the aspect ratio. Example: a 200x100 image with both limits at 0.7 has
            // 50 px limits and ratios 2 and 4, so it becomes 50x25.
            double heightRatio = imageHeight / mapToPixels;
            double widthRatio = imageWidth / mapToPixelsX;

            if (heightRatio >= widthRatio && heightRatio > 1) {
                h = (int) mapToPixels;
                w = (int) ((imageWidth) / heightRatio);
            } else if (widthRatio > 1) {
                w = (int) mapToPixelsX;
                h = (int) ((imageHeight) / widthRatio);
            }

            // The scale ratio then stretches one side. With scale 1 and aspect 2 the ratio is 0.5,
            // so the 50x25 size above becomes 50x50.
            if (iconScaleRatio > 1) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (w * iconScaleRatio), h, true);
                bitmap_out[0] = scaled;

            } else if (iconScaleRatio < 1) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, (int) (h / iconScaleRatio), true);
                bitmap_out[0] = scaled;

            } else {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
                bitmap_out[0] = scaled;
            }
            latch.countDown();

        };

        bitmapLoader.load(bitmapLoader.fileName, loadCallback);

        try {
            latch.await();
        } catch (InterruptedException e) {
            return null;
        }


        return bitmap_out[0];
    }

    /**
     * Like createIconAsync but at the given pixel size. The result is cached in memory only.
     */
    final void createSolidIconAsync(int fillColor, int borderColor, int width, int height, StringCallback callback) {
        MainThread.execute(() -> {
            // Create default marker by drawing from vector drawable resource
            Bitmap bitmap = BitmapUtils.createIconBitmap(fillColor, borderColor,
                    width,
                    height,
                    true, false);

            // Lookup bitmap in caches by md5 hash as key
            String key = computeHash(bitmap);
            LruCacheKey<Bitmap> bitmapKey = new LruCacheKey<>(key,
                    () -> BitmapUtils.createIconBitmap(fillColor,
                            borderColor,
                            width,
                            height,
                            true, false));

            if (isNotEmpty(key)) {
                keyMap.put(key, bitmapKey);
                memoryCache.put(bitmapKey, bitmap);
            }
            notifyResult(key, bitmap, callback);
        });
    }

    final void createDrawableIconAsync(Drawable drawable, int borderColor, int width, int height, StringCallback callback) {
        MainThread.execute(() -> {
            // mutate keeps changes made while drawing from reaching other drawables that share the
            // same constant state.
            Drawable d = drawable.mutate();
            // Create default marker by drawing from vector drawable resource
            Bitmap bitmap = BitmapUtils.drawableToBitmap(d, borderColor,
                    width,
                    height,
                    false);

            String key = computeHash(bitmap);
            LruCacheKey<Bitmap> bitmapKey = new LruCacheKey<>(key,
                    () -> BitmapUtils.drawableToBitmap(d, borderColor,
                            width, height, false));

            if (isNotEmpty(key)) {
                keyMap.put(key, bitmapKey);
                memoryCache.put(bitmapKey, bitmap);
            }
            notifyResult(key, bitmap, callback);
        });
    }

    /**
     * Caches a bitmap supplied by the caller, on disk and in memory, under the MD5 of its pixels.
     */
    final void cacheBitmapAsync(Bitmap bitmap, StringCallback callback) {

        MainThread.execute(() -> {

            // Lookup bitmap in caches by md5 hash as key
            String key = computeHash(bitmap);
            LruCacheKey<Bitmap> bitmapKey = new LruCacheKey<>(key, () -> readDiskBitmap(key));
            if (isNotEmpty(key)) {
                keyMap.put(key, bitmapKey);
                writeDiskBitmap(bitmapKey.getKey(), bitmap);
                memoryCache.put(bitmapKey, bitmap);
            }
            notifyResult(key, bitmap, callback);
        });
    }

    /**
     * Scales the bitmap and caches the result under the MD5 of the scaled pixels, so its key
     * differs from that of the source.
     */
    final void resizeBitmapAsync(Bitmap bitmap, int width, int height, StringCallback callback) {
        MainThread.execute(() -> {
            Bitmap resized = BitmapUtils.scaleBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), width, height);
            // Lookup bitmap in caches by md5 hash as key
            String key = computeHash(resized);
            LruCacheKey<Bitmap> bitmapKey = new LruCacheKey<>(key, () -> readDiskBitmap(key));
            if (isNotEmpty(key)) {
                keyMap.put(key, bitmapKey);
                writeDiskBitmap(bitmapKey.getKey(), resized);
                memoryCache.put(bitmapKey, resized);
            }
            notifyResult(key, resized, callback);
        });
    }

    /**
     * A null bitmap is reported before the key is checked. A null callback makes this a no-op.
     */
    private void notifyResult(String key, Bitmap bitmap, StringCallback callback) {
        if (bitmap != null) {
            if (!key.isEmpty()) {
                if (callback != null) {
                    callback.onResult(key, null);
                }
            } else {
                if (callback != null) {
                    MIError error = new MIError(MIErrorEnum.UNKNOWN_ERROR, "Error computing MD5 hash for bitmap!");
                    callback.onResult(null, error);
                }
            }
        } else {
            if (callback != null) {
                MIError error = new MIError(MIErrorEnum.UNKNOWN_ERROR, "Error! Bitmap was null!");
                callback.onResult(null, error);
            }
        }
    }

    /**
     * Use md5 algorithm to generate an md5 hash-code for a Bitmap.
     *
     * @param bitmap The input Bitmap to compute hash for.
     * @return A String with hex representation of the bitmap md5 hash key.
     */
    final String computeHash(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        // Identical pixel content gives an identical key, which lets the create methods share
        // cached bitmaps.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getAllocationByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        byte[] byteArray = byteBuffer.array();
        return md5Hex(byteArray);
    }

    /**
     * Use md5 algorithm to generate an md5 hash-code for a byte array.
     *
     * @return A String with hex representation of the md5 hash.
     */
    private String md5Hex(byte[] input) {
        // If MD5 is unavailable, the digest stays empty and the result is the empty string, which
        // callers treat as failure.
        byte[] digest = new byte[0];
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input);
            digest = md.digest();
        } catch (NoSuchAlgorithmException ignore) {
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Two hex digits per byte, so a normal result has 32 characters. Lowercasing with
            // Locale.ROOT keeps the key independent of the device locale.
            hex.append(String.format("%02X", b));
        }
        return hex.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Width of the widest layer that has an alignment; 0 when no layer has one.
     */
    final Integer maxWidth(Deque<MarkerIcon> layerBitmaps) {
        Integer max = 0;
        for (MarkerIcon layerBitmap : layerBitmaps) {
            if (layerBitmap.getAlign() != null) {
                max = Math.max(layerBitmap.getBitmap().getWidth(), max);
            }
        }

        return max;
    }

    private void drawLayer(MarkerIcon layerBitmap, Canvas canvas, Paint paint) {
        Bitmap layer = Bitmap.createBitmap(layerBitmap.getBitmap());
        float x = 0, y = 0;
        float canvasWidth = canvas.getWidth();
        float canvasHeight = canvas.getHeight();
        float layerWidth = layer.getWidth();
        float layerHeight = layer.getHeight();

        // Alignment takes precedence over an anchor. A layer with neither, or with an alignment
        // not listed below, is drawn at the top left.
        if (layerBitmap.hasAlign()) {
            switch (layerBitmap.getAlign()) {
                // Falls through on purpose: with both widths halved, the CENTER_RIGHT formula
                // yields a horizontally centred x. Example: a canvas 128 wide and a layer 40 wide
                // give 64 - 20 = 44.
                case CENTER:
                    canvasWidth /= 2f;
                    layerWidth /= 2f;
                case CENTER_RIGHT:
                    x = canvasWidth - layerWidth;
                    canvasHeight /= 2f;
                    layerHeight /= 2f;
                    y = canvasHeight - layerHeight;
                    break;
                case RIGHT_TOP:
                    x = canvasWidth - layerWidth;
                    y = 0;
                    break;
                case CENTER_TOP:
                    canvasWidth /= 2f;
                    layerWidth /= 2f;
                    x = canvasWidth - layerWidth;
                    y = 0;
                    break;
                case RIGHT_BOTTOM:
                    x = canvasWidth - layerWidth;
                    y = canvasHeight - layerHeight;
                    break;
                case CENTER_BOTTOM:
                    canvasWidth /= 2f;
                    layerWidth /= 2f;
                    x = canvasWidth - layerWidth;
                    y = canvasHeight - layerHeight;
                    break;
                case LEFT_BOTTOM:
                    y = canvasHeight - layerHeight;
                    break;
                case CENTER_LEFT:
                    canvasHeight /= 2f;
                    layerHeight /= 2f;
                    y = canvasHeight - layerHeight;
                    break;
            }
        } else if (layerBitmap.hasAnchor()) {
            x = layerBitmap.getAnchor().x;
            y = layerBitmap.getAnchor().y;
        }

        canvas.drawBitmap(layer, x, y, paint);
    }
}
