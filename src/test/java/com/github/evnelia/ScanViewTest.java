/*
 * Robolectric tests of the barcode scan view used as a Flutter platform view with id 3. Each test
 * registers a receiver for the barcode broadcast, pushes drawn frames through the shadow camera
 * preview, and drives the view over its method channel. They cover one-shot reads and restarts,
 * saving a crop of the scan box, QR mode, moving and resizing the box, delayed clearing of drawn
 * results, camera and flashlight controls, and the replies to other calls.
 */
package com.github.evnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;

import com.github.FileHelper;
import com.github.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

@RunWith(RobolectricTestRunner.class)
public class ScanViewTest {
    private static final String NO = "yt-1234/567890"; // broadcast as YT-1234567890

    private MainActivity activity;
    private PlatformView platformView;
    private HwScanView view;
    private final List<Intent> sent = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every broadcast on that action is added to sent in order, so last() is the newest.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.zlxx356.barcode"), Context.RECEIVER_NOT_EXPORTED);
        platformView = activity.getFlutterEngine().getPlatformViewsController().createView("com.zlxx365.scan/scanview", 3, null);
        view = (HwScanView) platformView.getView();
        activity.setContentView(view); // 320x414 px; the box cuts frame rows 82-314
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MethodChannel.Reply call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments come as alternating key and value, so their count must be even; idling the
        // looper lets posted work run before the reply is read.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        MethodChannel.Reply reply = activity.getFlutterEngine().getDartExecutor().invokeMethod("com.zlxx365.scan/scanview_3", method, args);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** A preview-sized white frame, with the code (if any) drawn at x, y. */
    private Bitmap frame(BarcodeFormat format, String text, int x, int y) throws Exception {
        Camera.Size size = view.mCamera.getParameters().getPreviewSize();
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        if (text != null) {
            // QR codes are encoded 200 by 80 and linear codes 440 by 80; dark modules are painted
            // black from x, y, so the code must fit inside the preview size or setPixel throws.
            BitMatrix code = new MultiFormatWriter().encode(text, format, format == BarcodeFormat.QR_CODE ? 200 : 440, 80);
            for (int i = 0; i < code.getWidth(); i++) {
                for (int j = 0; j < code.getHeight(); j++) {
                    if (code.get(i, j)) {
                        frame.setPixel(x + i, y + j, Color.BLACK);
                    }
                }
            }
        }
        return frame;
    }

    private Bitmap show(Bitmap frame) {
        // The frame goes through AppExample.nv21 into the preview callback; idling the main looper
        // lets the main-thread work from that frame finish before any check.
        shadowOf(view.mCamera).invokePreviewCallback(AppExample.nv21(frame));
        shadowOf(Looper.getMainLooper()).idle();
        return frame;
    }

    private Bitmap code128(String text, int y) throws Exception {
        return show(frame(BarcodeFormat.CODE_128, text, 100, y));
    }

    private Intent last() {
        return sent.get(sent.size() - 1);
    }

    /** The box view as drawn, and the bounds of its pixels of one colour. */
    private Bitmap drawn() {
        ScanBoxView box = view.mScanBoxView;
        Bitmap bitmap = Bitmap.createBitmap(box.getWidth(), box.getHeight(), Bitmap.Config.ARGB_8888);
        box.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The smallest rectangle covering every pixel of exactly this colour; Rect.union on an empty
     * rect starts from the first point, so an empty result means no such pixel.
     */
    private static Rect bounds(Bitmap bitmap, int color) {
        Rect rect = new Rect();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    rect.union(x, y, x + 1, y + 1);
                }
            }
        }
        return rect;
    }

    @Test
    public void barcodeInBoxIsBroadcastOnceThenRecognitionStops() throws Exception {
        // A blank frame, then codes of 9 and 22 characters, must all be ignored before the
        // 13-character number is broadcast.
        code128(null, 0);
        code128("YT1234567", 150);
        code128("YT12345678901234567890", 150);
        assertTrue(sent.isEmpty());
        code128(NO, 150);
        assertEquals(1, sent.size());
        assertEquals("YT-1234567890", last().getStringExtra("value"));
        // Without OCR or photo, the phone and img extras are empty strings and isVirtual is false.
        assertEquals("", last().getStringExtra("phone"));
        assertEquals("", last().getStringExtra("img"));
        assertFalse(last().getBooleanExtra("isVirtual", true));
        // After a read, recognition is off: the same code sends nothing until startSpot.
        code128(NO, 150);
        assertEquals(1, sent.size());
        call("startSpot");
        code128(NO, 150);
        assertEquals(2, sent.size());
    }

    @Test
    public void photoSavesTheBoxCropUnderTheScanTypeFolder() throws Exception {
        call("showPhoto");
        call("changeScanType", "type", "ck");
        // Threads alive before the frame are recorded so that only new threads whose class is
        // nested in HwScanView are joined before the file is read.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Bitmap frame = code128(NO, 150);
        String img = last().getStringExtra("img");
        // The file is named after the broadcast value, under the folder for scan type ck.
        assertEquals(FileHelper.getBasicFilePath("ck") + File.separator + "YT-1234567890.jpg", img);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getClass().getName().startsWith(HwScanView.class.getName())) {
                thread.join(5000);
            }
        }
        Bitmap saved = BitmapFactory.decodeFile(img);
        // getScanBoxAreaRect for the frame width gives the region that must have been cut; the
        // saved image must match its size and differ from the frame by under 8 red levels per
        // pixel on average, which allows for lossy saving.
        Rect cut = view.mScanBoxView.getScanBoxAreaRect(frame.getWidth());
        assertEquals(cut.width(), saved.getWidth());
        assertEquals(cut.height(), saved.getHeight());
        long difference = 0;
        for (int x = 0; x < cut.width(); x++) {
            for (int y = 0; y < cut.height(); y++) {
                difference += Math.abs(Color.red(saved.getPixel(x, y)) - Color.red(frame.getPixel(cut.left + x, cut.top + y)));
            }
        }
        assertTrue(difference / (cut.width() * cut.height()) < 8);
        call("hidePhoto");
        call("startSpot");
        code128(NO, 150);
        // After hidePhoto no image is saved, and img is empty again.
        assertEquals("", last().getStringExtra("img"));
    }

    @Test
    public void qrModeBroadcastsTheTextAsRead() throws Exception {
        call("setQrScan");
        call("showPhoto");
        show(frame(BarcodeFormat.QR_CODE, "Shelf b, row 7", 220, 100));
        // In QR mode the text is broadcast unchanged, with its case, spaces and comma.
        assertEquals("Shelf b, row 7", last().getStringExtra("value"));
        assertEquals("", last().getStringExtra("img"));
    }

    @Test
    public void scanBoxCallsMoveTheBoxDrawnAndTheRegionCut() throws Exception {
        call("setCornerColor", "color", "#FF0000");
        Rect box = bounds(drawn(), Color.RED);
        // The corners are drawn in the set colour, so the red pixels outline the box: x 32 to 288
        // and y 71 to 271 on the 320 by 414 view. Nothing is white until scan text is set.
        assertEquals(new Rect(32, 71, 288, 271), box);
        assertTrue(bounds(drawn(), Color.WHITE).isEmpty());
        call("setScanText", "text", "Waybill here");
        // The scan text is drawn in white below the box.
        assertTrue(bounds(drawn(), Color.WHITE).top > box.bottom);
        // At y 340 the code lies below the box and is not read; setFull grows the box to the whole
        // view, and the same frame is then read.
        code128(NO, 340); // below the box
        assertTrue(sent.isEmpty());
        call("setFull");
        assertEquals(new Rect(0, 0, 320, 414), bounds(drawn(), Color.RED));
        code128(NO, 340);
        assertEquals(1, sent.size());
        call("setMin");
        call("startSpot");
        code128(NO, 340);
        assertEquals(1, sent.size());
        call("setScanHeight", "height", 100);
        call("setScanTopOffset", "offset", 300, "botOffset", 0, "isMiddle", false);
        assertEquals(new Rect(32, 300, 288, 400), bounds(drawn(), Color.RED));
        // Height 100 and top offset 300 draw the box from y 300 to 400. In a 640-wide frame x
        // doubles (32 to 64, 288 to 576), while y maps 300 to 348 and 400 to 464.
        assertEquals(new Rect(64, 348, 576, 464), view.mScanBoxView.getScanBoxAreaRect(640));
        code128(NO, 350);
        assertEquals(2, sent.size());
    }

    @Test
    public void barcodeGraphicIsHeldUntilTheDelayedClear() throws Exception {
        code128(NO, 150);
        assertEquals(1, view.mScanBoxView.hmsScanGraphics.size());
        assertFalse(bounds(drawn(), Color.BLUE).isEmpty());
        // The blue result graphic must still be held 400 ms after the read and be gone, from both
        // the list and the drawing, by 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, view.mScanBoxView.hmsScanGraphics.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(view.mScanBoxView.hmsScanGraphics.isEmpty());
        assertTrue(bounds(drawn(), Color.BLUE).isEmpty());
    }

    @Test
    public void cameraFlashlightAndSpotControls() throws Exception {
        Camera camera = view.mCamera;
        assertTrue(shadowOf(camera).isPreviewing());
        call("openFlashlight");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        call("closeFlashlight");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        call("stopSpot");
        code128(NO, 150);
        assertTrue(sent.isEmpty());
        call("startSpot");
        code128(NO, 150);
        assertEquals(1, sent.size());
        call("stopCamera");
        // stopCamera releases the camera and clears mCamera; startCamera opens a new one that
        // previews again.
        assertTrue(shadowOf(camera).isReleased());
        assertNull(view.mCamera);
        call("startCamera");
        assertNotNull(view.mCamera);
        assertTrue(shadowOf(view.mCamera).isPreviewing());
        camera = view.mCamera;
        // Disposing the platform view must release the camera it holds.
        platformView.dispose();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(view.mCamera);
    }

    @Test
    public void otherCalls() {
        // offScan answers "ok", openAi and closeAi answer success with null, and an unknown name
        // such as scanAll is not implemented.
        assertEquals("ok", call("offScan").value);
        for (String method : new String[]{"openAi", "closeAi"}) {
            MethodChannel.Reply reply = call(method);
            assertFalse(reply.notImplemented);
            assertNull(reply.value);
        }
        assertTrue(call("scanAll").notImplemented);
    }

    @Test
    public void handledCallsReply() {
        for (String method : new String[]{"openFlashlight", "clearNo", "showPhoto", "enableOcr"}) {
            // Each of these calls must reply success with a null value, as the reply's text form
            // shows.
            assertEquals(method, "success: null", call(method).toString());
        }
    }

    @Test
    public void viewFromLayoutScansAndTakesOffsets() throws Exception {
        // A view built from an attribute set, as a layout would build it, is driven through its
        // own methods; the same offsets give the same cut region as over the channel.
        view = new HwScanView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(view);
        view.startSpot();
        shadowOf(Looper.getMainLooper()).idle();
        code128(NO, 150);
        assertEquals(1, sent.size());
        view.setScanHeight(100);
        view.setScanTopOffset(300, 0, false);
        assertEquals(new Rect(64, 348, 576, 464), view.mScanBoxView.getScanBoxAreaRect(640));
    }
}
