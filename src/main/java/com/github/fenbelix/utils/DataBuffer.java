/*
 * Keeps one reusable direct ByteBuffer and copies frames or raw arrays into it, allocating a new
 * buffer only when the new input's size or format differs from what was stored. For frames, the
 * width, height and format fields act as the cache key; the array overloads use mWidth alone to
 * hold the element count. get hands out the buffer that the last put filled.
 */
package com.github.fenbelix.utils;

import com.github.fenbelix.params.AFrame;
import com.github.fenbelix.params.ARGBFrame;
import com.github.fenbelix.params.NV21Frame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataBuffer {
    private int mWidth;
    private int mHeight;
    private int mFormat;
    private ByteBuffer mBuffer;

    /**
     * With the key fields zeroed and the buffer dropped, the next put with a nonzero size
     * allocates again.
     */
    public void clear() {
        this.mWidth = 0;
        this.mHeight = 0;
        this.mFormat = 0;
        this.mBuffer = null;
    }

    public ByteBuffer get() {
        return this.mBuffer;
    }

    public boolean put(AFrame aFrame) {
        if (aFrame instanceof NV21Frame) {
            return putAFrame((NV21Frame) aFrame);
        } else if (aFrame instanceof ARGBFrame) {
            return putAFrame((ARGBFrame) aFrame);
        }
        return false;
    }

    public boolean put(byte[] data) {
        // For arrays the element count sits in mWidth, and a different count triggers a fresh
        // allocation.
        if (mWidth != data.length) {
            mBuffer = null;
            mBuffer = ByteBuffer.allocateDirect(data.length);
            mWidth = data.length;
        }
        ((Buffer) mBuffer).clear();
        mBuffer.put(data);
        return true;
    }

    public boolean put(float[] data) {
        if (mWidth != data.length) {
            mBuffer = null;
            // Four bytes per float, in native byte order, on a direct buffer.
            mBuffer = ByteBuffer.allocateDirect(data.length * Float.BYTES).order(ByteOrder.nativeOrder());
            mWidth = data.length;
        }
        ((Buffer) mBuffer).clear();
        // The float view writes from the byte buffer's start and leaves the byte buffer's own
        // position unchanged.
        mBuffer.asFloatBuffer().put(data);
        return true;
    }

    private boolean putAFrame(NV21Frame data) {
        if (this.mWidth != data.width || this.mHeight != data.height || this.mFormat != data.format) {
            this.mBuffer = null;
            // NV21 needs width*height*3/2 bytes: 640x480 gives 460800.
            this.mBuffer = ByteBuffer.allocateDirect(data.width * data.height * 3 / 2);
            this.mWidth = data.width;
            this.mHeight = data.height;
            this.mFormat = data.format;
        }
        ((Buffer) this.mBuffer).clear();
        this.mBuffer.put(data.data);
        return true;
    }

    private boolean putAFrame(ARGBFrame data) {
        if (this.mWidth != data.width || this.mHeight != data.height || this.mFormat != data.format) {
            this.mBuffer = null;
            // Four bytes per ARGB int, written through an int view in native order.
            this.mBuffer = ByteBuffer.allocateDirect(data.width * data.height * 4).order(ByteOrder.nativeOrder());
            this.mWidth = data.width;
            this.mHeight = data.height;
            this.mFormat = data.format;
        }
        ((Buffer) this.mBuffer).clear();
        this.mBuffer.asIntBuffer().put(data.data);
        return true;
    }
}
