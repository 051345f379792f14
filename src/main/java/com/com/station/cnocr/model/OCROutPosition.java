/*
 * A serializable integer x/y point that fastjson maps to JSON keys x and y.
 */
package com.com.station.cnocr.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class OCROutPosition implements Serializable {

    @JSONField(name = "x")
    public int x;
    @JSONField(name = "y")
    public int y;
}
