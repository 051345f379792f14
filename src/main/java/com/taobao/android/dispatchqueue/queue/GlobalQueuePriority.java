/*
 * Levels for global tasks: HIGH, DEFAULT and LOW drain first in that order, and BACK_GROUND runs
 * singly.
 */
package com.taobao.android.dispatchqueue.queue;

public enum GlobalQueuePriority {
    BACK_GROUND,
    DEFAULT,
    HIGH,
    LOW

}
