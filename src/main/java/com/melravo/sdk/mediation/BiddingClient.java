/*
 * Defines the contract of a bidding backend and the value types passed through it. A client is
 * configured with an AuctionContext by setup, runs an auction with startAuction, which reports a
 * Result of Bids to a ResultListener, and is told through notifyDisplayWinner when the winning
 * entry is shown. BiddingKitClient needs setup before the other two calls. Each Bid ties a price
 * and payload to the Bidder, an ad unit plus bid token, that produced it.
 */
package com.melravo.sdk.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public interface BiddingClient {

    void setup(Auction.AuctionContext request);

    void startAuction(ResultListener listener);

    void notifyDisplayWinner();

    interface ResultListener {
        void onResult(@NonNull Result result);
    }

    class Bid {

        private Bidder bidder;
        private Double price;
        private String payload;

        Bid(Bidder bidder, Double price, String payload) {
            this.bidder = bidder;
            this.price = price;
            this.payload = payload;
        }

        /**
         * Unboxes the stored Double, so a Bid must be built with a non-null price.
         */
        double getPrice() {
            return price;
        }

        Bidder getBidder() {
            return bidder;
        }

        String getPayload() {
            return payload;
        }

        @Override
        public String toString() {
            // Logs only the first ten characters of the payload and always appends "...": a
            // payload of "abc" prints as payload='abc...'.
            return "Bid{" +
                    "bidder=" + bidder.getAdUnitInfo() +
                    ", bid=" + price +
                    ", payload='" + (payload == null ? "null" : payload.substring(0, Math.min(10, payload.length())) + "...") + '\'' +
                    '}';
        }
    }

    class Bidder {

        private AdUnitInfo adUnitInfo;
        private String bidToken;

        public Bidder(AdUnitInfo adUnitInfo, String bidToken) {
            this.adUnitInfo = adUnitInfo;
            this.bidToken = bidToken;
        }

        public AdUnitInfo getAdUnitInfo() {
            return adUnitInfo;
        }

        public String getBidToken() {
            return bidToken;
        }

        @Override
        public String toString() {
            return "Bidder{" +
                    "network=" + adUnitInfo.network +
                    ", bidToken='" + (bidToken == null ? "null" : bidToken.substring(0, Math.min(10, bidToken.length())) + "...") +
                    '}';
        }
    }

    class Result {
        private AdType adType;
        private List<Bid> bids = new ArrayList<>();

        public Result(AdType adType, List<Bid> bids) {
            this.adType = adType;
            this.bids = bids;
        }

        public AdType getAdType() {
            return adType;
        }

        List<Bid> getBids() {
            return bids;
        }

        /**
         * Looks only at the first bid, so the list must put the best bid first; that bid wins only
         * if its price is above zero. For prices [0.0, 2.5] the result is null even though the
         * second bid is positive.
         */
        @Nullable
        Bid getWinningBid() {
            if (bids.size() == 0) {
                return null;
            } else {
                Bid first = bids.get(0);
                if (first.getPrice() > 0) {
                    return first;
                } else {
                    return null;
                }
            }
        }

        @Override
        public String toString() {
            return "Result{" +
                    "adType=" + adType +
                    ", bids=" + bids +
                    '}';
        }

    }
}
