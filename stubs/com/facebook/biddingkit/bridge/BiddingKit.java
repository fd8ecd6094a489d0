// Stand-in for Facebook Bidding Kit's entry point: debug switch and JSON config, which change
// nothing here.
package com.facebook.biddingkit.bridge;

import android.content.Context;

public class BiddingKit {
    public static void setDebugBuild(boolean debug) {
    }

    public static void init(Context context, String config) {
    }
}
