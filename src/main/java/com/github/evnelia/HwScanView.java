/*
 * Scans a camera preview for CODE128 barcodes, or for QR codes after setQrScan, and can also read
 * phone numbers by OCR. processData takes each frame while spotting is on and isHandling is clear,
 * crops it to the scan box as a bitmap, and then either runs OCR through getOcrPhone or runs the
 * HMS analyzer. Barcode hits pass through onScanResult, and every send goes through
 * sendScanResult, which broadcasts an Intent and stops spotting. resultHandler draws the detected
 * boxes on mScanBoxView and wipes them after a delay. The usual sequence is a barcode broadcast,
 * then startOcr, after which OCR frames are sent again under lastNo with the phone attached.
 */
package com.github.evnelia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;

import com.baidu.ai.edge.core.ocr.OcrResultModel;
import com.github.calnovan.FileUtils;
import com.github.calnovan.OcrModel;
import com.github.calnovan.OcrUtils;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class HwScanView extends QRCodeView {
    private static final String TAG = "DSCAN";
    /**
     * Action set on every Intent that sendScanResult broadcasts; receivers must register for this
     * exact string.
     */
    private final static String SCAN_ACTION_BARCODE = "com.zlxx356.barcode";
    Activity activity;
    Context context;
    HmsScanAnalyzer barcodeDetector;
    HmsScanAnalyzerOptions hmsScanAnalyzerOptions;
    /**
     * Set at the start of processData and cleared at its end, including after an exception caught
     * in its try block, so frames that arrive meanwhile are dropped rather than queued.
     */
    boolean isHandling = false;
    /**
     * Only startOcr sets this, and startSpot and stopOcr clear it. OCR runs only when this and
     * isEnableOcr are both true; otherwise frames go to the barcode analyzer.
     */
    boolean isCheckPhone = false;  // 是否处于OCR识别电话模式
    /**
     * When true, onScanResult adds a file path to the broadcast and writes the cropped frame to
     * that path.
     */
    boolean isSavePhoto = false;
    boolean isEnableOcr = false;   // 是否启用OCR识别
    /**
     * Only setQrScan sets this, and nothing in this class sets it back to false; while it is true,
     * sendScanResult broadcasts codes without character filtering.
     */
    boolean isQrType = false; // 是否是二维码识别
    boolean isFullScan = false; // 是否是full模式
    /**
     * Passed to FileUtils.getFilePath when a photo path is made; changeScanType ignores null, so
     * this is never null.
     */
    private String scanType = "rk"; // 扫描类型，用于生成图片路径
    /**
     * Holds the last broadcast code after any filtering. startSpot empties it so an identical code
     * is broadcast again after a restart, and OCR mode resends results under this code.
     */
    private String lastNo = ""; // 上一次扫描的条码
    private FileUtils fileUtils;
    private Handler resultHandler;

    public HwScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFullScan(boolean isFullScan) {
        this.isFullScan = isFullScan;
        mScanBoxView.setFull(isFullScan);
    }

    public void setEnableOcr(boolean enableOcr) {
        isEnableOcr = enableOcr;
    }

    public void setScanText(String text) {
        mScanBoxView.setTipText(text);
    }

    /**
     * Color.parseColor accepts forms like "#RRGGBB", "#AARRGGBB" or a named color such as "red",
     * and throws IllegalArgumentException for anything else.
     */
    public void setCornerColor(String color) {
        mScanBoxView.setCornerColor(Color.parseColor(color));
    }

    /**
     * Null keeps the current type; any other string, including an empty one, replaces it.
     */
    public void changeScanType(String scanType) {
        if (scanType != null) {
            this.scanType = scanType;
        }
    }

    /**
     * Replaces the CODE128 analyzer with a QR-only one and turns off character filtering for all
     * later broadcasts.
     */
    public void setQrScan() {
        isQrType = true;
        initHwQrReader();
    }

    public void setScanTopOffset(int topOffset, int bottomOffset, boolean isMiddle) {
        mScanBoxView.setTopOffset(dip2px(context, topOffset), dip2px(context, bottomOffset), isMiddle);
    }

    public void setScanHeight(int height) {
        mScanBoxView.setRectBoxHeight(dip2px(context, height));
    }

    /**
     * Rounds half up for non-negative input: at density 2.75, 10 dp gives 27.5 + 0.5 = 28.0, which
     * is returned as 28.
     */
    public static int dip2px(Context context, int dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public HwScanView(Activity activity, Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.activity = activity;
        this.context = context;
        fileUtils = new FileUtils();
        // Built with the no-argument Handler, so it runs on the looper of the thread that calls
        // this constructor. Message 0 carries OCR boxes and message 2 carries barcode results to
        // draw; messages 1 and 3 only clear, and 3 also clears the barcode graphics.
        resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every message first drops any pending clear and wipes the old drawing, so each
                // new drawing replaces the previous one.
                removeMessages(1);
                mScanBoxView.clear();
                if (msg.what == 3) {
                    removeMessages(3);
                    mScanBoxView.clearHmsScan();
                }
                // Only the first three OCR boxes are drawn, in blue, red and green; any later
                // entries are ignored.
                if (msg.what == 0) {
                    List<OcrResultModel> result = (List<OcrResultModel>) msg.obj;
                    // 解析返回的结果
                    for (int i = 0; i < result.size(); i++) {
                        if (i == 0) {
                            ScanBoxView.OcrScanGraphic ocrScanGraphic = new ScanBoxView.OcrScanGraphic(mScanBoxView, result.get(i), Color.BLUE);
                            mScanBoxView.add(ocrScanGraphic);
                        } else if (i == 1) {
                            ScanBoxView.OcrScanGraphic ocrScanGraphic = new ScanBoxView.OcrScanGraphic(mScanBoxView, result.get(i), Color.RED);
                            mScanBoxView.add(ocrScanGraphic);
                        } else if (i == 2) {
                            ScanBoxView.OcrScanGraphic ocrScanGraphic = new ScanBoxView.OcrScanGraphic(mScanBoxView, result.get(i), Color.GREEN);
                            mScanBoxView.add(ocrScanGraphic);
                        }
                    }
                    // After this redraw, a message 1 wipes these boxes 200 ms later unless a newer
                    // message removes it first.
                    mScanBoxView.invalidate();
                    // 延迟200ms后发送的消息
                    sendEmptyMessageDelayed(1, 200);
                }
                if (msg.what == 2) {
                    SparseArray<HmsScan> hmsScans = (SparseArray<HmsScan>) msg.obj;
                    // Only index 0 is drawn, so at most one barcode box appears even when several
                    // codes are found.
                    for (int i = 0; i < hmsScans.size(); i++) {
                        if (i == 0) {
                            ScanBoxView.HmsScanGraphic hmsScanGraphic = new ScanBoxView.HmsScanGraphic(mScanBoxView, hmsScans.valueAt(i), Color.BLUE);
                            mScanBoxView.add(hmsScanGraphic);
                        }
                    }
                    mScanBoxView.invalidate();
                    // Message 3 clears the box view and the barcode graphics after 500 ms.
                    sendEmptyMessageDelayed(3, 500);
                }
            }
        };
        // Only this constructor (and the two-argument one, through it) sets context,
        // resultHandler and barcodeDetector. Views built through the three-argument constructor
        // lack them for offsets, drawing and scanning.
        initHwBarcodeReader();
    }

    public HwScanView(Context context, AttributeSet attrs) {
        this(null, context, attrs);
    }

    /**
     * Limits the analyzer to CODE128 with photo mode off. If creation throws, the error is printed
     * and barcodeDetector keeps its old value, which is null on first use, so processData's
     * analyseFrame call then fails inside its own catch.
     */
    public void initHwBarcodeReader() {
        // 初始化华为识别设置
        try {
            hmsScanAnalyzerOptions = new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(HmsScan.CODE128_SCAN_TYPE).setPhotoMode(false).create();
            barcodeDetector = new HmsScanAnalyzer(hmsScanAnalyzerOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like initHwBarcodeReader but accepts QR codes only; the new analyzer replaces the
     * field.
     */
    public void initHwQrReader() {
        // 初始化华为识别设置
        try {
            hmsScanAnalyzerOptions = new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(HmsScan.QRCODE_SCAN_TYPE).setPhotoMode(false).create();
            barcodeDetector = new HmsScanAnalyzer(hmsScanAnalyzerOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the analyzer after the superclass teardown; an IOException from the release is only
     * printed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (barcodeDetector != null) {
                barcodeDetector.destory();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The early return skips a repeat of lastNo outside OCR mode, and in OCR mode with OCR enabled
     * it skips results without a phone; because && binds before ||, these are two separate tests.
     * Sending stops spotting, so each broadcast halts scanning until startSpot or startOcr is
     * called.
     */
    private void sendScanResult(String no, OcrModel ocrModel, String filePath) {
        if (no.equals(lastNo) && !isCheckPhone || (isCheckPhone && isEnableOcr && ocrModel.getPhone().isEmpty())) {
            return;
        }
        stopSpot();
        Intent intent = new Intent();
        if (!isQrType) { // 如果不是二维码识别，则只保留字母、数字、括号和横线
            // The class keeps brackets, parentheses, hyphens, letters and digits, so "[ab 12-3]"
            // becomes "[AB12-3]".
            no = no.replaceAll("[^(\\[\\]\\-a-zA-Z0-9)]", "").toUpperCase();
        }
        intent.putExtra("value", no);
        intent.putExtra("img", filePath);
        intent.putExtra("ocrImg", ocrModel.getOcrImg());
        intent.putExtra("company", "");
        intent.putExtra("phone", ocrModel.getPhone());
        intent.putExtra("name", ocrModel.getName());
        intent.putExtra("isVirtual", ocrModel.isVirtual());
        intent.putExtra("engine", "");
        intent.setAction(SCAN_ACTION_BARCODE);
        // getContext comes from the view itself, so this works even on views whose context field
        // is unset.
        getContext().sendBroadcast(intent);
        lastNo = no; // 记录一下刚发送过的条码
    }

    /**
     * Calls super.startSpot directly so the override does not clear lastNo. When OCR is enabled,
     * processData then passes lastNo to getOcrPhone, tying any phone found to the last broadcast
     * code.
     */
    public void startOcr() {
        Log.d(TAG, "开启OCR");
        isCheckPhone = true;
        super.startSpot();
    }

    public void stopOcr() {
        Log.d(TAG, "关闭OCR");
        isCheckPhone = false;
        super.stopSpot();
    }

    public void showPhoto() {
        isSavePhoto = true;
    }

    public void hidePhoto() {
        isSavePhoto = false;
    }

    /**
     * Leaves OCR mode and empties lastNo before spotting resumes, so the next barcode is sent even
     * if it equals the previous one.
     */
    @Override
    public void startSpot() {
        isCheckPhone = false;
        clearNo();
        super.startSpot();
        Log.d(TAG, "开启扫码");
    }

    public void clearNo() {
        lastNo = "";
    }

    /**
     * Runs on the caller's thread. With OCR off, the model stays empty and a result is sent only
     * when hasPhone is true. With OCR on, any text boxes found go to resultHandler as message 0,
     * and a non-empty phone or hasPhone triggers sendScanResult.
     */
    public void getOcrPhone(String no, Bitmap bitmap, boolean hasPhone, String filePath) {
        Log.d(TAG, String.valueOf(bitmap));
        OcrModel ocrModel = new OcrModel("", "", "");
        long time = System.currentTimeMillis();
        if (isEnableOcr) { // 启用OCR文字识别
            ocrModel = OcrUtils.getOcrPhone(bitmap);
            Log.d(TAG, "OCR识别耗时:" + (System.currentTimeMillis() - time));
            // 解析返回的结果
            if (ocrModel.getList() != null) {
                Message message = new Message();
                message.what = 0;
                message.obj = ocrModel.getList();
                resultHandler.sendMessage(message);
            }
            Log.d(TAG, ocrModel.getPhone());
        }
        // 如果识别到电话号码，则发送通知
        if (!ocrModel.getPhone().isEmpty() || hasPhone) {
            sendScanResult(no, ocrModel, filePath);
        }
    }

    /**
     * no arrives already uppercased. Besides the length test, a code wrapped in square brackets or
     * starting with "B" is accepted: "123456789" is dropped, while "B12" is sent.
     */
    private void onScanResult(String no, byte[] data, int width, int height) {
        // 如果是10-20位，则默认为扫到面单了
        if ((no.length() >= 10 && no.length() <= 20) || (no.startsWith("[") && no.endsWith("]")) || no.startsWith("B")) {
            OcrModel ocrModel = new OcrModel("", "", "");
            // A one-element array lets the save thread read a path that is assigned conditionally,
            // which a plain local variable would not allow.
            String[] filePaths = {""};
            if (isSavePhoto) {
                filePaths[0] = FileUtils.getFilePath(no, scanType);
            }
            // The broadcast carries the path before the save thread writes the file, so the file
            // may not exist yet when a receiver gets it.
            sendScanResult(no, ocrModel, filePaths[0]);
            isHandling = false;
            if (isSavePhoto) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Crops with the same scan box rectangle as processData, working from
                            // the copied frame bytes.
                            Rect rect = mScanBoxView.getScanBoxAreaRect(width);
                            Bitmap bitmap = fileUtils.dataToBitMap(data, width, height, rect);
                            FileUtils.saveImage(filePaths[0], bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
            }
        }
    }

    @Override
    public void stopSpot() {
        super.stopSpot();
        Log.d(TAG, "停止识别");
    }

    @Override
    protected void processData(byte[] data, int width, int height, boolean isReverseCamera) {
        if (mSpotAble && !isHandling) {
            isHandling = true;
            // Preview size is stored on the box view before any graphics are drawn for this frame.
            mScanBoxView.previewHeight = height;
            mScanBoxView.previewWidth = width;
            long time = System.currentTimeMillis();
            // The copy gives the save thread in onScanResult its own bytes to decode after this
            // method returns.
            byte[] storeData = Arrays.copyOf(data, data.length);
            Rect rect = mScanBoxView.getScanBoxAreaRect(width);
            Bitmap bitmap = fileUtils.dataToBitMap(data, width, height, rect);
            try {
                if (isCheckPhone && isEnableOcr) { // OCR 识别电话模式
                    getOcrPhone(lastNo, bitmap, false, "");
                } else { // 第一阶段,华为识别条码
                    MLFrame frame = MLFrame.fromBitmap(bitmap);
                    SparseArray<HmsScan> hmsScans = barcodeDetector.analyseFrame(frame);
                    Log.d(TAG, "华为识别条码耗时:" + (System.currentTimeMillis() - time));
                    // Only the first detection decides the type and the value; the rest are passed
                    // along only for drawing.
                    if (hmsScans != null && hmsScans.size() > 0) {
                        int type = hmsScans.valueAt(0).getScanType();
                        String result = hmsScans.valueAt(0).getOriginalValue();
                        // QR results are broadcast as read, with no uppercasing, box drawing
                        // or saved photo. Characters are still filtered unless setQrScan was
                        // called.
                        if (type == HmsScan.QRCODE_SCAN_TYPE) { // 二维码识别
                            sendScanResult(result, new OcrModel(), ""); // 直接发广播，不拍照
                        } else {
                            result = result.toUpperCase();
                            Log.d(TAG, "华为识别条码为:" + result);
                            Message message = new Message();
                            message.what = 2;
                            message.obj = hmsScans;
                            resultHandler.sendMessage(message);
                            onScanResult(result, storeData, width, height);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached both after success and after any exception from the try block.
            isHandling = false;
        }
    }

    /**
     * Left empty because the analyzer is built from the constructor through initHwBarcodeReader,
     * or by setQrScan.
     */
    @Override
    protected void setupReader() {

    }
}
