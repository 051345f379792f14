/* Stand-in for the cloud push SDK (a sign-in/push service, not rebuilt): registering succeeds with a new device id; binding refuses an empty account. */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
