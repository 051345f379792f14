// Stand-in for the Huawei scan kit's HmsScanAnalyzer: hands decoding on to ZXing, for the
// formats asked in the options, and reports every code found in the frame.
package com.huawei.hms.ml.scan;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class HmsScanAnalyzer {

    // FORMATS[i] is the ZXing format of scan type 1 << i (QRCODE_SCAN_TYPE ... CODABAR_SCAN_TYPE).
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.QR_CODE, BarcodeFormat.AZTEC, BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.PDF_417, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODABAR};

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    public HmsScanAnalyzer(HmsScanAnalyzerOptions options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) {
            if (options.scanTypes == HmsScan.ALL_SCAN_TYPE || (options.scanTypes & (1 << i)) != 0) {
                formats.add(FORMATS[i]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /** The codes found in the frame, keyed 0, 1, ...; empty when there is none. */
    public SparseArray<HmsScan> analyseFrame(MLFrame frame) {
        SparseArray<HmsScan> scans = new SparseArray<>();
        List<HmsScan> list = decode(frame.readBitmap());
        for (int i = 0; i < list.size(); i++) {
            scans.put(i, list.get(i));
        }
        return scans;
    }

    /** A task completed with the codes found, or failed with what decoding threw. */
    public Task<List<HmsScan>> analyzInAsyn(MLFrame frame) {
        // Decoding runs on the calling thread and the task is already complete when it is
        // returned, so its listeners fire at once. In the Huawei scan kit, analyzInAsyn works
        // asynchronously.
        try {
            return Task.forResult(decode(frame.readBitmap()));
        } catch (RuntimeException e) {
            return Task.forException(e);
        }
    }

    /**
     * The body is empty in this stub, unlike the scan kit, where destory releases the analyzer's
     * resources.
     */
    public void destory() throws IOException {
    }

    private List<HmsScan> decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        List<HmsScan> scans = new ArrayList<>();
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(image, hints);
            for (Result result : results) {
                scans.add(toHmsScan(result));
            }
        } catch (NotFoundException e) {
            // Nothing found: no scans.
        }
        return scans;
    }

    private static HmsScan toHmsScan(Result result) {
        ResultPoint[] resultPoints = result.getResultPoints();
        Point[] points = new Point[resultPoints == null ? 0 : resultPoints.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point((int) resultPoints[i].getX(), (int) resultPoints[i].getY());
        }
        int scanType = 1 << Arrays.asList(FORMATS).indexOf(result.getBarcodeFormat());
        return new HmsScan(result.getText(), scanType, points);
    }
}
