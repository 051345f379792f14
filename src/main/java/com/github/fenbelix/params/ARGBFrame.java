/*
 * Frame holding one packed int per pixel, with format code 3.
 */
package com.github.fenbelix.params;

public class ARGBFrame extends AFrame<int[]> {
    public ARGBFrame() {
        this.format = 3;
    }

    public ARGBFrame(int[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.format = 3;
    }

    @Override
    public boolean isValid() {
        // Example: a 4x3 frame needs exactly 12 ints; a null array or a zero or negative size
        // fails.
        return data != null &&
                width > 0 &&
                height > 0 &&
                data.length == width * height;
    }
}
