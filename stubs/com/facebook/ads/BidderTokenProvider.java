// Stand-in for Facebook Audience Network's bidder token: a fresh token naming the app, per call.
package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

public class BidderTokenProvider {
    public static String getBidderToken(Context context) {
        return context.getPackageName() + ":" + UUID.randomUUID();
    }
}
