/*
 * Turns NV21 byte frames and ARGB int frames into Bitmaps, cropped to a region given as fractions
 * of the image and then rotated, and encodes Bitmaps as Base64 text. The frame-typed entry point
 * dispatches on the concrete frame class to one of the two array overloads. The NV21 path decodes
 * the YUV data through a full-quality JPEG round trip, while the ARGB path builds the bitmap
 * straight from the pixel ints. Both then share the same crop-and-rotate steps.
 */
package com.github.fenbelix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Base64;

import com.github.fenbelix.params.AFrame;
import com.github.fenbelix.params.ARGBFrame;
import com.github.fenbelix.params.NV21Frame;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    public static Bitmap createBitmap(AFrame aFrame, float[] region, int rotateDegree) {
        if (aFrame instanceof NV21Frame) {
            return createBitmap(((NV21Frame) aFrame).data, aFrame.width, aFrame.height, region, rotateDegree);
        } else if (aFrame instanceof ARGBFrame) {
            return createBitmap(((ARGBFrame) aFrame).data, aFrame.width, aFrame.height, region, rotateDegree);
        }
        // Any other frame subclass, or null, yields null.
        return null;
    }

    public static Bitmap createBitmap(byte[] data, int width, int height, float[] region, int rotateDegree) {
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole frame is compressed at quality 100 to keep JPEG loss lowest; cropping happens
        // only after decoding.
        yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 100, baos);
        byte[] rawImage = baos.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
        int[] cropRect = new int[4];
        // region is {left, top, right, bottom} as fractions of the bitmap size: {0.25, 0, 0.75, 1}
        // on a 640x480 image gives x 160..480 and y 0..480. A null region or any other length uses
        // the whole image.
        if (region != null && region.length == 4) {
            cropRect[0] = Math.max((int) (region[0] * bitmap.getWidth()), 0);
            cropRect[1] = Math.max((int) (region[1] * bitmap.getHeight()), 0);
            cropRect[2] = Math.min((int) (region[2] * bitmap.getWidth()), bitmap.getWidth());
            cropRect[3] = Math.min((int) (region[3] * bitmap.getHeight()), bitmap.getHeight());
        } else {
            cropRect[0] = 0;
            cropRect[1] = 0;
            cropRect[2] = bitmap.getWidth();
            cropRect[3] = bitmap.getHeight();
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateDegree);
        // The crop width is right minus left and the height is bottom minus top; the matrix
        // rotates the cropped pixels, and the true flag turns on filtering.
        return Bitmap.createBitmap(bitmap, cropRect[0], cropRect[1], cropRect[2] - cropRect[0], cropRect[3] - cropRect[1], matrix, true);
    }

    public static Bitmap createBitmap(int[] data, int width, int height, float[] region, int rotateDegree) {
        // The stride equals the width, so data must hold rows back to back with no padding.
        Bitmap bitmap = Bitmap.createBitmap(data, 0, width, width, height, Bitmap.Config.ARGB_8888);
        int[] cropRect = new int[4];
        if (region != null && region.length == 4) {
            cropRect[0] = Math.max((int) (region[0] * bitmap.getWidth()), 0);
            cropRect[1] = Math.max((int) (region[1] * bitmap.getHeight()), 0);
            cropRect[2] = Math.min((int) (region[2] * bitmap.getWidth()), bitmap.getWidth());
            cropRect[3] = Math.min((int) (region[3] * bitmap.getHeight()), bitmap.getHeight());
        } else {
            cropRect[0] = 0;
            cropRect[1] = 0;
            cropRect[2] = bitmap.getWidth();
            cropRect[3] = bitmap.getHeight();
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateDegree);
        return Bitmap.createBitmap(bitmap, cropRect[0], cropRect[1], cropRect[2] - cropRect[0], cropRect[3] - cropRect[1], matrix, true);
    }

    public static String encodeToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // Base64.DEFAULT wraps the output into lines.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
}
