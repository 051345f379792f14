/*
 * Binds the OCR engine API to native methods in the "cnocr" library and degrades to fallback
 * values when that library cannot be loaded. The static block sets loaded once when the class
 * loads, and every public method checks it before touching a native method, returning "", -1 or
 * nothing instead.
 */
package com.dalsania.cnocr.algorithm;

import android.content.Context;
import android.graphics.Bitmap;

import com.milavan.cnalgorithm.OcrEngineApi;

class CNOCRAlgorithm implements OcrEngineApi {
    private native String nVersion();

    private native int nInit(Context context, String configJson);

    private native void nDeinit();

    private native String nProcessBitMap(Bitmap bitmap, String jobId, int orientation, boolean useFocus);

    private native String nProcessJpegArray(byte[] jpegBytes, int orientation, boolean useFocus);

    /**
     * Written only by the static initializer.
     */
    private static boolean loaded;

    static {
        boolean loadLibraryFailed = false;
        // UnsatisfiedLinkError is an Error, not an Exception, so catching it is what lets the
        // class load without the library instead of failing its static initialisation.
        try {
            System.loadLibrary("cnocr");
        } catch (Exception | UnsatisfiedLinkError e) {
            loadLibraryFailed = true;
        }
        loaded = !loadLibraryFailed;
    }

    @Override
    public String getVersion() {
        return loaded ? nVersion() : "";
    }

    @Override
    public int initEngine(Context context, String configJson) {
        // -1 when the library is missing; any other code comes from the native side.
        return loaded ? nInit(context, configJson) : -1;
    }

    @Override
    public void releaseEngine() {
        if (loaded) {
            nDeinit();
        }
    }

    public String processBitmap(Bitmap bitmap, String jobId, int orientation, boolean useFocus) {
        // "" when not loaded, which CNOCR.buildResult turns into an empty result.
        return loaded ? nProcessBitMap(bitmap, jobId, orientation, useFocus) : "";
    }

    public String processJpeg(byte[] bytes, int orientation, boolean useFocus) {
        return loaded ? nProcessJpegArray(bytes, orientation, useFocus) : "";
    }
}
