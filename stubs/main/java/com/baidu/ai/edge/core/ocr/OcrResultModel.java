// Stand-in for the Baidu EdgeBoard OCR SDK's OcrResultModel: the corner points of one text box.
package com.baidu.ai.edge.core.ocr;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class OcrResultModel {

    private final List<Point> points = new ArrayList<>();

    public void addPoints(int x, int y) {
        points.add(new Point(x, y));
    }

    public List<Point> getPoints() {
        return points;
    }
}
