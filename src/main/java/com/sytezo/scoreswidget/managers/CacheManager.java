/*
 * Deletes files older than five days from the app cache directory, at most once every two days.
 * The time of the last run is kept in the persistent data store, and each run, failure and
 * deletion count is written to the file log.
 */
package com.sytezo.scoreswidget.managers;

import android.content.Context;

import com.sytezo.frameworks.utilities.StackTraceUtil;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.model.PersistentData;

import java.io.File;
import java.util.Date;
import java.util.Objects;

public class CacheManager {
    /**
     * Two days is 172,800,000 ms; the multiplication ends in long arithmetic because this constant
     * is a long.
     */
    public static final long CACHE_CLEANUP_DAYS = 2;
    private static final int OUTDATED_CACHE_FILE_DAYS = 5;

    final IScoresFactory factory;
    public static final String TAG = "com.sytezo.scoreswidget.managers.CacheManager";
    private final PersistentData persistentData;

    public CacheManager(IScoresFactory factory, PersistentData persistentData) {
        this.factory = factory;
        this.persistentData = persistentData;
    }

    /**
     * Cleans up the app cache only after CACHE_CLEANUP_DAYS days from the last cleanup
     */
    public void cleanupCache(Context context) {
        if (persistentData.getLastCacheCleanup() == null ||
                persistentData.getLastCacheCleanup().getTime() < System.currentTimeMillis() - 1000 * 60 * 60 * 24 * CACHE_CLEANUP_DAYS) {
            // The timestamp is saved before cleaning, so a run that fails still waits the full
            // interval before it is tried again.
            persistentData.setLastCacheCleanup(new Date());

            runCleanupNow(context);
        }
    }

    private void runCleanupNow(Context context) {
        factory.getLogManager().logToFile(context, "Running cache cleanup");
        int deletedFiles = 0;
        File cacheDir = context.getCacheDir();
        if (cacheDir != null && cacheDir.isDirectory()) {
            try {
                // If listing the directory returns null, requireNonNull throws and the catch below
                // logs it instead of crashing.
                for (File cacheFile : Objects.requireNonNull(cacheDir.listFiles())) {
                    // Only plain files last modified more than five days ago (432,000,000 ms) are
                    // deleted; subdirectories are left alone.
                    if (cacheFile.isFile() && cacheFile.lastModified() < System.currentTimeMillis() - 1000 * 60 * 60 * 24 * OUTDATED_CACHE_FILE_DAYS) {
                        if (cacheFile.delete()) {
                            deletedFiles++;
                        } else {
                            factory.getLogManager().logToFile(context, String.format("Failed to delete cache file %s", cacheFile.getName()));
                        }
                    }
                }
            } catch (Exception ex) {
                factory.getLogManager().logToFile(context, "Error cleaning up cache:\n" + StackTraceUtil.getStackTrace(ex));
            }
        }
        // Logs the count even when nothing was deleted, using "file" only for exactly one.
        factory.getLogManager().logToFile(context, String.format("%s cache %s deleted", deletedFiles, deletedFiles == 1 ? "file" : "files"));
    }
}
