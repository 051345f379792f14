// Stand-in for the Huawei scan kit's HmsScan: one decoded code. The scan type constants are the
// kit's public values; OR them to ask for several formats (ALL_SCAN_TYPE, or 8191, asks for all).
package com.huawei.hms.ml.scan;

import android.graphics.Point;
import android.graphics.Rect;

public class HmsScan {

    public static final int ALL_SCAN_TYPE = 0;
    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int AZTEC_SCAN_TYPE = 2;
    public static final int DATAMATRIX_SCAN_TYPE = 4;
    public static final int PDF417_SCAN_TYPE = 8;
    public static final int CODE39_SCAN_TYPE = 16;
    public static final int CODE93_SCAN_TYPE = 32;
    public static final int CODE128_SCAN_TYPE = 64;
    public static final int EAN13_SCAN_TYPE = 128;
    public static final int EAN8_SCAN_TYPE = 256;
    public static final int ITF14_SCAN_TYPE = 512;
    public static final int UPCCODE_A_SCAN_TYPE = 1024;
    public static final int UPCCODE_E_SCAN_TYPE = 2048;
    public static final int CODABAR_SCAN_TYPE = 4096;

    private final String originalValue;
    private final int scanType;
    private final Point[] cornerPoints;

    public HmsScan(String originalValue, int scanType, Point[] cornerPoints) {
        this.originalValue = originalValue;
        this.scanType = scanType;
        this.cornerPoints = cornerPoints;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    /** The single scan type constant of the decoded format. */
    public int getScanType() {
        return scanType;
    }

    /** Always 1.0: this stand-in gives no zoom advice. */
    public double getZoomValue() {
        return 1.0;
    }

    /** The bounding box of the corner points, in the analysed bitmap's pixels. */
    public Rect getBorderRect() {
        Rect rect = new Rect();
        for (int i = 0; i < cornerPoints.length; i++) {
            Point p = cornerPoints[i];
            if (i == 0) {
                rect.set(p.x, p.y, p.x, p.y);
            } else {
                rect.union(p.x, p.y);
            }
        }
        return rect;
    }
}
