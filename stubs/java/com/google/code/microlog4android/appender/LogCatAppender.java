// Stand-in for LogCatAppender of microlog4android (com.google.code.microlog4android), which no
// registry serves: writes each formatted line to logcat, tagged with the logger's name.
package com.google.code.microlog4android.appender;

import android.util.Log;

import com.google.code.microlog4android.Level;

public class LogCatAppender extends AbstractAppender {
    @Override
    public void open() {
        logOpen = true;
    }

    @Override
    public void close() {
        logOpen = false;
    }

    @Override
    public void doLog(String clientName, String message, long timestamp, Level level,
                      Object data, Throwable throwable) {
        if (logOpen && formatter != null)
            Log.d(clientName, formatter.format(clientName, message, timestamp, level, data, throwable));
    }

    /**
     * Logcat cannot be cleared from here.
     */
    @Override
    public void clear() {
    }

    @Override
    public long getLogSize() {
        return -1;
    }
}
