package com.github.evnelia;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.IOException;

/**
 * Camera preview with a scan box drawn over it. Subclasses get each preview frame through
 * processData while recognition is on (mSpotAble).
 */
public abstract class QRCodeView extends RelativeLayout {
    private static final String TAG = "QRCodeView";

    protected Camera mCamera;
    protected ScanBoxView mScanBoxView;
    protected boolean mSpotAble;
    SurfaceView mSurfaceView;
    boolean mSurfaceCreated = false; // 预览的Surface是否已创建

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceCreated = true;
                // A camera opened before the surface existed previews into it from now on.
                if (mCamera != null) {
                    setPreviewDisplay(holder);
                    mCamera.startPreview();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceCreated = false;
                // The preview must stop before its surface goes away.
                if (mCamera != null) {
                    mCamera.stopPreview();
                    setPreviewDisplay(null);
                }
            }
        });
        addView(mSurfaceView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added second, so the box is drawn over the preview.
        mScanBoxView = new ScanBoxView(context);
        addView(mScanBoxView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Opens the back camera if it is not open yet and starts its preview. Frames reach processData
     * only while mSpotAble is set.
     */
    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open(); // 后置摄像头
        } catch (RuntimeException e) {
            // The camera is missing or held by another app.
            Log.w(TAG, e);
            return;
        }
        if (mCamera == null) {
            return; // 没有后置摄像头
        }
        if (mSurfaceCreated) {
            setPreviewDisplay(mSurfaceView.getHolder());
        }
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (mSpotAble) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    processData(data, size.width, size.height, false);
                }
            }
        });
        mCamera.startPreview();
    }

    /**
     * Stops recognition and the preview, and releases the camera.
     */
    public void stopCamera() {
        stopSpot();
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void startSpot() {
        mSpotAble = true;
        startCamera();
    }

    public void stopSpot() {
        mSpotAble = false;
    }

    public void openFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void closeFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        if (mCamera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            // A camera without a flash refuses the parameters.
            Log.w(TAG, e);
        }
    }

    public void onDestroy() {
        stopCamera();
    }

    protected abstract void processData(byte[] data, int width, int height, boolean isReverseCamera);

    protected abstract void setupReader();
}
