package com.milavan.cnalgorithm.manage;

import android.text.TextUtils;

import com.huawei.hms.utils.IOUtils;
import com.milavan.cnalgorithm.util.FileChecker;

import java.io.Closeable;
import java.io.File;

/**
 * Makes sure one resource's file is stored in parentDir. If the stored copy is missing or fails
 * the MD5 check, the subclass writes it from the input. Otherwise a stream input is closed and the
 * callback reports success at once.
 */
abstract public class AlgorithmTask<Input> implements Runnable {

    final private Input input;
    final private TaskCallback<Input> callback;
    final private AlgorithmResource resource;

    public AlgorithmTask(Input input, AlgorithmResource resource, TaskCallback<Input> callback) {
        this.input = input;
        this.resource = resource;
        this.callback = callback;
    }

    /**
     * Writes input to parentDir/fileName. run() calls it only when the stored file is missing or
     * fails the MD5 check.
     */
    abstract public void save(Input input, String parentDir, String fileName);

    /**
     * Any empty part counts as invalid, so a resource without an MD5 is always saved again.
     */
    private boolean isFileValid(String parentDir, String fileName, String fileMD5) {
        if (TextUtils.isEmpty(parentDir) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(fileMD5)) {
            return false;
        } else {
            String filePath = new File(parentDir, fileName).getAbsolutePath();
            return FileChecker.checkMd5(filePath, fileMD5);
        }
    }

    public AlgorithmResource getResource() {
        return resource;
    }

    public TaskCallback<Input> getCallback() {
        return callback;
    }

    public String getFileMd5() {
        return resource.getFileMd5();
    }

    public String getParentDir() {
        return resource.getParentDir();
    }

    public String getFileName() {
        return resource.getFileName();
    }

    /**
     * Final, so subclasses change only how the file is written, not the check-then-save order.
     */
    @Override
    final public void run() {
        if (!isFileValid(resource.getParentDir(), resource.getFileName(), resource.getFileMd5())) {
            save(input, resource.getParentDir(), resource.getFileName());
        } else {
            if (input instanceof Closeable) {
                IOUtils.closeQuietly((Closeable) input);
            }
            if (callback != null) {
                callback.onResult(true, resource);
            }
        }
    }
}
