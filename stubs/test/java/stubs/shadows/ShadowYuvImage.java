// Stand-in for the device's native JPEG encoder of android.graphics.YuvImage, which Robolectric
// lacks (compressToJpeg answers false and writes nothing). YuvImage's own Java code still checks
// the rectangle and finds its offsets; this shadow does the native part: converts the NV21
// rectangle to ARGB (BT.601, full range as JPEG decoders use) and writes it with Bitmap.compress.
package stubs.shadows;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {

    /**
     * offsets[0] is the rectangle's first Y byte, offsets[1] its first VU byte; strides are the
     * row lengths of the Y and VU planes.
     */
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
            int[] offsets, int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        if (format != ImageFormat.NV21) {
            return false;
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int yRow = offsets[0] + y * strides[0];
            int vuRow = offsets[1] + (y / 2) * strides[1];
            for (int x = 0; x < width; x++) {
                int lum = yuv[yRow + x] & 0xff;
                int v = (yuv[vuRow + (x / 2) * 2] & 0xff) - 128;
                int u = (yuv[vuRow + (x / 2) * 2 + 1] & 0xff) - 128;
                int r = clamp(lum + (int) Math.round(1.402 * v));
                int g = clamp(lum - (int) Math.round(0.344136 * u + 0.714136 * v));
                int b = clamp(lum + (int) Math.round(1.772 * u));
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        bitmap.recycle();
        return written;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
