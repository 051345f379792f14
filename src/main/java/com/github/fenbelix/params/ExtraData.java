/*
 * String-keyed bag of arbitrary objects backed by a HashMap, with four predefined key names for
 * images and a flag.
 */
package com.github.fenbelix.params;

import java.util.HashMap;
import java.util.Map;

public class ExtraData {
    public static final String IMAGE = "image";
    public static final String RESULT_IMAGE = "resultImage";
    public static final String ROI_IMAGE = "roiImage";
    public static final String REC_FLAG = "recFlag";
    private Map<String, Object> content;

    public ExtraData() {
        this.content = new HashMap<>();
    }

    public Object get(String key) {
        return this.content.get(key);
    }

    /**
     * Returns the live map itself, so changes made through it show up in get.
     */
    public Map<String, Object> getAll() {
        return this.content;
    }

    /**
     * A repeated key overwrites the earlier value; HashMap accepts null keys and values.
     */
    public void put(String key, Object value) {
        this.content.put(key, value);
    }

    public void putAll(Map<String, Object> pairs) {
        this.content.putAll(pairs);
    }
}
