/*
 * Closes input streams, discarding any IOException from close.
 */
package com.sytezo.frameworks.utilities;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
    /**
     * Closes the stream, ignoring any error.
     */
    public static void closeStream(InputStream stream) {
        // The stream must not be null, and exceptions other than IOException still propagate.
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }
}
