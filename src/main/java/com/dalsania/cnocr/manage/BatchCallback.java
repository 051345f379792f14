/*
 * Counts down completions of a fixed number of resource tasks and fires the callback once with a
 * combined success flag and the collected resources.
 */
package com.dalsania.cnocr.manage;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BatchCallback {
  private final AtomicBoolean allSucceeded;
  private final AtomicInteger remaining;
  private final List<OcrResource> results;
  private final ValueCallback<Pair<Boolean, List<OcrResource>>> callback;

  public BatchCallback(int total, ValueCallback<Pair<Boolean, List<OcrResource>>> callback) {
    this.remaining = new AtomicInteger(total);
    this.callback = callback;
    this.allSucceeded = new AtomicBoolean(true);
    this.results = new ArrayList<>(total);
  }

  /**
   * Synchronized because tasks report from queue threads and the ArrayList is not thread-safe.
   * With a total of 0 the count never reaches zero, so the callback never fires.
   */
  public synchronized void onTaskDone(boolean success, OcrResource resource) {
    allSucceeded.set(allSucceeded.get() && success);
    results.add(resource);
    if (remaining.decrementAndGet() == 0 && callback != null) {
      callback.accept(new Pair<>(allSucceeded.get(), results));
    }
  }
}
