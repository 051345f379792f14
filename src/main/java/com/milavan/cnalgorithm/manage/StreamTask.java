/*
 * Copies an input stream into parentDir/fileName with Okio when the base task finds the stored
 * copy missing or invalid. The callback then checks the written file.
 */
package com.milavan.cnalgorithm.manage;

import com.milavan.cnalgorithm.util.FileUtils;
import com.huawei.hms.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

public class StreamTask extends AlgorithmTask<InputStream>{

    public StreamTask(InputStream input, AlgorithmResource resource, TaskCallback<InputStream> callback) {
        super(input, resource, callback);
    }

    @Override
    public void save(InputStream input, String parentDir, String fileName) {
        BufferedSource source = null;
        Sink sink = null;
        try {
            // Removes any old file, or a directory of that name, so the copy starts from nothing.
            FileUtils.createDirectory(parentDir);
            FileUtils.deleteFile(parentDir, fileName);
            source = Okio.buffer(Okio.source(input));
            sink = Okio.sink(new File(parentDir, fileName));
            BufferedSink bufferedSink = Okio.buffer(sink);
            bufferedSink.writeAll(source);
            bufferedSink.flush();
            // On success, handleTask checks the new file's MD5 instead of reporting true directly.
            if (getCallback() != null) {
                getCallback().handleTask(this);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (getCallback() != null) {
                getCallback().onResult(false, getResource());
            }
        } finally {
            // Closing the source also closes the wrapped stream. The buffered sink was flushed
            // above, so closing only the raw sink loses no data.
            if (source != null) {
                IOUtils.closeQuietly(source);
            }
            if (sink != null) {
                IOUtils.closeQuietly(sink);
            }
        }
    }
}
