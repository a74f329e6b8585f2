/*
 * Keeps app-wide update bookkeeping: failure count, last success, server verification, install id,
 * user message, refresh and re-initialize flags, and the last cache cleanup. It persists all of
 * this by Java serialization to a file in the app cache directory. createFromCache loads the file,
 * reattaches the transient factory, and falls back to a fresh object; cache writes the object back
 * through the factory. A static lock serializes these reads and writes across instances. Setters
 * that take cacheNow either write at once or leave the write to a later cache call.
 */
package com.sytezo.scoreswidget.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sytezo.frameworks.common.TimeSpan;
import com.sytezo.scoreswidget.IScoresFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/*
 * this class is persisted to a cache file so that its values survive between runs.
 */
public class PersistentData implements Serializable {

    /**
     * Changing this id makes older cache files fail to deserialize; createFromCache catches that
     * error and starts from a fresh object.
     */
    private static final long serialVersionUID = -4764037351582233097L;

    public static final String TAG = PersistentData.class.getCanonicalName();
    private static final String CACHEFILE = "PersistentData";
    /**
     * Static, so loads and writes from different instances of the same file never interleave
     * within this process.
     */
    private static final Object lock = new Object();
    private boolean updateOnConnectivity = false;
    private int updateFailureCount = 0;          //# of consecutive update failures
    private Date scoresWidgetServerVerifiedTime = null;
    private boolean isScoresWidgetServerVerified = false;
    private Integer installID = null;
    private Date lastSuccessfulUpdate = null;
    private boolean doSecondInitialize = false;
    private String userMsg = null;            //optional user message
    private boolean forceRefresh = false;
    private Date lastCacheCleanup = null;
    /**
     * Not serialized. createFromCache sets it again after reading the file, and both cache and
     * logClientId depend on it.
     */
    private transient IScoresFactory factory;

    /**
     * Outside the package and subclasses, instances come only from createFromCache.
     */
    protected PersistentData(IScoresFactory factory) {
        this.factory = factory;
    }

    /*
     * loads PersistentData from the cache file.  if the file doesn't exist or can't be read, returns a new
     * object.  returns null only if context is null.
     */
    public static PersistentData createFromCache(Context context, IScoresFactory factory) {
        if (context == null) {
            Log.d(TAG, "createFromCache(): context is null");
            return null;
        }

        PersistentData data = null;


        //try to load PersistentData from the cache
        synchronized (lock) {
            ObjectInputStream objInput = null;
            FileInputStream fileInput = null;

            try {
                // A missing file is not an error: data stays null and a fresh object is returned
                // below.
                File file = new File(context.getCacheDir(), CACHEFILE);
                if (file.exists()) {
                    fileInput = new FileInputStream(file);
                    objInput = new ObjectInputStream(fileInput);
                    // Any read or cast failure, including a serialVersionUID mismatch, lands in
                    // the catch and leaves data null.
                    data = (PersistentData)objInput.readObject();
                    data.setFactory(factory);
                    Log.d(TAG, "PersistentData cache file loaded");
                }
            }
            catch (Exception ex) {
                factory.getLogManager().logToFile(context, "Failed to load PersistentData from cache file");
                ex.printStackTrace();
            }
            finally {
                // The object stream is closed before the file stream, and each close has its own
                // try so that a failure on one still lets the other run.
                if (objInput != null) {
                    try {
                        objInput.close();
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (fileInput != null) {
                    try {
                        fileInput.close();
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // if it didn't exist or couldn't be loaded, return new object.
        if (data == null) {
            data = new PersistentData(factory);
        }

        return data;
    }

    private void setFactory(IScoresFactory factory) {
        this.factory = factory;
    }

    /**
     * Writes the whole object under the shared lock, including fields changed earlier without
     * caching. A null context only logs and leaves the file unchanged.
     */
    public void cache(Context context) {
        if (context == null) {
            Log.d(TAG, "cache(): context is null");
            return;
        }

        synchronized (lock) {
            File file = new File(context.getCacheDir(), CACHEFILE);
            factory.writeObjectToFile(context, file, this);
        }
    }

    public void setUpdateOnConnectivity(Context context, boolean updateOnConnectivity, boolean cacheNow) {
        if (this.updateOnConnectivity == updateOnConnectivity) {
            return;
        }

        this.updateOnConnectivity = updateOnConnectivity;
        if (cacheNow) {
            cache(context);
        }
    }

    public boolean getUpdateOnConnectivity() {
        return this.updateOnConnectivity;
    }

    /**
     * Unlike the setters that take cacheNow, this writes the cache whenever the count changes.
     */
    private void setUpdateFailureCount(Context context, int updateFailureCount) {
        if (this.updateFailureCount == updateFailureCount) {
            return;
        }

        this.updateFailureCount = updateFailureCount;
        cache(context);
    }

    public int getUpdateFailureCount() {
        return updateFailureCount;
    }

    /**
     * Returns the count after the increment, for example 2 after two consecutive failures.
     */
    public int incrementUpdateFailureCount(Context context) {
        setUpdateFailureCount(context, updateFailureCount + 1);
        return updateFailureCount;
    }

    public void resetUpdateFailureCount(Context context) {
        setUpdateFailureCount(context, 0);
    }

    public boolean getIsScoresWidgetServerVerified() {
        return this.isScoresWidgetServerVerified;
    }

    public Date getScoresWidgetServerVerifiedTime() {
        return scoresWidgetServerVerifiedTime;
    }

    /**
     * Stamps the verification time and writes the cache on every call, even when the flag is
     * unchanged.
     */
    public void setIsScoresWidgetServerVerified(Context context, boolean isScoresWidgetServerVerified) {
        this.isScoresWidgetServerVerified = isScoresWidgetServerVerified;
        this.scoresWidgetServerVerifiedTime = new Date();
        cache(context);
    }

    public void setInstallID(Context context, Integer installID) {
        // Objects.equals treats two nulls as equal and avoids unboxing a null id.
        if (Objects.equals(this.installID, installID)) {
            return;
        }

        this.installID = installID;
        cache(context);
    }

    /**
     * Logs only when doSecondInitialize is set and an install id exists.
     */
    public void logClientId(Context context) {
        if (this.doSecondInitialize && this.installID != null) {
            this.factory.getLogManager().logToFile(context, String.format("Client ID set to %s", this.installID));
        }
    }

    public Integer getInstallID() {
        return installID;
    }

    public Date getLastSuccessfulUpdate() {
        return lastSuccessfulUpdate;
    }

    public void setLastSuccessfulUpdate(Context context, Date lastSuccessfulUpdate, boolean cacheNow) {
        // Stores a copy, so later changes to the caller's Date do not alter the saved time.
        this.lastSuccessfulUpdate = (lastSuccessfulUpdate != null ? new Date(lastSuccessfulUpdate.getTime()) : null);
        if (cacheNow) {
            cache(context);
        }
    }

    public void setDoSecondInitialize(Context context, boolean doSecondInitialize, boolean cacheNow) {
        if (this.doSecondInitialize == doSecondInitialize) {
            return;
        }

        this.doSecondInitialize = doSecondInitialize;
        if (cacheNow) {
            cache(context);
        }
    }

    public boolean getDoSecondInitialize() {
        return doSecondInitialize;
    }

    public void setUserMsg(Context context, String userMsg, boolean cacheNow) {
        // TextUtils.equals handles null, so setting null over null is a no-op.
        if (TextUtils.equals(this.userMsg, userMsg)) {
            return;
        }

        this.userMsg = userMsg;
        if (cacheNow) {
            cache(context);
        }
    }

    public String getUserMsg() {
        return userMsg;
    }

    public void setForceRefresh(Context context, boolean forceRefresh, boolean cacheNow) {
        if (this.forceRefresh == forceRefresh) {
            return;
        }

        this.forceRefresh = forceRefresh;
        if (cacheNow) {
            cache(context);
        }
    }

    public boolean getForceRefresh() {
        return forceRefresh;
    }

    /*
     * returns number of seconds since last successful update.  if never happened, returns max integer.
     */
    public long getSecondsSinceLastSuccessfulUpdate() {
        Date lastSuccessfulUpdate = this.getLastSuccessfulUpdate();
        if (lastSuccessfulUpdate != null) {
            // Integer division truncates, so a success 90,750 ms ago gives 90.
            return (new Date().getTime() - lastSuccessfulUpdate.getTime()) / TimeSpan.MILLISECONDS_IN_SECOND;
        }
        else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Only updates the field; the value reaches the file on the next cache call.
     */
    public void setLastCacheCleanup(Date lastCacheCleanup) {
        this.lastCacheCleanup = lastCacheCleanup;
    }

    public Date getLastCacheCleanup() {
        return lastCacheCleanup;
    }
}
