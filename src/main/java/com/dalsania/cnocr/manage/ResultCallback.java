package com.dalsania.cnocr.manage;

import android.text.TextUtils;

import com.dalsania.cnocr.util.Md5Utils;

import java.io.File;

public abstract class ResultCallback<Input> {
    /**
     * An empty MD5 counts as success without reading the file. Otherwise the written file's MD5
     * decides.
     */
    public void dispatch(ResourceTask<Input> task) {
        if (TextUtils.isEmpty(task.getFileMd5())) {
            onResult(true, task.getResource());
        } else {
            onResult(Md5Utils.checkMd5(new File(task.getParentDir(),
                    task.getFileName()).getAbsolutePath(), task.getFileMd5()), task.getResource());
        }
    }

    public abstract void onResult(boolean isSuccess, OcrResource resource);
}
