/*
 * Turns a JSON list of resources into tasks that make sure each file is stored in barcodeDir under
 * the app's files directory, then reports once when all are done. Paths starting with "http"
 * become UrlTask and others are opened from assets as StreamTask. Every task reports to one shared
 * ResultCollector, which calls the caller's callback after the last report.
 */
package com.milavan.cnalgorithm.manage;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.milavan.cnalgorithm.util.FileUtils;
import com.taobao.android.dispatchqueue.DispatchUtil;
import com.taobao.android.dispatchqueue.Queue;
import com.taobao.android.dispatchqueue.queue.GlobalQueuePriority;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AlgorithmLoader {
    private final Context context;
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final Queue queue = DispatchUtil.getGlobalQueue(GlobalQueuePriority.HIGH);
    private final String cacheDir;

    public AlgorithmLoader(Context context) {
        // Keeping the application context avoids holding on to a shorter-lived one; cacheDir is
        // still read from the context that was passed in.
        if (context instanceof Application) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }
        this.cacheDir = new File(context.getFilesDir(), "barcodeDir").getAbsolutePath();
    }

    /**
     * A null or empty string posts nothing, so the callback is never called in that case.
     */
    public void load(String fileJson, Callback<Pair<Boolean, List<AlgorithmResource>>> callback) {
        if (!TextUtils.isEmpty(fileJson)) {
            queue.async(() -> loadFromJson(fileJson, context.getAssets(), callback));
        }
    }

    /**
     * Runs on the calling thread, which is the queue thread when reached through load. The
     * callback gets true only if every task succeeded, with the resources in the order their
     * reports arrived.
     */
    public void loadFromJson(String fileJson, AssetManager assetManager, Callback<Pair<Boolean, List<AlgorithmResource>>> callback) {
        List<AlgorithmResource> tasks = JSON.parseObject(fileJson, new TypeReference<List<AlgorithmResource>>() {
        });
        // When cancelled, the parsed list is returned at once with true, before any directory or
        // file work.
        if (cancelled.get()) {
            callback.callback(new Pair<>(cancelled.get(), tasks));
            return;
        }
        FileUtils.createDirectory(cacheDir);
        // A null or empty list returns without any callback, although the directory has already
        // been created.
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        // Sized to the whole list before any task runs. Example: with three resources and one
        // missing asset, there is one false report here, then two reports from the queue, and the
        // callback fires on the third report with false.
        ResultCollector collector = new ResultCollector(tasks.size(), callback);
        for (AlgorithmResource resource : tasks) {
            resource.setParentDir(cacheDir);
            AlgorithmTask task;
            // Any other path is opened as an asset here on the queue thread. A missing asset
            // counts as a failed task, so the collector still completes.
            if (resource.getFilePath().startsWith("http")) {
                task = new UrlTask(resource.getFilePath(), resource, new TaskCallback<String>() {
                    @Override
                    public void onResult(boolean success, AlgorithmResource resource) {
                        collector.onTaskDone(success, resource);
                    }
                });
            } else {
                InputStream input;
                try {
                    input = assetManager.open(resource.getFilePath());
                } catch (IOException e) {
                    e.printStackTrace();
                    collector.onTaskDone(false, resource);
                    continue;
                }
                task = new StreamTask(input, resource, new TaskCallback<InputStream>() {
                    @Override
                    public void onResult(boolean success, AlgorithmResource resource) {
                        collector.onTaskDone(success, resource);
                    }
                });
            }
            queue.async(task);
        }
    }
}
