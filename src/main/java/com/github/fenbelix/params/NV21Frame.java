/*
 * Frame holding NV21 bytes, with format code 5.
 */
package com.github.fenbelix.params;

public class NV21Frame extends AFrame<byte[]> {
    public NV21Frame() {
        this.format = 5;
    }

    public NV21Frame(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.format = 5;
    }

    @Override
    public boolean isValid() {
        // NV21 has a full-size luma plane plus half as many chroma bytes, so 640x480 needs 460800
        // bytes; only the length is compared.
        return data != null &&
                data.length == width * height * 3 / 2;
    }
}
