package com.github.syderix;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

/**
 * The back camera, handing single preview frames to a handler on request.
 */
public class CameraOperation {
    private static final String TAG = "CameraOperation";

    Camera camera;

    /**
     * Opens the back camera. Throws RuntimeException when it is missing or in use.
     */
    public CameraOperation() {
        camera = Camera.open(); // 后置摄像头
    }

    public synchronized void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public synchronized void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Sets the zoom closest to zoom (when the camera can zoom), then sends the next preview frame
     * to handler: what 0, arg1 width, arg2 height, obj the NV21 bytes.
     */
    public synchronized void callbackFrame(final Handler handler, double zoom) {
        if (camera == null || handler == null) {
            return;
        }
        setZoom(zoom);
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                Message message = handler.obtainMessage(0, size.width, size.height, data);
                message.sendToTarget();
            }
        });
    }

    private void setZoom(double zoom) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            // 倍率以百分比表示，100 即 1 倍
            List<Integer> ratios = parameters.getZoomRatios();
            if (ratios == null || ratios.isEmpty()) {
                return;
            }
            int best = 0;
            for (int i = 1; i < ratios.size(); i++) {
                if (Math.abs(ratios.get(i) / 100.0 - zoom) < Math.abs(ratios.get(best) / 100.0 - zoom)) {
                    best = i;
                }
            }
            if (best != parameters.getZoom()) {
                parameters.setZoom(best);
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, e);
        }
    }
}
