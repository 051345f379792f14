package com.github.calnovan;

import com.baidu.ai.edge.core.ocr.OcrResultModel;

import java.util.List;

/**
 * What OCR found on a waybill: the phone number, the receiver's name, the saved crop of the
 * number and its boxes. The strings are never null.
 */
public class OcrModel {
    private String phone = "";
    private String name = "";
    private String ocrImg = "";
    private boolean virtual;
    private List<OcrResultModel> list;

    public OcrModel() {
    }

    public OcrModel(String phone, String name, String ocrImg) {
        this.phone = phone;
        this.name = name;
        this.ocrImg = ocrImg;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOcrImg() {
        return ocrImg;
    }

    public void setOcrImg(String ocrImg) {
        this.ocrImg = ocrImg;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public List<OcrResultModel> getList() {
        return list;
    }

    public void setList(List<OcrResultModel> list) {
        this.list = list;
    }
}
