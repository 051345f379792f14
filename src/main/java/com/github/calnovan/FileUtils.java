package com.github.calnovan;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.github.FileHelper;
import com.github.fenbelix.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Paths and JPEG files of scan images, under FileHelper's app folder.
 */
public class FileUtils {

    /**
     * A JPEG path for a waybill number, in the folder of its scan type, e.g. .../rk/YT123.jpg. The
     * name keeps the characters that HwScanView broadcasts, so a '/' read in a code makes no folder.
     */
    public static String getFilePath(String no, String scanType) {
        return FileHelper.getBasicFilePath(scanType) + File.separator + no.replaceAll("[^(\\[\\]\\-a-zA-Z0-9)]", "") + ".jpg";
    }

    public static void saveImage(String path, Bitmap bitmap) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Saves the bitmap under a new name in the folder and answers its path, "" when it fails.
     */
    public static String saveImageToGallery(String folder, Bitmap bitmap) {
        String path = FileHelper.getBasicFilePath(folder) + File.separator + System.currentTimeMillis() + ".jpg";
        try {
            saveImage(path, bitmap);
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The rect (in frame pixels) of an NV21 frame as a bitmap.
     */
    public Bitmap dataToBitMap(byte[] data, int width, int height, Rect rect) {
        float[] region = {(float) rect.left / width, (float) rect.top / height, (float) rect.right / width, (float) rect.bottom / height};
        return BitmapUtils.createBitmap(data, width, height, region, 0);
    }
}
