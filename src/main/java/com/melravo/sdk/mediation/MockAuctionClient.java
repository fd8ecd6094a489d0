/*
 * Test bidding client that answers startAuction with a made-up result one second later, on its own
 * scheduler thread. setup must run first, because the scheduled task reads the stored auction
 * context. The shared static strategy is read when the task runs, not when startAuction is called.
 * It decides which bidder gets the top price, or whether an empty bid list is returned.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StringGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MockAuctionClient implements BiddingClient {
    /**
     * Single-thread scheduler, so results for several auctions on one client run one after another
     * on that thread.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private Auction.AuctionContext auctionRequest;
    /**
     * Shared by all instances; the first bidder wins unless it is changed.
     */
    private static Strategy strategy = Strategy.FIRST_BIDDER_WIN;

    enum Strategy {
        FIRST_BIDDER_WIN,
        LAST_BIDDER_WIN,
        RANDOM_WINNER,
        NO_BIDS_RETURNED,
    }

    public MockAuctionClient() {
    }

    @Override
    public void setup(Auction.AuctionContext auctionRequest) {
        Logger.logEnter();
        this.auctionRequest = auctionRequest;
    }

    @Override
    public void startAuction(final ResultListener listener) {
        Logger.logEnter();
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                Result result;
                switch (strategy) {
                    case FIRST_BIDDER_WIN:
                    case LAST_BIDDER_WIN:
                    case RANDOM_WINNER:
                        // Prices drop by 1.37 per bidder and never go below 0: about 9.99, 8.62,
                        // 7.25 and so on, reaching 0 from the ninth bidder on.
                        double price = 9.99;
                        List<Bidder> bidders = auctionRequest.bidders;
                        List<Bid> bids = new ArrayList<>(bidders.size());
                        if (strategy == Strategy.RANDOM_WINNER) {
                            // Shuffling and reversing act on the context's own bidder list in
                            // place, and whichever bidder ends up first gets the top price.
                            Collections.shuffle(bidders);
                        }
                        if (strategy == Strategy.LAST_BIDDER_WIN) {
                            Collections.reverse(bidders);
                        }
                        for (int i = 0; i < bidders.size(); i++) {
                            Bidder bidder = bidders.get(i);
                            String token = StringGenerator.generate(StringGenerator.AlphaBet.ALPHANUMERIC, 4);
                            bids.add(new Bid(bidder, price, token));
                            price = Math.max(0, price - 1.37);
                        }
                        Logger.logDebug("calling onAuctionComplete()");
                        result = new Result(auctionRequest.adType, bids);
                        listener.onResult(result);
                        break;
                    case NO_BIDS_RETURNED:
                        // An empty bid list is still delivered through onResult.
                        result = new Result(auctionRequest.adType, new ArrayList<Bid>());
                        listener.onResult(result);
                        break;
                }
            }
        }, 1, TimeUnit.SECONDS);
    }

    @Override
    public void notifyDisplayWinner() {
        Logger.logEnter();
    }

}
