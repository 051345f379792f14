/* Stand-in for the cloud push SDK (a sign-in/push service, not rebuilt): registering succeeds with a new device id; binding refuses an empty account. */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

public class CloudPushService {
    private String deviceId = "";

    public void register(Context context, CommonCallback callback) {
        deviceId = UUID.randomUUID().toString().replace("-", "");
        callback.onSuccess("success");
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void bindAccount(String account, CommonCallback callback) {
        if (TextUtils.isEmpty(account)) {
            callback.onFailed("ACCOUNT_EMPTY", "account is empty");
        } else {
            callback.onSuccess("success");
        }
    }
}
