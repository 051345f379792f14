/* Stand-in for the PDA's hardware scanner (a device, not rebuilt): opening and the output mode do nothing here. */
package com.android.barcodescandemo;

import android.content.Context;

public class ScannerInerface {
    public ScannerInerface(Context context) {
    }

    public void open() {
    }

    public void setOutputMode(int mode) {
    }
}
