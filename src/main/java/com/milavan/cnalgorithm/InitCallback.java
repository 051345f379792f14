/*
 * Holds the arguments of a single init request and hands the loader's result back to that engine's
 * onResourceLoaded. The result object must be a Pair holding the success flag and the resource
 * list, or the cast throws a ClassCastException.
 */
package com.milavan.cnalgorithm;

import android.content.Context;
import android.util.Pair;

import com.milavan.cnalgorithm.manage.Callback;

public final class InitCallback implements Callback {
    public final BaseOcrEngine engine;
    public final String resourceJson;
    public final Context context;
    public final BaseOcrEngine.InitListener listener;
    public final boolean notify;

    public InitCallback(BaseOcrEngine engine, String resourceJson, Context context, BaseOcrEngine.InitListener listener, boolean notify) {
        this.engine = engine;
        this.resourceJson = resourceJson;
        this.context = context;
        this.listener = listener;
        this.notify = notify;
    }

    @Override
    public void callback(Object result) {
        engine.onResourceLoaded(resourceJson, context, listener, notify, (Pair) result);
    }
}
