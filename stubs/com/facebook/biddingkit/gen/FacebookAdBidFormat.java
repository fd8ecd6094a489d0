// Stand-in for Facebook Bidding Kit's Audience Network ad formats.
package com.facebook.biddingkit.gen;

public enum FacebookAdBidFormat {
    INTERSTITIAL, REWARDED_VIDEO
}
