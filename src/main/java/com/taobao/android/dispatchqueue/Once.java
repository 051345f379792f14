package com.taobao.android.dispatchqueue;

/**
 * Runs a block only the first time once is called.
 */
public interface Once {
    void once(Runnable runnable);
}
