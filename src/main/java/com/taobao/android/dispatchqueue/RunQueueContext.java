/*
 * Declares a public class with no fields or methods.
 */
package com.taobao.android.dispatchqueue;

public class RunQueueContext {

}
