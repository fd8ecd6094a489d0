// Stand-in for Facebook Bidding Kit's Audience Network bidder.
package com.facebook.biddingkit.facebook.bidder;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

public class FacebookBidder implements Bidder {
    public static final String NAME = "FACEBOOK_BIDDER";

    final String appId, placementId, token;
    final FacebookAdBidFormat format;
    final boolean testMode;

    FacebookBidder(Builder b) {
        appId = b.appId;
        placementId = b.placementId;
        format = b.format;
        token = b.token;
        testMode = b.testMode;
    }

    @Override
    public String getBidderName() {
        return NAME;
    }

    public static class Builder {
        private final String appId, placementId, token;
        private final FacebookAdBidFormat format;
        private boolean testMode;

        public Builder(String appId, String placementId, FacebookAdBidFormat format, String token) {
            this.appId = appId;
            this.placementId = placementId;
            this.format = format;
            this.token = token;
        }

        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public FacebookBidder build() {
            return new FacebookBidder(this);
        }
    }
}
