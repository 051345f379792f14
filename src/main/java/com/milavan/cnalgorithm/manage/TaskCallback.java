/*
 * Base for task listeners: subclasses supply onResult, and handleTask turns a finished write into
 * a result.
 */
package com.milavan.cnalgorithm.manage;

import android.text.TextUtils;

import com.milavan.cnalgorithm.util.FileChecker;

import java.io.File;

abstract public class TaskCallback<Input> {

    public void handleTask(AlgorithmTask<Input> task) {
        // With no expected MD5 the written file is accepted as is; otherwise success means the MD5
        // matches.
        if(TextUtils.isEmpty(task.getFileMd5())){
            onResult(true, task.getResource());
        }else{
            String filePath = new File(task.getParentDir(), task.getFileName()).getAbsolutePath();
            onResult(FileChecker.checkMd5(filePath, task.getFileMd5()), task.getResource());
        }
    }

    public abstract void onResult(boolean success, AlgorithmResource resource);
}
