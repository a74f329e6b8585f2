// Stand-in for Logger of microlog4android (com.google.code.microlog4android), which no registry
// serves: sends each line to its appenders, opening an appender before its first line.
package com.google.code.microlog4android;

import com.google.code.microlog4android.appender.AbstractAppender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Logger {
    private final String name;
    private final List<AbstractAppender> appenders = new ArrayList<>();

    Logger(String name) {
        this.name = name;
    }

    public void debug(String message) {
        log(Level.DEBUG, message);
    }

    private synchronized void log(Level level, String message) {
        long timestamp = System.currentTimeMillis();
        for (AbstractAppender appender : appenders) {
            try {
                if (!appender.isLogOpen())
                    appender.open();
                appender.doLog(name, message, timestamp, level, null, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void addAppender(AbstractAppender appender) {
        appenders.add(appender);
    }

    public synchronized AbstractAppender getAppender(int index) {
        return appenders.get(index);
    }

    public synchronized int getNumberOfAppenders() {
        return appenders.size();
    }

    /**
     * Closes the open appenders and removes them all.
     */
    public synchronized void removeAllAppenders() {
        for (AbstractAppender appender : appenders) {
            if (appender.isLogOpen())
                appender.close();
        }
        appenders.clear();
    }

    /**
     * Back to the state of a new logger, which has no appenders.
     */
    public void resetLogger() {
        removeAllAppenders();
    }
}
