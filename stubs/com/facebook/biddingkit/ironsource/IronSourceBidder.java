// Stand-in for Facebook Bidding Kit's IronSource bidder: its price comes from Auction.cpmCents.
package com.facebook.biddingkit.ironsource;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.gen.IronSourceAdFormat;

public class IronSourceBidder implements Bidder {
    public static final String NAME = "IRONSOURCE_BIDDER";

    @Override
    public String getBidderName() {
        return NAME;
    }

    public static class Builder {
        /**
         * All arguments are ignored here; the real builder uses them to form its bid request.
         */
        public Builder(String appId, String instanceId, IronSourceAdFormat format, String token) {
        }

        public Builder setTestMode(boolean testMode) {
            return this;
        }

        public IronSourceBidder build() {
            return new IronSourceBidder();
        }
    }
}
