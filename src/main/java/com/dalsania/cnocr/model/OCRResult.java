/*
 * Parses a JSON OCR response into a status code, message, sub-code and the phone numbers found,
 * each with its confidence and box points. The constructor does all the work. It reads code and
 * message, walks output[0].result.items keeping only texts exactly 11 characters long, then reads
 * result.content.waybillCode into subCode. Empty input, the cache flag or any parse exception
 * leave both lists empty through empty(). A response that lacks output, its first entry or result
 * returns early with both lists still null. valid() handles both cases.
 */
package com.dalsania.cnocr.model;

import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OCRResult implements Serializable{

    private static final String CODE = "code";
    private static final String MESSAGE = "message";
    private static final String OUTPUT = "output";
    private static final String DETAIL = "detail";
    private static final String RESULT = "result";
    private static final String EXTEND = "extend";
    private static final String CONTENT = "content";
    private static final String WAYBILL_CODE = "waybillCode";
    private static final String ITEMS = "items";
    private static final String CONFIDENCE = "confidence";
    private static final String TEXT = "text";
    private static final String BBOX = "bbox";
    private static final String X = "x";
    private static final String Y = "y";

    public int code;            // 状态码
    public int subCode;         // 子错误码
    public String message;      // 错误信息
    public long costTime;       // 时间花费
    /**
     * Holds the raw JSON string exactly as passed in, even when parsing fails.
     */
    public String ocrResult;    // ocr结果
    public List<AlgoResult> results;  // 识别结果
    public List<String> mobiles;  // 电话号码

    public static final int RESULT_CODE_RECIPIENTS_UNCONSPICUOUS = -204;//收件人模糊
    public static final int RESULT_CODE_DESENSITIZATION_PHONE = -205;//脱敏电话
    public static final int RESULT_CODE_VIRTUAL_PHONE = -206;//虚拟电话
    public static final int RESULT_CODE_PICTURE_BLUR = -207;//图片模糊
    public static final int RESULT_CODE_NORMAL_PHONE = -208;//收件人正常电话
    public static final int RESULT_CODE_DESENSITIZATION_AND_VIRTUAL_PHONE = -209;//脱敏和虚拟电话
    public static final int RESULT_CODE_NORMAL_AND_DESENSITIZATION_AND_VIRTUAL_PHONE = -210;//都存在时
    public static final int RESULT_CODE_NO_PHONE = -211;//无电话号

    /**
     * Built from an empty string, so code is -1, ocrResult is "" and both lists are empty; the
     * field is public, static and non-final, so every caller shares and can replace it.
     */
    public static OCRResult EMPTY;
    static {
        EMPTY = new OCRResult(false,"");
        EMPTY.empty();
    }

    public OCRResult(boolean isCache,String json) {
        // A cached result skips parsing: code stays 0, message and ocrResult stay null, and both
        // lists are empty, so valid() returns false.
        if(isCache){
            empty();
            return;
        }
        Log.e("OCR Result", json);
        // -1 stays only when no code could be read, for example empty input or JSON that fails to
        // parse.
        code = -1;
        subCode = 0;
        ocrResult = json;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObj = JSON.parseObject(json);
                // fastjson's getIntValue gives 0 when the key is missing, so an object without
                // "code" is treated as success by valid().
                code = jsonObj.getIntValue(CODE);
                message = jsonObj.getString(MESSAGE);
                JSONArray output = jsonObj.getJSONArray(OUTPUT);
                // These early returns leave results and mobiles null rather than empty; valid()
                // guards against that with its null check.
                if (output == null || output.size() <= 0) {
                    return;
                }
                JSONObject mainResult = output.getJSONObject(0);
                if (mainResult == null) {
                    return;
                }
                JSONObject result = mainResult.getJSONObject(RESULT);
                if (result == null) {
                    return;
                }
                JSONArray items = result.getJSONArray(ITEMS);
                if (items != null && items.size() > 0) {
                    // Sized to the item count as an upper bound; skipped items just leave the
                    // lists shorter.
                    results = new ArrayList<>(items.size());
                    mobiles = new ArrayList<>(items.size());
                    for (int index = 0; index < items.size(); index++) {
                        JSONObject item = items.getJSONObject(index);
                        // Read before the length check, and 0 when the item has no confidence.
                        float confidence = item.getFloatValue(CONFIDENCE);
                        String mobile = item.getString(TEXT);
                        // A missing text, or one of 10 or 12 characters, is dropped from both
                        // lists, so mobiles and results stay index-aligned.
                        if(mobile==null || mobile.length()!=11){
                            continue;
                        }
                        mobiles.add(mobile);
                        AlgoResult algoResult = new AlgoResult();
                        algoResult.mobile = mobile;
                        algoResult.confidence = confidence;
                        // positions
                        JSONArray bbox = item.getJSONArray(BBOX);
                        // positions stays null, not empty, when bbox is missing or has no entries.
                        if(bbox!=null && bbox.size()>0){
                            algoResult.positions = new ArrayList<>(bbox.size());
                            for (int innerIndex=0;innerIndex<bbox.size();innerIndex++){
                                JSONObject position = bbox.getJSONObject(innerIndex);
                                // A point without x or y gets 0 for that coordinate.
                                float x = position.getFloatValue(X);
                                float y = position.getFloatValue(Y);
                                algoResult.positions.add(new PointF(x,y));
                            }
                        }
                        results.add(algoResult);
                    }
                }
                // content
                if(result.containsKey(CONTENT)){
                    // subCode changes only when both content and waybillCode are present;
                    // otherwise it keeps the 0 set above.
                    JSONObject content = result.getJSONObject(CONTENT);
                    if(content.containsKey(WAYBILL_CODE)){
                        subCode = content.getIntValue(WAYBILL_CODE);
                    }
                }
            } catch (Exception exp) {
                // Only the lists are reset; code and message keep whatever was read before the
                // failure.
                empty();
            }
        }
        else {
            empty();
        }
    }

    /**
     * Collections.emptyList() is immutable, so adding to these lists throws
     * UnsupportedOperationException.
     */
    private void empty(){
        results = Collections.emptyList();
        mobiles = Collections.emptyList();
    }

    /**
     * Returns the field itself, which is null after the early returns in the constructor.
     */
    public List<AlgoResult> result() {
        return results;
    }

    public boolean valid(){
        return code==0 && results!=null && results.size()>0;
    }

}
