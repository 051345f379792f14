package com.milavan.cnalgorithm;

import android.content.Context;
import android.util.Pair;

import com.milavan.cnalgorithm.manage.Callback;

/**
 * Forwards the loader's result to the engine together with the arguments captured when loading
 * started.
 */
public final class InitCallback implements Callback {
    public final BaseOcrEngine engine;
    public final String assetPath;
    public final Context context;
    public final BaseOcrEngine.InitListener listener;
    public final boolean notify;

    public InitCallback(BaseOcrEngine engine, String assetPath, Context context, BaseOcrEngine.InitListener listener, boolean notify) {
        this.engine = engine;
        this.assetPath = assetPath;
        this.context = context;
        this.listener = listener;
        this.notify = notify;
    }

    @Override
    public void callback(Object any) {
        // The result must be a Pair, or this cast throws.
        engine.onResourceLoaded(assetPath, context, listener, notify, (Pair) any);
    }
}
