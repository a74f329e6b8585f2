package com.sytezo.frameworks.common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A BufferedInputStream that rewinds to its start instead of closing, until
 * forceClose is called.
 */
public class UnclosableBufferedInputStream extends BufferedInputStream {
    boolean allowClose = false;

    public UnclosableBufferedInputStream(InputStream inputStream) {
        super(inputStream);
        //Mark the start so that close() can rewind to it.
        super.mark(Integer.MAX_VALUE);
    }

    @Override
    public void close() throws IOException {
        if (allowClose) {
            //If this value has been set, the only expected caller is the forceClose method.
            super.close();
        } else {
            // Rewinds to the mark set in the constructor, so the next reader starts again at the
            // first byte.
            super.reset();
        }
    }

    /**
     * This is the only path that closes the underlying stream. allowClose is never reset.
     */
    public void forceClose() throws IOException {
        allowClose = true;
        close();
    }

}
