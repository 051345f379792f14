/*
 * Robolectric test of phone-number recognition in the scan view. Frames drawn with text and,
 * optionally, a barcode go through the shadow camera's preview callback, and the test counts the
 * broadcasts the activity sends. OCR is switched on and off over the view's method channel. The
 * test expects the waybill to be broadcast first, then a second broadcast with the phone once OCR
 * finds a number.
 */
package com.github.evnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;

import com.dalsania.cnocr.algorithm.CNOCR;
import com.github.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneOcrModeTest {
    private MainActivity activity;
    private QRCodeView view;

    private void call(String method) {
        // The channel name ends in 7, the view id used when the view is created below.
        activity.getFlutterEngine().getDartExecutor().invokeMethod("com.zlxx365.scan/scanview_7", method, null);
    }

    /** Shows a 640x480 frame with the text and, if given, a Code 128 of code; answers all broadcasts. */
    private List<Intent> show(String text, String code) {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(44);
        canvas.drawText(text, 120, 220, paint);
        // Code 128 is encoded 400 wide and 1 high; each dark module becomes a bar 1 pixel wide and
        // 100 tall, from y 150 to 250, starting at x 120. With no code, an empty 1x1 matrix draws
        // nothing.
        BitMatrix bars = code == null ? new BitMatrix(1) : new Code128Writer().encode(code, BarcodeFormat.CODE_128, 400, 1);
        for (int x = 0; x < bars.getWidth(); x++) {
            if (bars.get(x, 0)) {
                canvas.drawRect(120 + x, 150, 121 + x, 250, paint);
            }
        }
        shadowOf(view.mCamera).invokePreviewCallback(AppExample.nv21(frame));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns every broadcast so far, not only the new ones, which is why the expected counts
        // grow.
        return shadowOf(activity).getBroadcastIntents();
    }

    @Test
    public void phoneFoundAfterWaybillIsSentWithIt() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (QRCodeView) activity.getFlutterEngine().getPlatformViewsController().createView("com.zlxx365.scan/scanview", 7, null).getView();
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 300 && !CNOCR.getInstance().hasInit(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, show("", "YT1234567890123").size());
        call("enableOcr");
        call("startOcr");
        // With OCR started but no number in view, no new broadcast is expected; after stopOcr,
        // even a number is ignored.
        assertEquals(1, show("Parcel station", null).size());
        call("stopOcr");
        assertEquals(1, show("Tel 138 1234 5678", null).size());
        call("startOcr");
        List<Intent> sent = show("Tel 138 1234 5678", null);
        // Only after OCR restarts does the number bring a second broadcast, which carries the
        // waybill read earlier plus the phone, the image path and the virtual flag.
        assertEquals(2, sent.size());
        Bundle extras = sent.get(1).getExtras();
        assertEquals("YT1234567890123", extras.getString("value"));
        assertEquals("13812345678", extras.getString("phone"));
        assertFalse(extras.getBoolean("isVirtual"));
        assertTrue(new File(extras.getString("ocrImg")).length() > 0);
        assertEquals(1, view.mScanBoxView.ocrGraphics.size());
    }
}
