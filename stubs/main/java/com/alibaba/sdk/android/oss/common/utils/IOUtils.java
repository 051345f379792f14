// Stand-in for the Alibaba Cloud OSS SDK's IOUtils: only safeClose is called.
package com.alibaba.sdk.android.oss.common.utils;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {

    private IOUtils() {
    }

    /** Closes the stream, ignoring null and any error. */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
