package com.milavan.cnalgorithm;

import android.content.Context;

/**
 * BaseOcrEngine calls initEngine and releaseEngine only under its class lock.
 */
public interface OcrEngineApi {

    /**
     * 获取SDK版本信息
     *
     * @return 版本号字符串
     */
    String getVersion();

    /**
     * 初始化引擎
     *
     * @return 0，初始化成功
     */
    int initEngine(Context context, String configJson);

    /**
     * 释放引擎
     */
    void releaseEngine();
}
