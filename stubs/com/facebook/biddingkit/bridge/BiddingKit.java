// Stand-in for Facebook Bidding Kit's entry point: keeps the auction timeout from the JSON config.
package com.facebook.biddingkit.bridge;

import android.content.Context;

import org.json.JSONObject;

public class BiddingKit {
    static volatile boolean debugBuild;
    static volatile long auctionTimeoutMs = 10_000;

    public static void setDebugBuild(boolean debug) {
        debugBuild = debug;
    }

    public static void init(Context context, String config) {
        try {
            auctionTimeoutMs = new JSONObject(config).getJSONObject("auction").optLong("timeout_ms", auctionTimeoutMs);
        } catch (Exception e) {
            android.util.Log.w("BiddingKit", "bad config: " + config, e);
        }
    }
}
