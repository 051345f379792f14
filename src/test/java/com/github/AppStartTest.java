/*
 * Robolectric tests of app start-up and of the app-level Flutter method channel. Start-up must
 * create a high-importance, vibrating notification channel and a device id. The activity must
 * answer channel calls with values, a refusal text or a not-implemented reply.
 */
package com.github;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Sends a method call on the app channel through the activity's engine and returns the reply,
     * whose value or notImplemented flag the tests read.
     */
    private MethodChannel.Reply call(MainActivity activity, String method, Map<String, Object> args) {
        return activity.getFlutterEngine().getDartExecutor().invokeMethod("com.zlxx365.scan/app", method, args);
    }

    @Test
    public void startCreatesChannelAndDeviceId() {
        AppApplication application = (AppApplication) AppApplication.getContext();
        assertNotNull(application);
        // The channel with id "app" must already exist after application start, before any
        // activity is set up.
        NotificationChannel channel = ((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("app");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldVibrate());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Object id = call(activity, "getAliDeviceId", null).value;
        assertFalse(((String) id).isEmpty());
        // The id returned over the channel must equal the one the application object holds, not
        // merely be non-empty.
        assertEquals(application.getAliDeviceId(), id);
    }

    @Test
    public void bindPushAccountRepliesEmptyOrRefusal() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Map<String, Object> args = new HashMap<>();
        args.put("account", "station-7");
        assertEquals("", call(activity, "bindPushAccount", args).value);
        args.put("account", "");
        assertEquals("account is empty", call(activity, "bindPushAccount", args).value);
        assertTrue(call(activity, "nothing", null).notImplemented);
    }
}
