// Stand-in for Facebook Bidding Kit's IronSource bidder.
package com.facebook.biddingkit.ironsource;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.gen.IronSourceAdFormat;

public class IronSourceBidder implements Bidder {
    public static final String NAME = "IRONSOURCE_BIDDER";

    final String appId, instanceId, token;
    final IronSourceAdFormat format;
    final boolean testMode;

    IronSourceBidder(Builder b) {
        appId = b.appId;
        instanceId = b.instanceId;
        format = b.format;
        token = b.token;
        testMode = b.testMode;
    }

    @Override
    public String getBidderName() {
        return NAME;
    }

    public static class Builder {
        private final String appId, instanceId, token;
        private final IronSourceAdFormat format;
        private boolean testMode;

        public Builder(String appId, String instanceId, IronSourceAdFormat format, String token) {
            this.appId = appId;
            this.instanceId = instanceId;
            this.format = format;
            this.token = token;
        }

        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public IronSourceBidder build() {
            return new IronSourceBidder(this);
        }
    }
}
