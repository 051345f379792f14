/*
 * Static, process-wide holder for one mail number's OCR image and the rectangles of the words
 * found in it. keep replaces everything at once; the getters answer only for the kept mail number,
 * and cropReceiverImage cuts out the area that spans the receivers' source words. The JPEG is
 * decoded on demand: cropReceiverImage stores the decoded Bitmap for reuse, while getOCRImage
 * decodes a fresh copy each time none is stored.
 */
package com.github.fenbelix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import com.github.fenbelix.model.OCRReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OCRImageAndWordPositionKeeper {
    private static String keptMailNo;
    private static byte[] imageJpeg;
    private static Bitmap imageBitmap;
    private static Map<String, Rect> wordRect;

    static {
        wordRect = new HashMap<>();
    }

    public static Bitmap cropReceiverImage(List<OCRReceiver> receivers) {
        try {
            List<String> receiverWords = retrieveWordFromReceiver(receivers);
            if (receiverWords == null || receiverWords.isEmpty()) return null;
            // Words with no kept rectangle are skipped; if none match, the union stays empty and
            // null is returned.
            Rect unionRect = unionWordRect(receiverWords);
            if (unionRect == null || unionRect.isEmpty()) return null;
            if (imageBitmap == null && imageJpeg != null)
                imageBitmap = BitmapFactory.decodeByteArray(imageJpeg, 0, imageJpeg.length);
            if (imageBitmap == null) return null;
            Rect imageRect = new Rect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
            // The union must lie fully inside the image and is not clamped: a 100x50 image rejects
            // a union reaching x=120.
            if (imageRect.contains(unionRect))
                return Bitmap.createBitmap(imageBitmap, unionRect.left, unionRect.top, unionRect.width(), unionRect.height());
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static Bitmap getOCRImage(String mailNo) {
        // TextUtils.equals treats two nulls as equal.
        if (TextUtils.equals(mailNo, keptMailNo)) {
            if (imageBitmap == null) {
                if (imageJpeg == null) {
                    return null;
                }
                return BitmapFactory.decodeByteArray(imageJpeg, 0, imageJpeg.length);
            }
            return imageBitmap;
        }
        return null;
    }

    public static Rect getWordRect(String mailNo, String word) {
        if (TextUtils.equals(mailNo, keptMailNo) && wordRect.containsKey(word)) {
            return wordRect.get(word);
        }
        return null;
    }

    /**
     * Drops what was kept, then keeps the JPEG image and word rectangles of mailNo.
     */
    public static void keep(String mailNo, byte[] jpeg, Map<String, Rect> rects) {
        // reset runs first, so rectangles kept for an earlier mail number never mix with the new
        // ones.
        reset();
        keptMailNo = mailNo;
        imageJpeg = jpeg;
        if (rects != null) wordRect.putAll(rects);
    }

    private static void reset() {
        keptMailNo = null;
        imageJpeg = null;
        imageBitmap = null;
        wordRect.clear();
    }

    private static List<String> retrieveWordFromReceiver(List<OCRReceiver> receivers) {
        if (receivers == null || receivers.isEmpty()) return null;
        List<String> receiverWords = new ArrayList<>();
        for (OCRReceiver receiver : receivers) {
            String receiverWord = receiver.getSourceWord();
            if (!TextUtils.isEmpty(receiverWord)) {
                receiverWords.add(receiverWord);
            }
        }
        return receiverWords;
    }

    private static Rect unionWordRect(List<String> receiverWords) {
        if (receiverWords == null || receiverWords.isEmpty()) return null;
        Rect unionRect = new Rect();
        for (String word : receiverWords) {
            if (wordRect.containsKey(word))
                unionRect.union(wordRect.get(word));
        }
        return unionRect;
    }

}
