package com.sytezo.scoreswidget.managers;

import android.os.Environment;
import android.util.Log;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.appender.AbstractAppender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes each formatted log line to a file. Messages are dropped until open has found a file.
 */
public class CustomFileAppender extends AbstractAppender {
    private static final String TAG = "Microlog.FileAppender"; //$NON-NLS-1$
    public static final String DEFAULT_FILENAME = "microlog.txt"; //$NON-NLS-1$
    private String fileName = DEFAULT_FILENAME;

    private PrintWriter writer;
    private boolean append = false;
    private File mSdCardLogFile = null;

    public CustomFileAppender() {
        super();
    }

    @Override
    public synchronized void open() throws IOException {

        // Cleared first, so if no file can be resolved the appender stays closed.
        File logFile = getLogFile();
        logOpen = false;
        if (logFile != null) {
            if (!logFile.exists()) {
                boolean created = logFile.createNewFile();

                if (!created) {
                    Log.e(TAG, "Unable to create new log file"); //$NON-NLS-1$
                }
            }
            // open a stream. True enables 'append mode', that the new file
            // output is appended to the end of the log if one
            // already exists.
            FileOutputStream fout = new FileOutputStream(logFile, append);
            writer = new PrintWriter(fout);
            logOpen = true;
        }
    }

    @Override
    public synchronized void close() {
        Log.i(TAG, "Closing the FileAppender"); //$NON-NLS-1$
        if (writer != null) {
            writer.close();
        }
    }

    @Override
    public synchronized void doLog(String clientName, String message,
                                   long timestamp, Level level,
                                   Object data, Throwable throwable) {
        // While closed, messages are dropped silently. Only a missing formatter is reported.
        if (!logOpen || (formatter == null)) {
            if (formatter == null) {
                Log.e(TAG, "Please set a formatter."); //$NON-NLS-1$
            }
            return;
        }

        if (writer != null) {
            writer.println(formatter.format(clientName, message, timestamp,
                    level, data, throwable));
            // Flushed after every line so entries reach the file even if close is never called.
            writer.flush();

            if (null != throwable) {
                // The formatter receives the throwable too; its stack trace also goes to standard
                // error.
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Null is ignored. The name matters only before the first getLogFile call, which caches the
     * File.
     */
    public void setFileName(String fileName) {
        if (null != fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * Set whether the file should be appended to or overwritten. This property only has an effect
     * for the next open call.
     *
     * @param append
     *          If true to append to the end of the file otherwise overwrite it
     */
    public void setAppend(boolean append) {
        this.append = append;
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    public synchronized File getLogFile() {
        if (mSdCardLogFile == null) {
            String location = "";
            boolean isRootNull = true;

            // A file is resolved only while external storage is mounted. It uses fileName as
            // given.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                location = fileName;
                mSdCardLogFile = new File(location);
            }

            // Nothing is cached on failure, so the lookup repeats on the next call.
            if (mSdCardLogFile == null) {
                if (isRootNull) {
                    Log.e(TAG, "Unable to open log file from external storage");//$NON-NLS-1$
                }
            }
        }
        return mSdCardLogFile;
    }

    @Override
    public long getLogSize() {
        // Size is not tracked; -1 is always reported.
        return -1;
    }
}
