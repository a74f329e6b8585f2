// Stand-in for AbstractAppender of microlog4android (com.google.code.microlog4android), which no
// registry serves: the base of the appenders that a Logger writes its lines to.
package com.google.code.microlog4android.appender;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.format.PatternFormatter;

import java.io.IOException;

public abstract class AbstractAppender {
    protected boolean logOpen = false;
    protected PatternFormatter formatter;

    public void setFormatter(PatternFormatter formatter) {
        this.formatter = formatter;
    }

    public boolean isLogOpen() {
        return logOpen;
    }

    public abstract void open() throws IOException;

    public abstract void close();

    public abstract void doLog(String clientName, String message, long timestamp, Level level,
                               Object data, Throwable throwable);

    public abstract void clear();

    /**
     * The size of the log, or -1 when it is not known.
     */
    public abstract long getLogSize();
}
