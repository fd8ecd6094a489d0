// Stand-in for Facebook Bidding Kit's IronSource ad formats.
package com.facebook.biddingkit.gen;

public enum IronSourceAdFormat {
    INTERSTITIAL, REWARDED_VIDEO
}
