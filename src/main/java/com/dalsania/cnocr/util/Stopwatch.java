package com.dalsania.cnocr.util;

/**
 * Wall-clock timer; elapsed returns milliseconds since the last start.
 */
public class Stopwatch {
  private long startTime;

  public void start() {
    startTime = System.currentTimeMillis();
  }

  public long elapsed() {
    return System.currentTimeMillis() - startTime;
  }
}
