/*
 * States that getState reports; AbstractQueue starts each queue as NORMAL.
 */
package com.taobao.android.dispatchqueue;

/**
 * 队列当前状态
 */

public enum QueueState {
    DESTROYED,
    NORMAL
}
