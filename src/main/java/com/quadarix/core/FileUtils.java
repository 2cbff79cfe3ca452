/*
 * Reads, writes and deletes files under a private ".quadarix" folder inside the app's files
 * directory, with a matching folder under the cache directory. initialize must run first, because
 * every path is built from the static dataDir and cacheDir it sets, and both are null until then.
 * Most methods take a file name plus an optional subdirectory of the data folder, and getFile
 * creates that subdirectory on demand. The JSON helpers go through MPJsonParser. unpackZip
 * extracts an archive from the data folder back into it and reports success or an MIError to a
 * listener.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.quadarix.core.errors.MIError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Various utility methods for writing and reading files to disk
 */
final class FileUtils {

    /**
     * Absolute path of the data root, set once by initialize and null before that.
     */
    private static String dataDir;
    private static String cacheDir;

    /**
     * Only the first call takes effect because of the null check, so a later call with another
     * context keeps the first paths.
     */
    static void initialize(Context appCtx) {
        if (dataDir == null) {
            dataDir = PathJoiner.join(new StringBuilder().append(appCtx.getFilesDir().getAbsolutePath()), File.separator, ".quadarix");
            cacheDir = appCtx.getCacheDir().getAbsolutePath() + File.separator + ".quadarix";
        }
    }

    /**
     * Resolves the relative path against the data root and removes it, together with any contents
     * if it is a directory.
     */
    static void deleteDataFile(String filePath) {
        File path = new File(dataDir, filePath);
        deleteRecursively(path);
    }

    /**
     * Creates the subdirectory if it is absent, so a later write into it does not fail for a
     * missing parent. The file itself is not created.
     */
    static File getFile(String filename, String subDir) {
        String fullPath = subDir != null ? PathJoiner.join(new StringBuilder().append(dataDir), File.separator, subDir) : dataDir;
        if (subDir != null) {
            getDataSubdir(subDir);
        }
        return new File(fullPath, filename);
    }

    /**
     * Sizes the buffer with available() and does a single read. It returns null when the file is
     * missing, when the read yields no bytes (a 0-byte file reads -1), or when an IOException
     * occurs.
     */
    static byte[] readFileBytes(String fileName, String subDir) {
        try (InputStream is = FileUtils.openFileStream(fileName, subDir)) {
            if (is == null) {
                return null;
            }
            byte[] bytes = new byte[is.available()];
            int read    = is.read(bytes);
            if (read > 0) {
                return bytes;
            }
        }
        catch (IOException e) {
            MPDebugLog.LogE("l0","getFileAsByteArray() file not loaded: " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns null when the file does not exist or cannot be opened. Otherwise the caller owns the
     * returned stream and must close it.
     */
    static InputStream openFileStream(String filename, String subDir) {
        if (fileExists(filename, subDir)) {
            InputStream is  = null;
            try {
                is  = new FileInputStream(getFile(filename, subDir));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return is;
        }
        return null;
    }

    /**
     * Works depth-first, emptying children before deleting them, because File.delete fails on a
     * non-empty directory. A plain file has no listing and is deleted directly.
     */
    private static void deleteRecursively(File fileOrDirectory) {
        File[] files = fileOrDirectory.listFiles();
        if (files != null) {
            for (File child : files) {
                FileUtils.deleteRecursively(child);
                child.delete();
            }
        }
        fileOrDirectory.delete();
    }


    /**
     * Check if a file exists.
     *
     * @param filename The name of the file to check
     * @param subDir The sub directory the file is in, null if in top level
     * @return true if it exists otherwise false
     */
    static boolean fileExists(String filename, String subDir) {
        String fullPath = subDir != null ? PathJoiner.join(new StringBuilder().append(dataDir), File.separator, subDir) : dataDir;
        File file           = new File(fullPath, filename);
        return file.exists();
    }

    /**
     * Does nothing if the file is absent. The boolean result of delete is ignored.
     */
    static void deleteFile(String filename, String subDir) {
        if (FileUtils.fileExists(filename, subDir)) {
            File f = FileUtils.getFile(filename, subDir);
            f.delete();
        }
    }

    /**
     * Unlike deleteFile, this takes one path relative to the data root that may include folders.
     * It removes only a file or an empty directory.
     */
    static void deleteDataFileIfExists(String fileNamePath) {
        String fullPath =  PathJoiner.join(new StringBuilder().append(dataDir), File.separator, fileNamePath);
        File file       = new File(fullPath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Creates the folder and any missing parents under the cache root on first use.
     */
    static File getCacheSubdir(String folder) {
        File dir    = new File(cacheDir, folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Existence is checked through fileExists with a null subdirectory, which means relative to
     * the data root.
     */
    static File getDataSubdir(String dirName) {
        File dir            = new File(dataDir, dirName);
        if(! FileUtils.fileExists(dirName, null)){
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Parses the top-level "datasets" file as a JSON array and maps each element to
     * MPDataSetCache. It returns null when the file is missing, and the list built so far if an
     * IOException is caught.
     */
    static List<MPDataSetCache> getDatasetList() {
        ArrayList<MPDataSetCache> datasets   = new ArrayList<>();

        try (InputStream is = FileUtils.openFileStream("datasets", null)) {
            if (is != null) {
                JsonArray elements = JsonParser.parseReader(new InputStreamReader(is)).getAsJsonArray();
                datasets.ensureCapacity(elements.size());
                for (JsonElement dataSet: elements) {
                    datasets.add(MPJsonParser.parse(dataSet, MPDataSetCache.class));
                }

                return datasets;
            }

            MPDebugLog.LogW("l0", "getListFromFile() InputStream is null for file: datasets");
            return null;
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return datasets;
    }

    /**
     * A missing file gives null. A failed parse also leaves result null.
     */
    static<T> T readObject(String fileName, String subDir, Class<T> type) {
        T result    = null;
        try (InputStream is = FileUtils.openFileStream(fileName, subDir)) {
            if (is != null) {
                result = MPJsonParser.parse(is, type);
            } else {
                MPDebugLog.LogW("l0", "fileToObject() InputStream is null for file: " + fileName);
                return null;
            }
        } catch (IOException | JsonIOException | JsonSyntaxException se) {
            // Malformed JSON deletes the stored file so the next read does not fail on the same
            // content. A plain IOException keeps the file.
            if (!(se instanceof IOException)) {
                deleteFile(fileName, subDir);
            }
            se.printStackTrace();
        }
        return result;
    }

    /**
     * Serializes using the object's runtime class and overwrites any existing file. It returns
     * null if writing fails.
     */
    static File writeJson(String filename, String subDir, Object json) {
        File file       = getFile(filename, subDir);
        try (Writer fWriter = new FileWriter(file)) {
            Type jsonType = json.getClass();
            String jsonRepresentation = MPJsonParser.toJson(json, jsonType);
            fWriter.write(jsonRepresentation);
        }
        catch (IOException ex) {
            MPDebugLog.LogE("l0", "IO Exception: " + ex.getMessage());
            file = null;
        }

        return file;
    }

    /**
     * Overwrites the target with the given bytes and returns the file, or returns null after an
     * IOException.
     */
    static File writeBytes(String filename, String subDir, byte[] bytez) {
        File file        = getFile(filename, subDir);
        try (OutputStream os = new FileOutputStream(file)) {
            if (file.exists() || file.length() == 0) {
                os.write(bytez);
                return file;
            }
        }
        catch (IOException ex) {
            MPDebugLog.LogE("l0", "IO Exception: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Copies in 8 KB chunks until end of stream. The caller's stream is closed as well, because
     * the BufferedInputStream wrapping it is a try-with-resources resource. It returns null on any
     * IO failure, and a partly written file may remain.
     */
    static File copyStreamToFile(File file, InputStream in) {
        try (OutputStream out = new FileOutputStream(file); BufferedInputStream bis = new BufferedInputStream(in, 8192)) {
            byte[] buffer = new byte[8192];
            int bytesRead = 0;

            while ((bytesRead = bis.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            out.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * The archive is always read from the data root, whatever subDir is. subDir only selects where
     * the entries are written. Entries whose reported size is 0 or unknown (-1) are skipped, and
     * that includes directory entries.
     */
    static void unpackZip(String zipname, String subDir, OnResultReadyListener onResultReadyListener) {
        InputStream is = FileUtils.openFileStream(zipname, null);
        if (is == null) {
            MPDebugLog.LogW("l0", "FileUtils.unpackZip() Zip input is null: " + zipname);
        }

        try (ZipInputStream zis = new ZipInputStream(is)) {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.getSize() > 0) {
                    int entrySize;
                    entrySize = (int) ze.getSize();
                    int bytesReadFromEntry;
                    int totalBytesRead = 0;
                    int remainingBytesToRead;
                    byte[] buffer = new byte[entrySize];
                    // ZipInputStream.read may return fewer bytes than requested, so reading loops
                    // until the buffer holds the whole entry.
                    while (totalBytesRead < buffer.length) {
                        remainingBytesToRead = buffer.length - totalBytesRead;
                        bytesReadFromEntry = zis.read(buffer, totalBytesRead, remainingBytesToRead);
                        totalBytesRead += bytesReadFromEntry;
                    }
                    String entryName = ze.getName();
                    // Example: with subDir "tiles", the entry "a/b.png" resolves to
                    // <data>/tiles/a/b.png and passes. The entry "../x" resolves to <data>/x,
                    // which lacks the "<data>/tiles/" prefix and aborts the unpack. The trailing
                    // separator stops a sibling such as "tiles2" from matching.
                    File targetDir = subDir != null ? getDataSubdir(subDir) : new File(dataDir);
                    String targetDirPath = targetDir.getCanonicalPath() + File.separator;
                    String canonicalPath = new File(targetDir, entryName).getCanonicalPath();
                    // Reject entries that resolve outside the target directory
                    if (!canonicalPath.startsWith(targetDirPath)) {
                        throw new IllegalStateException("Error when validating zipped file: File outside directory");
                    }
                    // Parent folders of nested entries must exist before writeBytes opens the
                    // file. Only the part after targetDirPath is passed, so writeBytes rebuilds
                    // the same path under subDir.
                    new File(canonicalPath).getParentFile().mkdirs();
                    File file = writeBytes(canonicalPath.substring(targetDirPath.length()), subDir, buffer);
                    if (file == null) {
                        throw new IOException("Error when writing zipped file: " + entryName);
                    }
                    // Keeps the archive's timestamp, which getLastModifiedDate later formats as an
                    // HTTP date.
                    file.setLastModified(ze.getTime());
                }
            }
            MPDebugLog.LogI("l0", "Finished unpacking zip file: " + zipname);
            onResultReadyListener.onResultReady(null);
        } catch (Exception e) {
            MPDebugLog.LogE("l0", "Exception while unpacking zip: " + e.getMessage());
            onResultReadyListener.onResultReady(new MIError(2001));
        }
    }

    /**
     * Returns an empty string for a missing file, for a non-positive timestamp, or when formatting
     * throws. Otherwise it returns the modification time formatted by HttpDateUtils.formatRfc.
     */
    static String getLastModifiedDate(File file) {
        if (!file.exists()) {
            return "";
        }

        long lastModified = file.lastModified();
        if(lastModified <= 0){
            return "";
        }
        try {
            return HttpDateUtils.formatRfc(lastModified);
        } catch (ArrayIndexOutOfBoundsException e){
            MPDebugLog.LogW("l0", "getLastModified( " + file.getName() + " ) WARNING: " + lastModified);
            return "";
        }
    }
}
