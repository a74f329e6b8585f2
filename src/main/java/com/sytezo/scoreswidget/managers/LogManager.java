/*
 * Writes timestamped debug messages through a microlog4android logger that sends them to logcat
 * and, when logFileEnabled is set in preferences, to a text file under the external cache
 * directory. The logger is built lazily by the first logToFile call under lock. Once the file
 * reaches the size limit it is moved to a single archive file and a new one is started.
 * emailLogFile and viewLogFile share the file with other apps through a FileProvider URI.
 */
package com.sytezo.scoreswidget.managers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.sytezo.frameworks.utilities.StackTraceUtil;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.R;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.appender.LogCatAppender;
import com.google.code.microlog4android.format.PatternFormatter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogManager {
    /**
     * Size in whole kilobytes at which initializeLogger archives the log file.
     */
    private static final int maxLogFileSizeInKB = 128;
    private static final String TAG = LogManager.class.getName();
    private final Object lock = new Object();
    private final IScoresFactory factory;
    /**
     * Setting it to false with setLoggerInitialize makes the next logToFile rebuild the appenders,
     * which picks up a changed logFileEnabled preference.
     */
    private boolean loggerInitialized = false;
    private Logger logger;

    public LogManager(IScoresFactory factory) {
        this.factory = factory;
    }

    /**
     * Any Exception from setup or writing is caught and sent to logcat only, so logging never
     * throws to its callers.
     */
    public void logToFile(Context context, String msg) {
        try {
            synchronized (lock) {
                if (!loggerInitialized) {
                    initializeLogger(context);
                    // The nested call re-enters the same monitor, which Java allows, and writes a
                    // blank separator line after each new setup.
                    logToFile(context, null); // log an empty line once the logger is set up
                }

                final Calendar now = Calendar.getInstance();
                // The stamp has month/day then a 12-hour time with an AM/PM marker, and no year.
                String stringDate = new SimpleDateFormat("MM/dd hh:mm:ss a").format(now.getTime());

                if (msg != null)
                    logger.debug(String.format("%s: %s", stringDate, msg));
                else
                    logger.debug("");
            }
        } catch (Exception e) {
            Log.d(TAG, "LogHandler.java:logToFile() exception:\n" + e);
        }
    }

    public void logToFile(Context context, String msg, Throwable ex) {
        logToFile(context, String.format("%s\n%s", msg, StackTraceUtil.getStackTrace(ex)));
    }

    private String getLogsFolder(Context context) {
        return context.getExternalCacheDir() + "/Logs/";
    }

    private void initializeLogger(Context context) {
        final String loggerName = getLogName();
        logger = LoggerFactory.getLogger(loggerName);
        // Removing old appenders first keeps a repeated setup from writing each message twice.
        logger.removeAllAppenders();
        logger.resetLogger();

        if (factory.getPreferencesManager().logFileEnabled) {
            File logFile = getLogFile(context);

            // setup the logging to file
            CustomFileAppender logFileAppender = null;
            try {
                File logDir = logFile.getParentFile();
                if (logDir == null) {
                    Log.d(TAG, "initializeLogger: Directory not found " + logFile.getPath());
                    return;
                }
                if (logDir.exists() || logDir.mkdirs()) {
                    Log.d(TAG, "Log.txt file size: " + logFile.length()/1024 + " KB");
                    // Integer division truncates: a 131071-byte file gives 127 and is kept, while
                    // 131072 bytes gives 128 and is archived.
                    if (logFile.length()/1024 >= maxLogFileSizeInKB) {
                        Log.d(TAG, "Archiving log file");
                        File archiveFile = new File(getLogsFolder(context), String.format("%sArchive.txt", loggerName));
                        // Only one archive is kept, so an older one is deleted before the current
                        // file is renamed over it.
                        if (archiveFile.exists()) {
                            Log.d(TAG, "Deleting old archive file");
                            if (archiveFile.delete())
                                Log.d(TAG, "Successfully deleted old archive file");
                            else
                                Log.d(TAG, "Failed to delete old archive file");
                        }
                        Log.d(TAG, String.format("Moving %s.txt to %sArchive.txt", loggerName, loggerName));
                        if (logFile.renameTo(archiveFile.getAbsoluteFile())) {
                            Log.d(TAG, "Successfully archived log file");
                        }
                        else
                            Log.d(TAG, "Failed to archive log file");
                     }
                    // The appender appends, so after archiving it starts a new file, and otherwise
                    // it continues the existing one.
                    logFileAppender = new CustomFileAppender();
                    String logFileName = logFile.getPath();
                    logFileAppender.setFileName(logFileName);
                    logFileAppender.setAppend(true);
                    logger.addAppender(logFileAppender);
                    Log.d(TAG, "initializeLogger: Logging to " + logFile.getPath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On any failure to set up the file appender, the logger still gets the logcat
            // appender below.
            if (logFileAppender == null) {
                Log.d(TAG, "initializeLogger: Failed to setup logging to " + logFile.getPath());
            }
        }

        // also log to logcat
        logger.addAppender(new LogCatAppender());

        PatternFormatter formatter = new PatternFormatter();
        formatter.setPattern("%m %T");
        // The same formatter is applied to every appender, the file appender included when it was
        // added.
        final int appenderCount = logger.getNumberOfAppenders();
        for (int i = 0; i < appenderCount; i++) {
            logger.getAppender(i).setFormatter(formatter);
        }

        setLoggerInitialize(true);

        Log.d(TAG, "Logger initialized");
    }

    public void setLoggerInitialize(Boolean value) {
        loggerInitialized = value;
    }

    private File getLogFile(Context context) {
        return new File(getLogsFolder(context), getLogName() + ".txt");
    }

    public void emailLogFile(Context context) {
        try {
            File logFile = getLogFile(context);
            if (logFile.exists()) {
                // The authority string must match the FileProvider the app declares, otherwise
                // getUriForFile throws and the error toast is shown.
                Uri path = FileProvider.getUriForFile(context, "com.sytezo.scoreswidget.fileProvider", logFile);
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.developerEmailAddress)});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(context.getString(R.string.sendLogEmailSubject), factory.getPersistentData(context).getInstallID().toString()));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                // Lets the app chosen from the chooser read the attached log through the content
                // URI.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.sendEmailUsing)));
            } else
                Toast.makeText(context, context.getString(R.string.logFileNotFound), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, String.format(context.getString(R.string.errorSendingLogEmail), e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the log as plain text in an app the user picks; a missing file or a failure is
     * reported with a toast.
     */
    public void viewLogFile(Context context) {
        try {
            File logFile = getLogFile(context);
            if (logFile.exists()) {
                Uri path = FileProvider.getUriForFile(context, "com.sytezo.scoreswidget.fileProvider", logFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(path, "text/plain");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.viewLogUsing)));
            } else
                Toast.makeText(context, context.getString(R.string.logFileDoesNotExist), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, String.format(context.getString(R.string.problemOpeningLogFile), e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    private String getLogName() {
        return "ScoresWidgetLog";
    }
}
