package com.sytezo.frameworks.utilities;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtil {
    /**
     * The full stack trace text, causes included, as printStackTrace writes it.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
