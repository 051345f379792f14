/*
 * Flutter platform view wrapping a HwScanView. The constructor opens a method channel named for
 * the view id, builds the scan view and starts spotting. onMethodCall maps each Dart method name
 * to one call on that view. getView hands the same view to Flutter for embedding, and dispose
 * detaches the handler before destroying the view.
 */
package com.github;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.github.evnelia.HwScanView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

public class HmsScanView implements PlatformView, MethodChannel.MethodCallHandler {

    private HwScanView hwScanView;
    private MethodChannel methodChannel;

    HmsScanView(Activity activity, Context context, BinaryMessenger messenger, int id){
        // The id suffix gives each embedded view its own channel, so several scan views can be
        // driven separately; the Dart side must use the same name with its view id.
        methodChannel = new MethodChannel(messenger, "com.zlxx365.scan/scanview_"+id);
        //返回的事件，数据监听
        methodChannel.setMethodCallHandler(this);
        hwScanView = new HwScanView(activity,context,null);
        // If starting to spot fails here, the error is only printed; construction still completes,
        // and startSpot can be sent again over the channel.
        try {
            hwScanView.startSpot();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method){
            case "startOcr":
                hwScanView.startOcr();
                break;
            case "stopOcr":
                hwScanView.stopOcr();
                break;
            case "clearNo":
                hwScanView.clearNo();
                break;
            case "closeFlashlight":
                hwScanView.closeFlashlight();
                break;
            case "openFlashlight":
                hwScanView.openFlashlight();
                break;
            case "startCamera":
                hwScanView.startCamera();
                break;
            case "stopCamera":
                hwScanView.stopCamera();
                break;
            case "startSpot":
                hwScanView.startSpot();
                break;
            case "stopSpot":
                hwScanView.stopSpot();
                break;
            case "enableOcr":
                hwScanView.setEnableOcr(true);
                break;
            case "disableOcr":
                hwScanView.setEnableOcr(false);
                break;
            case "setQrScan":
                hwScanView.setQrScan();
                break;
            case "changeScanType":
                String type = call.argument("type");
                hwScanView.changeScanType(type);
                break;
            case "setScanHeight":
                // argument returns a boxed value, so a missing "height" unboxes null and throws a
                // NullPointerException out of this handler.
                int height = call.argument("height");
                hwScanView.setScanHeight(height);
                break;
            case "hidePhoto":
                hwScanView.hidePhoto();
                break;
            case "setFull":
                hwScanView.setFullScan(true);
                break;
            case "setMin":
                hwScanView.setFullScan(false);
                break;
            case "setScanTopOffset":
                // offset, botOffset and isMiddle must all be sent; a missing one fails the same
                // way when it is unboxed.
                int topOffset = call.argument("offset");
                int bottomOffset = call.argument("botOffset");
                boolean isMiddle = call.argument("isMiddle");
                hwScanView.setScanTopOffset(topOffset,bottomOffset,isMiddle);
                break;
            case "setScanText":
                String scanText = call.argument("text");
                hwScanView.setScanText(scanText);
                break;
            case "setCornerColor":
                String scanCorner = call.argument("color");
                hwScanView.setCornerColor(scanCorner);
                break;
            case "showPhoto":
                hwScanView.showPhoto();
                break;
            // Replies "ok" and returns early, which skips the shared null reply below.
            case "offScan":
                result.success("ok");
                return;
            // openAi and closeAi are accepted and answered with null without touching the view.
            case "openAi":
                break;
            case "closeAi":
                break;
            // Unknown names report notImplemented and return, so no second reply is sent.
            default:
                result.notImplemented();
                return;
        }
        // Each case that breaks out of the switch gets this one null reply.
        result.success(null);
    }

    @Override
    public View getView() {
        return hwScanView;
    }

    @Override
    public void dispose() {
        // Releases the scan view and its channel when Flutter removes this platform view.
        methodChannel.setMethodCallHandler(null);
        hwScanView.onDestroy();
    }
}
