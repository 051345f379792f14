/*
 * Robolectric tests of CommonHandler with a shadowed camera. Each test draws CODE_128 barcodes
 * onto a bitmap, converts it to NV21 and feeds it to the registered preview callback. The handler
 * decodes off the main thread, so await polls and idles the main looper until the result reaches
 * the view. Results are read by reflection from the view's graphics list.
 */
package com.github.syderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.github.evnelia.AppExample;
import com.github.evnelia.ScanResultView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CommonHandlerTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final CameraOperation camera = new CameraOperation();
    private final ScanResultView view = new ScanResultView(activity, null);

    private Bitmap frame(String... codes) throws Exception {
        // Each code is 400 by 100 and placed at x 120 and y 60 + 240·i, so the first covers rows
        // 60–159 and the second rows 300–399. They do not overlap and fit within 640 by 480.
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        for (int i = 0; i < codes.length; i++) {
            BitMatrix code = new MultiFormatWriter().encode(codes[i], BarcodeFormat.CODE_128, 400, 100);
            for (int x = 0; x < code.getWidth(); x++) {
                for (int y = 0; y < code.getHeight(); y++) {
                    if (code.get(x, y)) {
                        frame.setPixel(120 + x, 60 + 240 * i + y, Color.BLACK);
                    }
                }
            }
        }
        return frame;
    }

    private void show(Bitmap frame) {
        // The bytes are delivered as one preview frame to whatever callback the handler last set
        // on the shadow camera.
        shadowOf(camera.camera).invokePreviewCallback(AppExample.nv21(frame));
    }

    private List<?> graphics() {
        return ReflectionHelpers.getField(view, "graphics");
    }

    /**
     * Polls up to 100 times with 50 ms between tries, about five seconds. It idles the main looper
     * on each try so posted results can land, then returns the final state.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    @Test
    public void codesInFrameAreDrawnThenClearedUntilQuit() throws Exception {
        CommonHandler handler = new CommonHandler(activity, camera, view);
        // Building the handler is enough to start the preview.
        assertTrue(shadowOf(camera.camera).isPreviewing());
        show(frame("YT1234567890123", "JT9876543210987"));
        assertTrue(await(() -> graphics().size() == 2));
        // The two graphics are expected in this order, yellow and then blue.
        assertEquals(Color.YELLOW, (int) ReflectionHelpers.getField(graphics().get(0), "color"));
        assertEquals(Color.BLUE, (int) ReflectionHelpers.getField(graphics().get(1), "color"));
        // One second on the main looper clock clears the drawn codes.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(graphics().isEmpty());

        handler.quit();
        assertFalse(shadowOf(camera.camera).isPreviewing());
        // quit is expected to stop the preview and end the decode thread before it returns.
        assertFalse(((Thread) ReflectionHelpers.getField(handler, "decodeThread")).isAlive());
    }

    @Test
    public void frameWithoutCodeAsksForTheNext() throws Exception {
        CommonHandler handler = new CommonHandler(activity, camera, view);
        // The callback object is kept so that a different object appearing later shows the handler
        // asked for another frame.
        Object request = ReflectionHelpers.getField(shadowOf(camera.camera), "previewCallback");
        show(frame());
        assertTrue(await(() -> request != ReflectionHelpers.getField(shadowOf(camera.camera), "previewCallback")));
        shadowOf(Looper.getMainLooper()).idle();
        // A frame with no code leaves nothing drawn.
        assertTrue(graphics().isEmpty());
        handler.quit();
    }
}
