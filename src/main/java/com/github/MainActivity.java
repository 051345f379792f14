/*
 * Runs when Flutter sets up the engine: each scan platform view that Dart creates becomes an
 * HmsScanView, which is given this activity, the engine's messenger and the view id, and calls on
 * the app channel are passed on to the AppApplication instance.
 */
package com.github;

import android.content.Context;

import com.github.calnovan.OcrUtils;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * The start: registers the scan view factory and the app's method channel, and starts the OCR
 * engine.
 */
public class MainActivity extends FlutterActivity {
    private static final String SCAN_VIEW = "com.zlxx365.scan/scanview";
    private static final String APP_CHANNEL = "com.zlxx365.scan/app";

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory(SCAN_VIEW, new PlatformViewFactory() {
            @Override
            public PlatformView create(Context context, int viewId, Object args) {
                return new HmsScanView(MainActivity.this, context, messenger, viewId);
            }
        });
        new MethodChannel(messenger, APP_CHANNEL).setMethodCallHandler((call, result) -> {
            // The application is fetched on each call, and the cast assumes it is an
            // AppApplication.
            AppApplication application = (AppApplication) getApplication();
            switch (call.method) {
                case "bindPushAccount":
                    // bindPushAccount is handed the result so that it replies itself, while
                    // getAliDeviceId is answered here at once.
                    application.bindPushAccount(call.argument("account"), result);
                    break;
                case "getAliDeviceId":
                    result.success(application.getAliDeviceId());
                    break;
                // Any other method name replies notImplemented, which Dart receives as a
                // MissingPluginException.
                default:
                    result.notImplemented();
            }
        });
        // The OCR engine is started only after the view factory and channel are registered.
        OcrUtils.initCN();
    }
}
