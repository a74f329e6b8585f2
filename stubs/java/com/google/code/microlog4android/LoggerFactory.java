// Stand-in for LoggerFactory of microlog4android (com.google.code.microlog4android), which no
// registry serves: hands out one Logger per name.
package com.google.code.microlog4android;

import java.util.HashMap;
import java.util.Map;

public class LoggerFactory {
    private static final Map<String, Logger> loggers = new HashMap<>();

    public static synchronized Logger getLogger(String name) {
        Logger logger = loggers.get(name);
        if (logger == null) {
            logger = new Logger(name);
            loggers.put(name, logger);
        }
        return logger;
    }
}
