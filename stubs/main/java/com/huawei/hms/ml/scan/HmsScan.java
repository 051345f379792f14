// Stand-in for the Huawei scan kit's HmsScan: one decoded code. Scan types are bit flags, 1 << i for
// the i-th of the analyzer's 13 formats (QR is 1, Code 128 is 64); ALL_SCAN_TYPE, or 8191, asks for all.
package com.huawei.hms.ml.scan;

import android.graphics.Point;
import android.graphics.Rect;

public class HmsScan {

    public static final int ALL_SCAN_TYPE = 0;
    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int CODE128_SCAN_TYPE = 64;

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
