/*
 * Base of the frame types: pixel data with width, height and a format code, each subclass defining
 * its own validity check.
 */
package com.github.fenbelix.params;

public abstract class AFrame<T> {
    public T data;
    public int width;
    public int height;
    public int format;

    public abstract boolean isValid();
}
