/* Stand-in for the device-id SDK: one random id per process. */
package com.ut.device;

import android.content.Context;

import java.util.UUID;

public class UTDevice {
    private static final String UTDID = UUID.randomUUID().toString();

    public static String getUtdid(Context context) {
        return UTDID;
    }
}
