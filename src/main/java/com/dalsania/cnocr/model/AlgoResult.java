/*
 * One OCR hit that OCRResult keeps: an 11-character text, its confidence and its bbox points.
 */
package com.dalsania.cnocr.model;

import android.graphics.PointF;

import java.io.Serializable;
import java.util.List;

public class AlgoResult implements Serializable{

    public String mobile;
    public float confidence;
    public List<PointF> positions;

}
