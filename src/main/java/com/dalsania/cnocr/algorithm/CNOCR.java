/*
 * Wraps the native recognizer in a process-wide singleton and turns its string output into
 * OCRResult objects. The base engine is built around a CNOCRAlgorithm, and getBaseConfig supplies
 * it a JSON config read from assets, adding a fixed "focus" entry when useFocus is set, so
 * setUseFocus changes that config only if called before it is read. Both recognize methods lock on
 * the instance, time the native call with the shared stopwatch and hand the returned text to
 * buildResult.
 */
package com.dalsania.cnocr.algorithm;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milavan.cnalgorithm.BaseOcrEngine;
import com.dalsania.cnocr.util.Stopwatch;
import com.dalsania.cnocr.model.OCRResult;

public class CNOCR extends BaseOcrEngine<CNOCRAlgorithm> {
  private boolean useFocus = false;
  /**
   * Passed to OCRResult only for non-empty engine output; every empty or failed result uses false
   * instead.
   */
  private boolean verbose = false;

  public CNOCR() {
    super(new CNOCRAlgorithm());
  }

  /**
   * The instance is built on the first call through the holder class, whose static initialisation
   * the JVM runs once.
   */
  public static CNOCR getInstance() {
    return Holder.INSTANCE;
  }

  private static final class Holder {
    private static final CNOCR INSTANCE = new CNOCR();
  }

  @Override
  protected String getAssetPath() {
    return "cnocr/ocr.json";
  }

  @Override
  protected JSONObject getBaseConfig(Context context) {
    // Missing or empty asset text yields an empty config with no focus entry, whatever useFocus
    // is.
    String configText = readAssetText(context, "cnocr/cncv_phonenum_recognition_pda.json");
    if (TextUtils.isEmpty(configText)) {
      return new JSONObject();
    } else {
      JSONObject jsonObject = JSON.parseObject(configText);
      // Adds the focus classification model config when focus detection is enabled
      if (useFocus) {
        String focusStr = "{\"private\":{\"name\":[\"softmax_0.tmp_0\"],\"clsThd\":0.5},\"basic\":{\"attr\":{\"preci\":\"UINT8\",\"sort\":\"NHWC\",\"space\":\"BGR\"},\"backend\":\"MNN\",\"hware\":\"CPU\",\"mean\":[127.5,127.5,127.5],\"norm\":[0.0078431,0.0078431,0.0078431],\"path\":\"/data/devuser/ceiekit/models/yizhan_waybill_focus_mv3.001.inner.mnn\",\"shape\":{\"channel\":3,\"height\":224,\"width\":224},\"type\":\"NORM_CLS\"}}";
        JSONObject focus = JSON.parseObject(focusStr);
        jsonObject.put("focus", focus);
      }
      return jsonObject;
    }
  }

  /**
   * Shared by both recognize methods and used only inside synchronized (this), so one
   * start/elapsed pair cannot overlap another.
   */
  private final Stopwatch stopwatch = new Stopwatch();

  /**
   * Until the engine is initialised, this returns a new empty result with costTime 0.
   */
  public OCRResult recognizeBitmap(Bitmap bitmap) {
    synchronized (this) {
      if (hasInit()) {
        stopwatch.start();
        // Bitmaps always go to the engine with an empty job id and orientation 0.
        String ret = getEngine().processBitmap(bitmap, "", 0, useFocus);
        return buildResult(ret, stopwatch.elapsed());
      } else {
        OCRResult result = new OCRResult(false, "");
        result.costTime = 0;
        return result;
      }
    }
  }

  public OCRResult recognizeJpeg(byte[] bytes, int width) {
    synchronized (this) {
      if (hasInit()) {
        stopwatch.start();
        // The width argument fills processJpeg's orientation parameter.
        String ret = getEngine().processJpeg(bytes, width, useFocus);
        return buildResult(ret, stopwatch.elapsed());
      } else {
        OCRResult result = new OCRResult(false, "");
        result.costTime = 0;
        return result;
      }
    }
  }

  public void setUseFocus(boolean useFocus) {
    this.useFocus = useFocus;
  }

  /**
   * costTime is the elapsed time on every path here. For example, 37 ms of native work that
   * returns "null" still yields an empty result with costTime 37, unlike the uninitialised path's
   * 0.
   */
  private OCRResult buildResult(String ret, long elapsed) {
    // Empty output, or the text "null" in any case, maps to a new empty result. So does an
    // exception from the OCRResult constructor.
    if (TextUtils.isEmpty(ret) || ret.equalsIgnoreCase("null")) {
      OCRResult result = new OCRResult(false, "");
      result.costTime = elapsed;
      return result;
    } else {
      try {
        OCRResult result = new OCRResult(verbose, ret);
        result.costTime = elapsed;
        return result;
      } catch (Exception e) {
        e.printStackTrace();
        OCRResult result = new OCRResult(false, "");
        result.costTime = elapsed;
        return result;
      }
    }
  }
}
