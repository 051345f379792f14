/*
 * Application entry point for the Flutter app. A static initializer loads the opencv_java4 native
 * library when the class loads. onCreate then stores the application context, opens the scanner
 * head, starts AliHa with its APM and crash-reporter plugins, sets the VM policy and registers the
 * cloud push channel. FileHelper, MediaPlayerUtil and SoundPoolHelper read that static context
 * through getContext, so they work only after onCreate has run. Push registration completes
 * asynchronously and fills deviceId, and bindPushAccount uses the push service that registration
 * stored.
 */
package com.github;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.alibaba.ha.adapter.AliHaAdapter;
import com.alibaba.ha.adapter.AliHaConfig;
import com.alibaba.ha.adapter.Plugin;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.android.barcodescandemo.ScannerInerface;
import com.ut.device.UTDevice;

import io.flutter.app.FlutterApplication;
import io.flutter.plugin.common.MethodChannel;

public class AppApplication extends FlutterApplication {
    private static final String TAG = "AppApplication";

    private CloudPushService pushService;
    /**
     * Set in onCreate and null before that; it is static so helper classes without a Context can
     * reach the application context.
     */
    private static  Context context;
    /**
     * Filled only by the success callback of push registration, so getAliDeviceId returns ""
     * before that callback and after a failed registration.
     */
    private String deviceId="";

    public static Context getContext() {
        return context;
    }

    static {
        /*
         * 加载OpenCV引擎
         */
        System.loadLibrary("opencv_java4");

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the other steps, because initCloudChannel below is handed this same
        // context.
        context=getApplicationContext();
        initScan();
        initAliHa();
        //使用空的VM策略，不检测 file:// URI 暴露
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        this.initCloudChannel(context);
    }

    /**
     * 初始化扫描头
     */
    private void initScan(){
        ScannerInerface reader = new ScannerInerface(this);
        reader.open();
        reader.setOutputMode(1);
        try {
            //预先加载AsyncTask类
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 阿里百川初始化
     */
    private void initAliHa() {
        AliHaConfig config = new AliHaConfig();
        config.appKey = "YOUR_APP_KEY";
        config.appVersion = this.getPackageName();
        config.appSecret = "YOUR_APP_SECRET";
        config.channel = "mqc_test";
        //百川的utdid
        config.userNick = UTDevice.getUtdid(this);
        /**
         * app的context.
         * 可直接传递Application的context。
         */
        config.application=this;
        config.context=this.getApplicationContext();
        //是否是阿里云系统
        config.isAliyunos=false;
        config.rsaPublicKey="YOUR_RSA_PUBLIC_KEY";

        /**
         * 向aha中添加插件
         */
        AliHaAdapter.getInstance().addPlugin(Plugin.apm);
        AliHaAdapter.getInstance().addPlugin(Plugin.crashreporter);
        AliHaAdapter.getInstance().start(config);
    }



    /**
     * 初始化云推送通道
     */
    public void initCloudChannel(Context applicationContext){
        // Any exception in push setup is caught and printed so onCreate still finishes. A throw
        // from init or register also skips the notification channel below.
        try {
            PushServiceFactory.init(applicationContext);
            pushService = PushServiceFactory.getCloudPushService();
            pushService.register(applicationContext, new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "init cloudchannel success");
                    deviceId=pushService.getDeviceId();
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    Log.d(TAG, "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
                }
            });

            // NotificationChannel exists only from API 26 (O) on, so older versions skip this
            // block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 通知渠道的id
                String id = "app";
                // 用户可以看到的通知渠道的名字.
                CharSequence name = "notification channel";
                // 用户可以看到的通知渠道的描述
                String description = "notification description";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Notifications posted to channel id "app" get this channel's high importance, red
                // light and vibration.
                NotificationChannel channel = new NotificationChannel(id, name, importance);
                // 配置通知渠道的属性
                channel.setDescription(description);
                // 设置通知出现时的闪灯（如果 android 设备支持的话）
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                // 设置通知出现时的震动（如果 android 设备支持的话）
                channel.enableVibration(true);
                // The values are millisecond durations that alternate wait and vibrate, so the
                // pattern starts with a 100 ms wait before the first 200 ms buzz.
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                // 最后在notificationmanager中创建该通知渠道
                notificationManager.createNotificationChannel(channel);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the pushService that initCloudChannel set. Both outcomes answer with result.success,
     * so the Dart caller gets "" on success and the error message on failure. The reply comes from
     * the callback, after this method has returned.
     */
    public void bindPushAccount(String accountName, MethodChannel.Result result){
        pushService.bindAccount(accountName, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG,"bindAccount success");
                result.success("");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d(TAG,"bindAccount failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
                result.success(errorMessage);
            }
        });
    }
    public String getAliDeviceId(){
        return deviceId;
    }
}
