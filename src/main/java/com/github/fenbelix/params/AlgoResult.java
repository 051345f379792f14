/*
 * Plain record of one labelled result with a confidence, an optional key/value pair and a list of
 * points.
 */
package com.github.fenbelix.params;

import android.graphics.PointF;

public class AlgoResult {
    public String label;
    public float conf;
    public String key;
    public String value;
    public boolean kvPair;
    public PointF[] pos;

    public AlgoResult() {

    }

    public AlgoResult(String label, float conf, float[] pos) {
        this.label = label;
        this.conf = conf;
        // pos is read as flat x,y pairs: 8 floats give 4 points, and an odd trailing value is
        // dropped.
        this.pos = new PointF[pos.length / 2];
        for (int i = 0; i < pos.length / 2; i++) {
            this.pos[i] = new PointF(pos[i * 2], pos[i * 2 + 1]);
        }
    }
}
