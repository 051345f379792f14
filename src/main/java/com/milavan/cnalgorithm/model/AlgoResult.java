/*
 * Serializable fields for one algorithm result; label stays -1 until it is set.
 */
package com.milavan.cnalgorithm.model;

import android.graphics.PointF;

import java.io.Serializable;
import java.util.List;

public class AlgoResult implements Serializable{
    public int label = -1;
    public List<PointF> positions;
    public float confidence;
    public float clarity_score;
    public String text;

}
