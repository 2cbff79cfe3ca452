package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonSyntaxException;
import com.google.json.JsonSanitizer;

import java.io.File;
import java.util.ArrayList;

/**
 * Collects log entries into packages for the current API key, uploads full or closed packages, and
 * caches unsent ones as JSON files in a per-key logs folder.
 */
final class LogManager {

    private static final String TAG = "m1";

    private static LogManager instance;
    private SessionData storage;
    private LogPackage currentLog;

    private String apiKey = null;
    private final ArrayList pendingLogs = new ArrayList<>();

    private LogManager() {}

    /**
     * The folder is the API key, the separator, then "logs". For example, key "k1" gives "k1/logs"
     * on Unix-style paths, so each key keeps its own cache.
     */
    private static String getLogsDir() {
        return PathJoiner.join(
                new StringBuilder().append(QuadaRix.getApiKeyOrEmpty()), File.separator, "logs"
        );
    }

    private LoggingConfig config = new LoggingConfig();

    /**
     * The instance is created on the first call and reused after that.
     */
    static LogManager getInstance() {
        if( instance == null ){
            instance = new LogManager();
        }
        return instance;
    }

    /**
     * Adds an entry to the current log package. Once the package is full it is closed,
     * queued, uploaded and replaced by a new one.
     * @param action structure containing details about the trackEvent
     */
    final void addEvent(LogEntry action) {
        // Events are dropped before init has run and after closeCurrentLog.
        if( currentLog == null ){
            return;
        }
        currentLog.addEntry(action);
        if( currentLog.isFull() ) {
            // The package is marked ended before it is uploaded. It stays in pendingLogs until an
            // upload result or a later disk write removes it.
            currentLog.setPackageEnd();
            pendingLogs.add(currentLog);
            uploadLog(currentLog);
            currentLog = new LogPackage(storage, QuadaRix.getApiKeyOrEmpty());
        }
    }

    final boolean hasCurrentLog() {
        return currentLog != null;
    }

    final void closeCurrentLog() {
        if ( currentLog != null )
        {
            currentLog.getSessionData().endSession();
        }
        // currentLog may be null here; only a non-null package is queued.
        if (currentLog != null) {
            pendingLogs.add(currentLog);
        }
        if( config != null && config.isEventLoggingEnabled() ) {
            int pendingLogsCount = pendingLogs.size();
            int savedLogsCount = 0;
            for (Object pending : pendingLogs) {
                File ff;
                if (pending == null) continue;
                ff = FileUtils.writeJson(((LogPackage)pending).getSessionId(), getLogsDir(), pending);
                if (ff != null && ff.exists()) {
                    savedLogsCount++;
                }
            }
            // The queue is emptied only when the number of files written equals the queue size;
            // otherwise every entry stays for the next close.
            if( pendingLogsCount == savedLogsCount ){
                pendingLogs.clear();
            }
        }
        // When logging is enabled, cached files, including the ones just written, are sent;
        // otherwise the cache is purged.
        uploadLogs();
        currentLog = null;
    }

    /**
     * A null ctx leaves the manager without a package, so addEvent stays a no-op.
     */
    final void init(Context ctx) {
        if (ctx == null) {
            return;
        }
        storage = new SessionData(ctx);
        storage.startSession();
        currentLog = new LogPackage(storage, QuadaRix.getApiKeyOrEmpty());

        // The apiKey field holds the log upload URL built from the key, not the key itself.
        // Uploads are skipped while it is null or empty.
        apiKey = SyncUrls.getLogPackageUrl(QuadaRix.getApiKeyOrEmpty());

        // check whether cached logs exist for the current API key
        boolean value = false;
        // Files that fail to parse or read as null are deleted. The scan stops at the first
        // package whose key matches the current one, and only that match triggers an upload.
        File[] allFiles = FileUtils.getDataSubdir(getLogsDir()).listFiles();
        if (allFiles != null) {
            for (File a : allFiles) {
                LogPackage log;
                try {
                    log = FileUtils.readObject(a.getName(), getLogsDir(), LogPackage.class);
                } catch (JsonSyntaxException e) {
                    FileUtils.deleteFile(a.getName(), getLogsDir());
                    continue;
                }
                if (log == null) FileUtils.deleteFile(a.getName(), getLogsDir());
                else if (log.getApiKey().equals(QuadaRix.getAPIKey())) {
                    value = true;
                    break;
                }
            }
        }
        if (value) {
            uploadLogs();
        }
    }

    /**
     * A null or disabled config deletes the cached files at once. Enabling logging here does not
     * start an upload.
     */
    final void setConfig(LoggingConfig config) {
        // Set new config
        this.config = config;

        // If new config is null for some reason, set default behavior to no logging allowed
        if( config == null ){
            MPDebugLog.LogW(TAG, "New LoggingConfig is null - assuming logging not allowed");
            purgeLogs();
        // If not, act upon new value for enabled
        }else if (!config.isEventLoggingEnabled()) {
            MPDebugLog.LogI(TAG, "New LoggingConfig does not allow logging, purging logs");
            purgeLogs();
        }
    }

    /**
     * 200, 403, 412 and 451 all end the retry for this package; 403, 412 and 451 also clear the
     * whole cache. Any
     * other result writes the package to disk while logging is enabled. It leaves the queue only
     * when the file exists.
     */
    private void onUploadResult(LogPackage data, ApiRequest apiRequest, String s, int serverResponse, String s1) {
        switch (serverResponse) {
            case 200:
                // the server accepted the log: drop it from the queue
                pendingLogs.remove(data);
                break;
            case 403:
            case 412:
            case 451:
                // the server rejected the log: drop it and purge the local cache
                pendingLogs.remove(data);
                purgeLogs();
                break;
            // Default: save the log and send it later
            default:
                if( config != null && config.isEventLoggingEnabled() ) {
                    File ff = FileUtils.writeJson(data.getSessionId(), getLogsDir(), data);
                    if (ff != null && ff.exists()) {
                        pendingLogs.remove(data);
                    }
                }
                break;
        }
    }

    /**
     * This function uploads a LogPackage to the server
     */
    private void uploadLog(LogPackage log) {
        if( config != null && config.isEventLoggingEnabled() ) {
            if ( apiKey == null || apiKey.isEmpty() ) {
                return;
            }
            ApiRequest.ApiRequestBuilder builder = new ApiRequest.ApiRequestBuilder(apiKey);
            builder.setMethod(RequestMethod.POST);
            builder.enableBodySanitizing();

            String body;
            // The package is serialised while holding its lock, so code that syncs on the same
            // package cannot change it mid-serialisation.
            synchronized (log) {
                body = JsonSanitizer.sanitize(MPJsonParser.toJson(log));
            }

            builder.setBody(body);

            NetworkManager.fetch(
                    builder.build(),
                    (ResponseListener) (apiRequest, s, serverResponse, s1) -> onUploadResult(
                            log,
                            apiRequest,
                            s,
                            serverResponse,
                            s1
                    )
            );
        } else
        // trackEvent is not allowed, purge log directory just in case
        {
            purgeLogs();
        }
    }

    /**
     * This function scans through local directory and checks to see if there are any available logs
     * that have not been successfully uploaded to the server previously
     * The function will send these logs to the server
     */
    private void uploadLogs() {
        if( config != null && config.isEventLoggingEnabled() ) {
            if( apiKey == null || apiKey.isEmpty() ){
                return;
            }
            File[] allFiles = FileUtils.getDataSubdir(getLogsDir()).listFiles();
            for (final File theFile : allFiles) {
                final LogPackage data = FileUtils.readObject(theFile.getName(), getLogsDir(), LogPackage.class);
                if (data != null) {
                    ApiRequest.ApiRequestBuilder builder = new ApiRequest.ApiRequestBuilder(apiKey);
                    builder.setMethod(RequestMethod.POST);
                    builder.enableBodySanitizing();
                    String body;
                    synchronized (data) {
                        body = JsonSanitizer.sanitize(MPJsonParser.toJson(data));
                    }
                    builder.setBody(body);

                    NetworkManager.fetch(builder.build(), (ResponseListener) (apiRequest, s, serverResponse, s1) -> {
                        switch (serverResponse) {
                            case 200:
                                // remove cached log
                                FileUtils.deleteFile(theFile.getName(), getLogsDir());
                                break;
                            case 403:
                                purgeLogs();
                                break;
                            // Default: do not delete log files
                            default:
                                break;
                        }
                    });
                }
            }
        } else {
            MPDebugLog.LogI(TAG, "Logging is not enabled, purging logs");
            purgeLogs();
        }
    }

    /**
     * Purges the Logs from the local cache
     */
    private void purgeLogs() {
        File[] allFiles = FileUtils.getDataSubdir(getLogsDir()).listFiles();
        for (File fileInstance : allFiles) {
            FileUtils.deleteFile(fileInstance.getName(), getLogsDir());
        }
    }

}
