package com.dalsania.cnocr.manage;

import android.text.TextUtils;

import com.milavan.cnalgorithm.util.FileChecker;

import java.io.File;

/**
 * Turns a finished write into a success flag. Without an expected MD5 any write counts as success;
 * otherwise the written file must hash to it.
 */
public abstract class ResultCallback<Input> {
    public void dispatch(ResourceTask<Input> task) {
        if (TextUtils.isEmpty(task.getFileMd5())) {
            onResult(true, task.getResource());
        } else {
            onResult(FileChecker.checkMd5(new File(task.getParentDir(),
                    task.getFileName()).getAbsolutePath(), task.getFileMd5()), task.getResource());
        }
    }

    /**
     * The loader's implementations forward this to the batch.
     */
    public abstract void onResult(boolean isSuccess, OcrResource resource);
}
