package com.dalsania.cnocr.manage;

/**
 * Single-method callback receiving one value, here the batch result.
 */
public interface ValueCallback<T> {

  void accept(T t);
}
