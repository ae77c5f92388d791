package com.gardavan;

import java.io.Closeable;
import java.io.IOException;

final class IoUtils {

    /**
     * Closes the stream; a null stream or a failure to close is ignored.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        // Only IOException is swallowed; unchecked exceptions from close() still propagate.
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
