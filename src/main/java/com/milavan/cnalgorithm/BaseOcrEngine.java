/*
 * Wraps one OcrEngineApi implementation and drives its initialization from resources described in
 * an asset. startInit reads that asset as text and passes it to AlgorithmLoader, whose result
 * comes back through InitCallback into onResourceLoaded. If loading succeeded with a non-empty
 * resource list, each resource path is written into the subclass's base config JSON and the engine
 * is initialized with it. An atomic flag records whether initialization returned 0, and release
 * and version reads depend on that flag. Native init and release run under a lock on
 * BaseOcrEngine.class, so they never overlap across engine instances or subclasses.
 */
package com.milavan.cnalgorithm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.milavan.cnalgorithm.manage.AlgorithmLoader;
import com.milavan.cnalgorithm.manage.AlgorithmResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okio.BufferedSource;
import okio.Okio;

public abstract class BaseOcrEngine<Algorithm extends OcrEngineApi> {

    private final Algorithm engine;
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    public BaseOcrEngine(Algorithm engine) {
        this.engine = engine;
    }

    private void loadAndInit(final Context context, final String resourceJson, boolean notify, final InitListener listener) {
        AlgorithmLoader loader = new AlgorithmLoader(context);
        loader.load(resourceJson, new InitCallback(this, resourceJson, context, listener, notify));
    }

    protected abstract String getAssetPath();

    protected abstract JSONObject getBaseConfig(Context context);

    protected String buildConfigJson(Context context, List<AlgorithmResource> list) {
        JSONObject model = getBaseConfig(context);
        // With no base config, the empty string is what initEngine receives as its config.
        if (model == null) {
            return "";
        }
        for (AlgorithmResource resource : list) {
            if (TextUtils.isEmpty(resource.getFileJson())) {
                continue;
            }
            String fileJson = resource.getFileJson();
            // The file JSON is a key path into the config. For example, "det/model" splits into
            // ["det", "model"], so the resource's full path is stored at model.det.model. A single
            // segment is stored at the top level.
            String[] splits = fileJson.split(File.separator);
            try {
                if (splits.length == 1) {
                    model.put(splits[0], resource.getParentDir() + File.separator + resource.getFileName());
                } else {
                    JSONObject current = model;
                    for (int i = 0; i < splits.length - 1; i++) {
                        String key = splits[i];
                        // An intermediate key must already exist as an object in the base config.
                        // Otherwise the resulting exception is caught and printed, and only this
                        // resource is skipped.
                        current = current.getJSONObject(key);
                    }
                    current.put(splits[splits.length - 1], resource.getParentDir() + File.separator + resource.getFileName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return model.toJSONString();
    }

    public void releaseEngine() {
        // The instance lock makes the check-and-clear of the flag atomic, so the engine is
        // released at most once per successful init. The class lock is the same one held around
        // initEngine.
        synchronized (this) {
            if (initialized.get()) {
                initialized.set(false);
                synchronized (BaseOcrEngine.class) {
                    engine.releaseEngine();
                }
            }
        }
    }

    public Algorithm getEngine() {
        return engine;
    }

    protected String readAssetText(Context context, String path) {
        synchronized (this) {

            String json = "";
            InputStream input = null;
            BufferedSource source = null;
            try {
                input = context.getAssets().open(path);
                source = Okio.buffer(Okio.source(input));
                json = source.readUtf8();
                // On an IOException the text stays empty, and that empty string is what the loader
                // is given.
                return json;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (source != null) {
                    try {
                        source.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return json;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Ensures a still-initialized engine is released when this wrapper is garbage collected.
        releaseEngine();
    }

    public boolean hasInit() {
        return initialized.get();
    }


    public void onResourceLoaded(String resourceJson, Context context, InitListener listener, boolean notify, Pair result) {
        handleLoadResult(resourceJson, context, listener, notify, result);
    }

    private void handleLoadResult(String resourceJson, Context context, InitListener listener, boolean notify, Pair<Boolean, List> result) {
        // The first element of the pair is the load success flag and the second is the resource
        // list. If either check fails, the flag keeps its previous value, but the listener is
        // still told the current state.
        if (result.first && result.second.size() > 0) {
            synchronized (BaseOcrEngine.class) {
                int code = engine.initEngine(context, buildConfigJson(context, result.second));
                // Only a return code of 0 counts as initialized, and any other code leaves the
                // flag false.
                initialized.set(code == 0);
                Log.e("OCR init", "init result: " + code);
            }
        }
        if (notify && listener != null) {
            listener.onInit(hasInit());
        }
    }

    public void startInit(final Context context, final InitListener listener) {
        synchronized (this) {

            final String asset = getAssetPath();
            String json = readAssetText(context, asset);
            loadAndInit(context, json, true, listener);
        }
    }

    public String getVersion2() {
        synchronized (this) {
            // Returns an empty string whenever the engine is not initialized.
            if (initialized.get()) {
                return engine.getVersion();
            }
        }
        return "";
    }

    public interface InitListener {
        void onInit(boolean hasInit);

    }

}
