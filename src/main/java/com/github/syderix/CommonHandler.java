/*
 * Runs a one-frame-at-a-time barcode decode loop for a camera preview and draws the results on a
 * ScanResultView. The constructor starts a HandlerThread with decodeHandler, starts the preview
 * and calls restart, which passes decodeHandler to cameraOperation. decodeHandler decodes each
 * frame with decodeSyn, posts any codes found to this handler and calls restart again.
 * handleMessage runs on the thread that created this object, draws the codes and schedules a
 * clear, and quit stops the preview and the decode thread.
 */
package com.github.syderix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.github.evnelia.ScanResultView;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Uses Handler's implicit no-argument constructor, so messages are handled on the looper of the
 * thread that creates this object.
 */
public final class CommonHandler extends Handler {
    private static final String TAG = "MainHandler";
    /**
     * Passed to restart whenever the analyzer gives no zoom hint, and compared with each hint the
     * analyzer returns.
     */
    private static final double DEFAULT_ZOOM = 1; // 默认焦距

    private CameraOperation cameraOperation;
    /**
     * Decoding runs on this thread so the thread that created the handler is not blocked.
     */
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private Activity activity;
    private ScanResultView scanResultView;


    /**
     * The decode thread and decodeHandler must exist before restart is called, because restart
     * hands decodeHandler to the camera.
     */
    public CommonHandler(Activity activity, CameraOperation cameraOperation, ScanResultView scanResultView) {
        this.cameraOperation = cameraOperation;
        this.activity = activity;
        this.scanResultView = scanResultView;
        //分离解码线程
        decodeThread = new HandlerThread("DecodeThread");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Frame messages carry the width in arg1, the height in arg2 and the NV21 bytes in
                // obj.
                if (message == null) {
                    return;
                }
                // 8191: 所有条码类型的组合
                HmsScan[] hmsScans = decodeSyn(message.arg1, message.arg2, (byte[]) message.obj, activity, 8191);
                // Every branch ends in restart, which asks for the next frame for decodeHandler. A
                // branch without it would leave scanning idle.
                if (hmsScans == null || hmsScans.length == 0) {
                    restart(DEFAULT_ZOOM);
                } else if (TextUtils.isEmpty(hmsScans[0].getOriginalValue()) && hmsScans[0].getZoomValue() != DEFAULT_ZOOM) {
                    restart(hmsScans[0].getZoomValue());
                } else if (!TextUtils.isEmpty(hmsScans[0].getOriginalValue())) {
                    // The incoming frame message's what is copied over, and handleMessage draws
                    // only messages whose what is 0.
                    Message resultMessage = new Message();
                    resultMessage.what = message.what;
                    resultMessage.obj = hmsScans;
                    CommonHandler.this.sendMessage(resultMessage);
                    restart(DEFAULT_ZOOM);
                } else {
                    restart(DEFAULT_ZOOM);
                }
            }
        };
        cameraOperation.startPreview(); // 预览
        restart(DEFAULT_ZOOM);
    }

    //同步识别接口
    private HmsScan[] decodeSyn(int width, int height, byte[] data, Activity mActivity, int scanTypes) {
        Bitmap bitmap = convertToBitmap(width, height, data);
        MLFrame frame = MLFrame.fromBitmap(bitmap);
        HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                .setHmsScanTypes(scanTypes)
                .create();
        HmsScanAnalyzer analyzer = new HmsScanAnalyzer(options);
        SparseArray<HmsScan> result = analyzer.analyseFrame(frame);
        // Returns null when nothing is found. Otherwise every entry is copied, including ones with
        // empty values, so a first entry with only a zoom hint reaches the zoom restart.
        if (result != null && result.size() > 0 && result.valueAt(0) != null) {
            HmsScan[] hmsScans = new HmsScan[result.size()];
            for (int index = 0; index < result.size(); index++) {
                hmsScans[index] = result.valueAt(index);
            }
            return hmsScans;
        }
        return null;
    }

    //将相机原始数据转为Bitmap
    private Bitmap convertToBitmap(int width, int height, byte[] data) {
        // data must hold NV21 for width by height pixels, which is width*height*3/2 bytes.
        // 1920x1080 needs 3,110,400.
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, byteArrayOutputStream);
        return BitmapFactory.decodeByteArray(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
    }

    //异步识别接口
    private void decodeAsyn(int width, int height, byte[] data, Activity mActivity, int scanTypes) {
        final Bitmap bitmap = convertToBitmap(width, height, data);
        MLFrame mlFrame = MLFrame.fromBitmap(bitmap);
        HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                .setHmsScanTypes(scanTypes)
                .create();
        HmsScanAnalyzer analyzer = new HmsScanAnalyzer(options);
        analyzer.analyzInAsyn(mlFrame).addOnSuccessListener(new OnSuccessListener<List<HmsScan>>() {
            @Override
            public void onSuccess(List<HmsScan> hmsScans) {
                if (hmsScans != null && hmsScans.size() > 0 && hmsScans.get(0) != null && !TextUtils.isEmpty(hmsScans.get(0).getOriginalValue())) {
                    HmsScan[] result = new HmsScan[hmsScans.size()];
                    hmsScans.toArray(result);
                    Message message = new Message();
                    message.obj = result;
                    CommonHandler.this.sendMessage(message);  //发送result

                    restart(DEFAULT_ZOOM);
                } else {
                    restart(DEFAULT_ZOOM);
                }
                bitmap.recycle();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                //Transacting operations when recognition failure.
                Log.w(TAG, e);
                restart(DEFAULT_ZOOM);
                bitmap.recycle();
            }
        });
    }

    /**
     * Every message removes any pending clear and empties the view, so message 1, sent one second
     * after a drawing, only clears it. For message 0, the first four codes are drawn yellow, blue,
     * red and green, and later ones use the graphic's default color.
     */
    @Override
    public void handleMessage(Message msg) {
        Log.e(TAG, String.valueOf(msg.what));
        removeMessages(1);
        scanResultView.clear(); // 清除上一次的显示
        if (msg.what == 0) {
            // 解析返回的结果
            HmsScan[] hmsScans = (HmsScan[]) msg.obj;
            for (int i = 0; i < hmsScans.length; i++) {
                if (i == 0) {
                    scanResultView.add(new ScanResultView.HmsScanGraphic(scanResultView, hmsScans[i], Color.YELLOW));
                } else if (i == 1) {
                    scanResultView.add(new ScanResultView.HmsScanGraphic(scanResultView, hmsScans[i], Color.BLUE));
                } else if (i == 2) {
                    scanResultView.add(new ScanResultView.HmsScanGraphic(scanResultView, hmsScans[i], Color.RED));
                } else if (i == 3) {
                    scanResultView.add(new ScanResultView.HmsScanGraphic(scanResultView, hmsScans[i], Color.GREEN));
                } else {
                    scanResultView.add(new ScanResultView.HmsScanGraphic(scanResultView, hmsScans[i]));
                }
            }
            // The view always receives a fixed 1080 by 1920 camera size, whatever the decoded
            // frame's actual dimensions.
            scanResultView.setCameraInfo(1080, 1920);
            scanResultView.invalidate();
            // 延迟1s后发送的消息
            sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * The preview stops first so no new frames arrive, then the decode looper quits and the call
     * waits at most 500 ms for the thread; an interrupt is only logged.
     */
    public void quit() {
        try {
            cameraOperation.stopPreview();
            decodeHandler.getLooper().quit();
            decodeThread.join(500);
        } catch (InterruptedException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Called once by the constructor to start the loop, then after every decoded frame to continue
     * it.
     */
    public void restart(double zoomValue) {
        cameraOperation.callbackFrame(decodeHandler, zoomValue);
    }
}
