package com.dalsania.cnocr.algorithm;

import com.milavan.cnalgorithm.BaseOcrEngine;

/**
 * Stateless InitListener singleton for callers that need a listener but ignore the init outcome.
 */
public class NoopListener implements BaseOcrEngine.InitListener {
    public static final NoopListener INSTANCE = new NoopListener();

    private NoopListener() {
    }

    @Override
    public final void onInit(boolean success) {
        // noop
    }
}
