// Stand-in for Facebook Audience Network's global settings: debugger switch and data processing
// options (kept for the next request).
package com.facebook.ads;

import android.content.Context;

public class AdSettings {
    static volatile boolean debugger;
    static volatile String[] dataProcessingOptions = new String[0];

    public static void turnOnSDKDebugger(Context context) {
        debugger = true;
    }

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options;
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
    }
}
