package com.dalsania.cnocr.manage;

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

/**
 * Reads a JSON list of resource descriptions and writes each one into an "ocrDir" folder under the
 * app's files directory, reporting all outcomes through one BatchCallback. load schedules
 * parseAndLoad on a high-priority dispatch queue. parseAndLoad parses the list, creates the
 * directory, builds a UrlTask or StreamTask for each entry and schedules each task on the same
 * queue.
 */
public class ResourceLoader {
  private final String cacheDir;
  private final Context context;
  /**
   * While false, parseAndLoad writes files; once true, it reports the parsed list straight to the
   * callback.
   */
  private final AtomicBoolean cancelled = new AtomicBoolean(false);
  private final Queue queue = DispatchUtil.getGlobalQueue(GlobalQueuePriority.HIGH);

  public ResourceLoader(Context context) {
    // Holds the application context so a long-lived loader does not keep an Activity alive.
    if (context instanceof Application) {
      this.context = context;
    } else {
      this.context = context.getApplicationContext();
    }
    this.cacheDir = new File(context.getFilesDir(), "ocrDir").getAbsolutePath();
  }

  public void load(String configJson, ValueCallback<Pair<Boolean, List<OcrResource>>> callback) {
    // Empty config returns without calling the callback at all.
    if (TextUtils.isEmpty(configJson)) {
      return;
    }
    queue.async(() -> parseAndLoad(configJson, context.getAssets(), callback));
  }

  public void parseAndLoad(
      String configJson,
      AssetManager assetManager,
      ValueCallback<Pair<Boolean, List<OcrResource>>> callback) {
    // A JSON null or an empty list leaves nothing to queue, and the callback is then never called.
    List<OcrResource> resources = JSON.parseObject(configJson, new TypeReference<List<OcrResource>>() {});
    if (!cancelled.get()) {
      FileUtils.createDirectory(cacheDir);
      if (resources != null && !resources.isEmpty()) {
        // Sized to every entry, including assets that fail to open, which is why those entries
        // still report to the batch below.
        BatchCallback batch = new BatchCallback(resources.size(), callback);
        for (OcrResource resource : resources) {
          // Every resource is written into the same cache directory, whatever its parsed parentDir
          // held.
          resource.setParentDir(cacheDir);
          ResourceTask task;
          if (resource.getFilePath().startsWith("http")) {
            task =
                new UrlTask(
                    resource.getFilePath(),
                    resource,
                    new ResultCallback<String>() {
                      @Override
                      public void onResult(boolean isSuccess, OcrResource resource) {
                        batch.onTaskDone(isSuccess, resource);
                      }
                    });
          } else {
            // A missing asset counts as a failed task, so the batch still completes.
            InputStream input;
            try {
              input = assetManager.open(resource.getFilePath());
            } catch (IOException e) {
              e.printStackTrace();
              batch.onTaskDone(false, resource);
              continue;
            }
            task =
                new StreamTask(
                    input,
                    resource,
                    new ResultCallback<InputStream>() {
                      @Override
                      public void onResult(boolean isSuccess, OcrResource resource) {
                        batch.onTaskDone(isSuccess, resource);
                      }
                    });
          }
          // Each task reports through the batch, which fires the caller's callback after the last
          // one.
          queue.async(task);
        }
      }
    } else {
      // Nothing is written on this path, and the parsed list is passed back as it stands.
      callback.accept(new Pair<>(cancelled.get(), resources));
    }
  }
}
