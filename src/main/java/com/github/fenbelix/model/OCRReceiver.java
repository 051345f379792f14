package com.github.fenbelix.model;

/**
 * A receiver found by OCR; sourceWord is the recognised word it came from.
 */
public class OCRReceiver {
    private String sourceWord;

    public OCRReceiver(String sourceWord) {
        this.sourceWord = sourceWord;
    }

    public String getSourceWord() {
        return sourceWord;
    }
}
