package com.dalsania.cnocr.manage;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.common.utils.IOUtils;

import com.milavan.cnalgorithm.util.FileChecker;

import java.io.Closeable;
import java.io.File;

/**
 * Base for a runnable that makes one resource file present in its parent directory and reports the
 * outcome to a ResultCallback. Input is the source type: an InputStream for assets or a URL
 * string. run skips writeTo when a file already matches the expected MD5. Subclasses report their
 * own outcome, normally through getCallback().dispatch(this), which rechecks the written file.
 */
public abstract class ResourceTask<Input> implements Runnable {

    private final Input input;
    private final OcrResource resource;
    private final ResultCallback<Input> callback;

    public ResourceTask(Input input, OcrResource resource, ResultCallback<Input> callback) {
        this.input = input;
        this.resource = resource;
        this.callback = callback;
    }

    public abstract void writeTo(Input input, String parentDir, String fileName);

    @Override
    public final void run() {
        // A cached match closes a stream input and reports success here. Otherwise run reports
        // nothing, so writeTo must call dispatch itself.
        boolean isFileValid = isFileValid(resource.getParentDir(), resource.getFileName(), resource.getFileMd5());
        if (isFileValid) {
            //已经存在
            if (input instanceof Closeable) {
                IOUtils.safeClose((Closeable) input);
            }
            if (callback != null) {
                callback.onResult(true, resource);
            }
        } else {
            writeTo(input, resource.getParentDir(), resource.getFileName());
        }
    }

    /**
     * Any empty directory, name or MD5 gives false. With fileMd5 "", for example, the file is
     * always rewritten, even when an identical copy already exists.
     */
    private boolean isFileValid(String dir, String fileName, String fileMd5) {
        return !(TextUtils.isEmpty(dir) || TextUtils.isEmpty(fileName)
                || TextUtils.isEmpty(fileMd5))
                && FileChecker.checkMd5(new File(dir, fileName).getAbsolutePath(), fileMd5);
    }

    public String getParentDir() {
        return resource.getParentDir();
    }

    public String getFileName() {
        return resource.getFileName();
    }

    public String getFileMd5() {
        return resource.getFileMd5();
    }

    public ResultCallback<Input> getCallback() {
        return callback;
    }

    public OcrResource getResource() {
        return resource;
    }
}
