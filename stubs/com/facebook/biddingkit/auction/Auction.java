// Stand-in for Facebook Bidding Kit's auction: every bidder with a price in cpmCents (the remote
// auction's answer, set by a test; none by default) bids that price; the bids go into a copy of
// the given waterfall, which the listener gets on the main looper.
package com.facebook.biddingkit.auction;

import android.os.Handler;
import android.os.Looper;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Auction {
    /** CPM in cents each bidder (by name) bids; a bidder without an entry places no bid. */
    public static final Map<String, Double> cpmCents = new ConcurrentHashMap<>();

    private final List<Bidder> bidders;

    Auction(List<Bidder> bidders) {
        this.bidders = bidders;
    }

    public void startRemoteAuction(String adUnitId, Waterfall waterfall, final AuctionListener listener) {
        final Waterfall result = waterfall.createWaterfallCopy();
        for (Bidder bidder : bidders) {
            Double price = cpmCents.get(bidder.getBidderName());
            if (price != null) {
                result.insert(new AuctionBid(bidder.getBidderName(), price, adUnitId + ":" + UUID.randomUUID()));
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuctionCompleted(result);
            }
        });
    }

    /**
     * Only logs here; the real auction also reports the winning entry back to the bidders.
     */
    public void notifyDisplayWinner(WaterfallEntry winner) {
        android.util.Log.d("BiddingKit", "display winner: " + winner.getEntryName() + " at " + winner.getCPMCents());
    }

    public static class Builder {
        private final List<Bidder> bidders = new ArrayList<>();

        public Builder addBidder(Bidder bidder) {
            bidders.add(bidder);
            return this;
        }

        public Auction build() {
            return new Auction(bidders);
        }
    }

    private static class AuctionBid implements Bid {
        private final String bidderName, payload;
        private final double price;

        AuctionBid(String bidderName, double price, String payload) {
            this.bidderName = bidderName;
            this.price = price;
            this.payload = payload;
        }

        @Override
        public double getPrice() {
            return price;
        }

        @Override
        public String getBidderName() {
            return bidderName;
        }

        @Override
        public String getPayload() {
            return payload;
        }
    }
}
