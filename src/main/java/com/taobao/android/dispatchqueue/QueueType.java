package com.taobao.android.dispatchqueue;

/**
 * 队列类型
 * <p>
 *  SERIAL      串行队列
 *  CONCURRENT  并行队列
 */

public enum QueueType {
    /**
     * Chosen for each custom queue through DispatchUtil.createQueue(label, type).
     */
    CONCURRENT,
    SERIAL

}
