/*
 * Serializable container for one algorithm run: the raw source string, per-item results, extracted
 * texts, a status code, a message and the cost time.
 */
package com.milavan.cnalgorithm.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class CNAlgorithmResult  implements Serializable {
    /**
     * Shared instance with an empty source string and empty lists; with code left at -1 and no
     * results, valid() is false for it.
     */
    public static CNAlgorithmResult EMPTY;
    public String sourceResult;
    private final static String RESULT = "result";
    private final static String CODE = "code";
    private final static String LABEL = "label";
    private final static String BBOX = "bbox";
    private final static String X = "x";
    private final static String Y = "y";
    private final static String CONFIDENCE = "confidence";
    private final static String CLARITY_SCORE = "clarity_score";
    private final static String TEXT = "text";
    static {
        EMPTY = new CNAlgorithmResult("");
        EMPTY.empty();
    }

    private final static String MESSAGE = "message";
    private final static String DETAIL = "detail";
    private final static String ITEMS = "items";
    private final static String OUTPUT = "output";
    private final static String CONTENT = "content";
    private final static String EXTEND ="extend";
    public List<AlgoResult> results;
    /**
     * Starts at -1, so a result is invalid until a code is set.
     */
    public int code = -1;
    private void empty(){
        results = Collections.emptyList();
        texts = Collections.emptyList();
    }
    public List<AlgoResult> result(){
        return results;
    }

    public CNAlgorithmResult(String source){
        sourceResult = source;
    }
    public long costTime;
    public List<String> texts;

    /**
     * True only when code is 0 and at least one result is present; a code of 0 with a null or
     * empty list is still invalid.
     */
    public boolean valid() {
        return code == 0 && results != null && results.size() > 0;
    }

    public String message;

}
