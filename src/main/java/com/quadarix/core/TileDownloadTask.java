/*
 * Unpacks a data set's tile ZIP archives into the file cache's "tiles" folder and reports progress
 * through dispatchState. Work runs through MainThread.execute: EXECUTING is dispatched first, then
 * each archive is unpacked asynchronously. Each unpack callback adds revision prefixes to the tile
 * PNG names, deletes its archive and records any error. A latch waits for all callbacks before
 * FINISHED or FAILED is dispatched.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TileDownloadTask extends TaskStateNotifier {
    private final MPDataSetCache cache;

    /**
     * Unpacks the data set's ZIP files containing tiles.
     * @param dataSetCache tiles collection
     */
    TileDownloadTask(MPDataSetCache dataSetCache) {
        cache = dataSetCache;
    }

    @SuppressWarnings("unchecked")
    final void execute(TaskStateNotifier.OnFinishCallback cb1, TaskStateNotifier.OnStartCallback cb2) {
        MainThread.execute(() -> {
            TaskState state = TaskState.EXECUTING;
            dispatchState(state);

            FileCache fileCache = cache.getFileCache();
            String tilePath = PathJoiner.join(new StringBuilder().append(fileCache.getPath()), File.separator, "tiles");
            ArrayList<String> zipPaths = (ArrayList<String>) cache.getTilePaths();
            if (!zipPaths.isEmpty()) {

                // The count equals the number of archives, so await returns only after every
                // unpack callback has counted down.
                CountDownLatch latch = new CountDownLatch(zipPaths.size());
                ArrayList<MIError> errors = new ArrayList<>();

                for (String path : zipPaths) {

                    FileUtils.unpackZip(path, tilePath, (error) -> {
                        // The renaming runs once per archive; the prefix check in renameTileFiles
                        // keeps repeated passes from prefixing a file twice.
                        renameTileFiles(cache);
                        FileUtils.deleteDataFileIfExists(path);
                        if (error != null) {
                            errors.add(error);
                        }

                        latch.countDown();
                    });
                }
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // After an interrupt the flag is restored and the outcome is decided from the
                    // errors collected so far.
                    Thread.currentThread().interrupt();
                }

                if (errors.isEmpty()) {
                    dispatchState(TaskState.FINISHED);
                } else {
                    dispatchState(TaskState.FAILED);
                }
            } else {
                // Having no archives to unpack counts as a failure.
                dispatchState(TaskState.FAILED);
            }
        });
    }

    /*
        add revision numbers to tile names
     */
    private void renameTileFiles(MPDataSetCache set) {
        // Stays -1 when no revision is found, and only a positive revision triggers renaming.
        int revision = -1;
        Iterator<UrlResourceGroup> it = set.getUrlResourceCollection().getResources().iterator();

        String url = null;
        // url is overwritten on each match, so the first URL of the last tiles group with any URLs
        // is used.
        while (it.hasNext()) {
            UrlResourceGroup group = it.next();
            if (group.getType().equals(MPUrlResourceGroupType.TYPE_TILES)) {
                if (group.getUrls().size() > 0) {
                    url = group.getUrls().get(0);
                }
            }
        }

        if (url != null) {
            // Finds the first run of digits between slashes; for ".../tiles/12/x", group() is
            // "/12/", and stripping the slashes gives 12.
            Pattern pt = Pattern.compile("/([0-9])+/");
            Matcher mt = pt.matcher(url);
            if (mt.find()) {
                revision = Integer.parseInt(mt.group().replace("/", ""));
            }
        }

        if (revision > 0) {
            // Renames files under solutionId/tiles as resolved by FileUtils.getDataSubdir.
            String revisionPath = PathJoiner.join(new StringBuilder().append(set.getSolutionId()), File.separator, "tiles");
            File tilePath = FileUtils.getDataSubdir(revisionPath);
            if (tilePath.isDirectory()) {
                File[] files = tilePath.listFiles(this::accept);
                if (files != null) {
                    for (File file : files) {
                        // With revision 12, "a.png" becomes "v12_a.png", and files already
                        // starting with "v12_" are left alone.
                        if (file.getName().startsWith("v" + revision + "_")) {
                            continue;
                        }
                        String name = "v" + revision + "_" + file.getName();
                        file.renameTo(new File(file.getParent(), name));
                    }
                }
            }
        }
    }

    /**
     * Filter for listFiles, so that only PNG tiles are renamed.
     */
    private boolean accept(File file) {
        return file.getName().endsWith(".png");
    }
}
