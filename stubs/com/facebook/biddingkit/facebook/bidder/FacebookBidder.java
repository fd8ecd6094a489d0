// Stand-in for Facebook Bidding Kit's Audience Network bidder: its price comes from Auction.cpmCents.
package com.facebook.biddingkit.facebook.bidder;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

public class FacebookBidder implements Bidder {
    public static final String NAME = "FACEBOOK_BIDDER";

    @Override
    public String getBidderName() {
        return NAME;
    }

    public static class Builder {
        /**
         * All arguments are ignored here; the real builder uses them to form its bid request.
         */
        public Builder(String appId, String placementId, FacebookAdBidFormat format, String token) {
        }

        public Builder setTestMode(boolean testMode) {
            return this;
        }

        public FacebookBidder build() {
            return new FacebookBidder();
        }
    }
}
