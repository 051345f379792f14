/*
 * Single-method listener that delivers the loader's final result.
 */
package com.milavan.cnalgorithm.manage;

public interface Callback<T> {
    void callback(T value);
}
