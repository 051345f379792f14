/*
 * Finds a mobile phone number in a bitmap with the CNOCR singleton and packs the result into an
 * OcrModel. initCN starts the engine's setup unless it already reports being initialized.
 * getOcrPhone runs recognition and flags masked or virtual results from the subcode. It then sends
 * each recognized text to one of two regex parsers until one returns a number. For that match it
 * records the box corners and saves a crop of the image.
 */
package com.github.calnovan;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.baidu.ai.edge.core.ocr.OcrResultModel;
import com.github.AppApplication;
import com.dalsania.cnocr.algorithm.CNOCR;
import com.dalsania.cnocr.algorithm.NoopListener;
import com.dalsania.cnocr.model.AlgoResult;
import com.dalsania.cnocr.model.OCRResult;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CN识别操作集合
 */

public class OcrUtils {
    protected String TAG = "OcrUtils";

    /**
     * The early return keeps repeat calls from starting setup again. Setup uses the application
     * context and a no-op listener, so no completion callback is handled here.
     */
    public static void initCN() {
        // 初始化OCR
        if (CNOCR.getInstance().hasInit()) {
            return;
        }
        Log.e("OCR init", "初始化");

        CNOCR.getInstance().startInit(AppApplication.getContext(), NoopListener.INSTANCE);
    }


    /**
     * cn识别手机号
     */
    public static OcrModel getOcrPhone(Bitmap bitmap) {
        Log.d("CN OCR识别", "开始");
        // This empty model is what callers get when the bitmap is null or recognition throws.
        OcrModel ocrModel = new OcrModel("", "", "");
        if (bitmap != null) {
            try {
                OCRResult ocrResult = CNOCR.getInstance().recognizeBitmap(bitmap);
                List<AlgoResult> resList = ocrResult.results;
                List<OcrResultModel> list = new ArrayList<>();
                String phone = "", ocrImg = "";
                if (resList != null) {
                    // The virtual flag depends only on the subcode, so it is set even when no
                    // phone is parsed.
                    if (ocrResult.subCode == OCRResult.RESULT_CODE_VIRTUAL_PHONE
                            || ocrResult.subCode == OCRResult.RESULT_CODE_DESENSITIZATION_AND_VIRTUAL_PHONE
                            || ocrResult.subCode == OCRResult.RESULT_CODE_DESENSITIZATION_PHONE) {
                        ocrModel.setVirtual(true);
                    }
                    for (int i = 0; i < resList.size(); i++) {
                        AlgoResult result = resList.get(i);
                        Log.d("CN ocr精度:", result.confidence + "");
                        String text = result.mobile;
                        Log.d("CN OCR识别的文字:", text);
                        // Once a number is found, later results are skipped. A result whose text
                        // parses to "" lets the loop try the next one.
                        if (phone.isEmpty()) {
                            // A normal phone uses the full-number pattern. Every other subcode goes
                            // through the masked-number parser.
                            if (ocrResult.subCode == OCRResult.RESULT_CODE_NORMAL_PHONE) {
                                phone = getPhoneNum(text);
                            } else {
                                phone = getVirtualPhoneNum(text);
                                Log.d("CN OCR虚拟识别的文字:", phone);
                            }
                            if (!phone.isEmpty()) {
                                // 框的坐标
                                try {
                                    OcrResultModel resBean = new OcrResultModel();
                                    List<PointF> positions = result.positions;
                                    // The extremes start at opposite limits so the first point
                                    // replaces them.
                                    float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = Float.MIN_VALUE, bottom = Float.MIN_VALUE;
                                    float w = bitmap.getWidth(), h = bitmap.getHeight();
                                    for (int j = 0; j < positions.size(); j++) {
                                        PointF point = positions.get(j);
                                        // Positions are fractions of the bitmap: point.x scales
                                        // width and point.y scales height. For example,
                                        // (0.5, 0.25) on an 800x600 bitmap gives x = 400 and
                                        // y = 150.
                                        float x = point.x * w, y = point.y * h;
                                        left = Math.min(left, x);
                                        top = Math.min(top, y);
                                        right = Math.max(right, x);
                                        bottom = Math.max(bottom, y);
                                        // Points are stored as truncated pixel coordinates. Only
                                        // the float extremes feed the crop rectangle.
                                        resBean.addPoints((int) x, (int) y);
                                    }
                                    // 截图存储并生成路径
                                    Rect rect = new Rect((int) left, (int) top, (int) right,
                                            (int) bottom);
                                    // Bitmap.createBitmap throws IllegalArgumentException for a
                                    // zero-size area or one outside the bitmap. The catch below
                                    // then leaves ocrImg empty and resBean out of the list, but
                                    // the phone stays set.
                                    Bitmap ocrImgBitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
                                    ocrImg = FileUtils.saveImageToGallery("OCR", ocrImgBitmap);
                                    list.add(resBean);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // These setters also run when resList is null, giving an empty phone, empty image
                // path and empty list.
                ocrModel.setPhone(phone);
                ocrModel.setName("");
                ocrModel.setOcrImg(ocrImg);
                ocrModel.setList(list);
                Log.d("ocr手机号:", phone);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ocrModel;
    }

    /**
     * Scans for a mainland mobile number: 1, then 3 to 9, one digit, four digits or '*', and four
     * digits, not touching other digits. Both "13812345678" and "138****5678" match. When several
     * match, the loop keeps the last one. No match returns "".
     */
    public static String getPhoneNum(String phone) {
        String trim = phone.trim();
        String number = "";
        // Line breaks and tabs are removed, so "138\n12345678" joins into one match. Spaces inside
        // the text are kept and can still split a number.
        trim = trim.replaceAll("[\\t\\n\\r]", "");
        Pattern p = Pattern.compile("(?<!\\d)(1[3-9]\\d[0-9*]{4}\\d{4})(?!\\d)");
        Matcher m = p.matcher(trim); // 获取 matcher 对象
        while (m.find()) {
            number = m.group();
        }
        return number;
    }

    public static String getVirtualPhoneNum(String text) {
        String trim = text.trim(); // 去掉首尾空格
        String number = "";
        trim = trim.replaceAll("[\\t\\n\\r]", "");
        // 不包含*时直接把中间五位替换为*
        if (!trim.contains("*")) {
            // With no '*', the middle five digits are masked, so 13812345678 becomes 138*****678.
            // Text without eleven digits in a row is no phone and yields "".
            String masked = trim.replaceAll("(\\d{3})\\d{5}(\\d{3})", "$1*****$2");
            return masked.equals(trim) ? "" : masked;
        }
        // Text with '*' must match either seven stars plus four digits, as in "*******5678", or 1,
        // two digits, four stars and four digits, as in "138****5678". The last match is returned,
        // or "" if none.
        Pattern p = Pattern.compile("(\\*{7}\\d{4}|(1\\d{2}\\*{4}\\d{4}))");
        Matcher m = p.matcher(trim); // 获取 matcher 对象
        while (m.find()) {
            number = m.group();
        }
        return number;
    }

}
