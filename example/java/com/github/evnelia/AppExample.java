package com.github.evnelia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.dalsania.cnocr.algorithm.CNOCR;
import com.github.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.TimeUnit;

import io.flutter.plugin.platform.PlatformView;

/**
 * The example: plays the host (Flutter and its Dart side) for the app under Robolectric. It
 * launches the app, creates scan view 0 in the activity, then runs the steps given in the system
 * property "steps", separated by '|':
 * <ul>
 * <li>{@code app:METHOD [JSON]} – a call on the app's channel com.zlxx365.scan/app;</li>
 * <li>{@code METHOD [JSON]} – a call on the scan view's channel com.zlxx365.scan/scanview_0;</li>
 * <li>{@code img:PATH} – an image file shown to the camera as one NV21 preview frame.</li>
 * </ul>
 * It prints each reply and the extras of each com.zlxx356.barcode broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder text = new StringBuilder("broadcast com.zlxx356.barcode:");
                for (String key : intent.getExtras().keySet()) {
                    text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(text);
            }
        }, new IntentFilter("com.zlxx356.barcode"), Context.RECEIVER_NOT_EXPORTED);
        PlatformView scanView = activity.getFlutterEngine().getPlatformViewsController().createView("com.zlxx365.scan/scanview", 0, null);
        activity.setContentView(scanView.getView());
        idle();
        for (int i = 0; i < 300 && !CNOCR.getInstance().hasInit(); i++) {
            Thread.sleep(100);
        }
        System.out.println("app is up; OCR engine " + (CNOCR.getInstance().hasInit() ? CNOCR.getInstance().getVersion2() : "not started"));
        String steps = System.getProperty("steps", "");
        for (String step : steps.split("\\|")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            if (step.startsWith("img:")) {
                Camera camera = ((QRCodeView) scanView.getView()).mCamera;
                Camera.Size size = camera.getParameters().getPreviewSize();
                Bitmap image = BitmapFactory.decodeFile(step.substring(4));
                System.out.println("frame " + step.substring(4));
                Shadows.shadowOf(camera).invokePreviewCallback(nv21(Bitmap.createScaledBitmap(image, size.width, size.height, true)));
            } else {
                String channel = step.startsWith("app:") ? "com.zlxx365.scan/app" : "com.zlxx365.scan/scanview_0";
                String[] call = step.replaceFirst("^app:", "").split(" ", 2);
                Object arguments = call.length > 1 ? JSON.parse(call[1]) : null;
                System.out.println(step + " -> " + activity.getFlutterEngine().getDartExecutor().invokeMethod(channel, call[0], arguments));
            }
            idle();
        }
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(300); // lets the photo-saving threads finish
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /**
     * The bitmap as an NV21 frame of its size (BT.601 full range), as a camera delivers it.
     */
    public static byte[] nv21(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                yuv[y * width + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    yuv[uv++] = (byte) clamp(0.5 * r - 0.4187 * g - 0.0813 * b + 128);
                    yuv[uv++] = (byte) clamp(-0.1687 * r - 0.3313 * g + 0.5 * b + 128);
                }
            }
        }
        return yuv;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
