package com.dalsania.cnocr.manage;

import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.milavan.cnalgorithm.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Copies an asset stream into parentDir/fileName with Okio, then lets the callback verify the
 * written file. A failed copy reports false directly.
 */
public class StreamTask extends ResourceTask<InputStream> {
    public StreamTask(InputStream input, OcrResource resource, ResultCallback<InputStream> callback) {
        super(input, resource, callback);
    }

    @Override
    public void writeTo(InputStream input, String parentDir, String fileName) {
        // Creates the directory first, since the loader's earlier directory creation may not have
        // run for this path.
        FileUtils.createDirectory(parentDir);
        FileUtils.deleteFile(parentDir, fileName);
        BufferedSink bufferedSink = null;
        try {
            BufferedSource bufferedSource = Okio.buffer(Okio.source(input));
            bufferedSink = Okio.buffer(Okio.sink(new File(parentDir, fileName)));
            bufferedSink.writeAll(bufferedSource);
            // Flushing before dispatch makes sure the MD5 check reads every copied byte, because
            // the sink is still open at that point.
            bufferedSink.flush();
            IOUtils.safeClose(input);
            if (getCallback() != null) {
                getCallback().dispatch(this);
            }
        } catch (IOException e) {
            e.printStackTrace();
            IOUtils.safeClose(input);
            if (getCallback() != null) {
                getCallback().onResult(false, getResource());
            }
        } finally {
            IOUtils.safeClose(input);
            IOUtils.safeClose(bufferedSink);
        }
    }
}
