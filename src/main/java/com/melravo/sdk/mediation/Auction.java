/*
 * Runs repeated auctions for one ad type, moving through the states NOT_STARTED, STARTED and
 * RECEIVED_RESULT. start creates a BiddingClient through BiddingClientFactory and runs it. Its
 * callback sends a bid event, stores the result, sets the state, and calls the listener. After a
 * result with bids, the caller must call either notifyWinner or dismissResult. Both of those reset
 * the state and at once start a new auction with the stored listener, so a fresh result keeps
 * being prepared. getWinnerId returns the winning payload only while a result is held.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import androidx.annotation.NonNull;

import com.melravo.sdk.common.Logger;

import java.util.Arrays;
import java.util.List;

public class Auction {
    private final AuctionContext context;
    private BiddingClient runner;

    private Auction.State state;
    private BiddingClient.ResultListener listener;

    /**
     * If the state check fails outside assert mode, the reset and restart still happen.
     */
    public void dismissResult() {
        Logger.assertTrue(state == State.RECEIVED_RESULT);
        Logger.logEnter(context.adType.name());
        reset();
    }

    public void notifyWinner() {
        Logger.assertTrue(state == State.RECEIVED_RESULT);
        Logger.logEnter("Notifying auction winner: " + context.adType.name());
        // The current runner is notified before reset replaces it with a new client.
        runner.notifyDisplayWinner();
        reset();
    }

    private void reset() {
        result = null;
        state = State.NOT_STARTED;
        // Restarting here keeps the next auction running right after each result is used.
        start(listener);
    }

    private BiddingClient.Result result;

    public Auction(AuctionContext context) {
        this.context = context;
        state = State.NOT_STARTED;
    }

    public void start(BiddingClient.ResultListener listener) {
        this.listener = listener;
        Logger.logEnter(context.toString());
        // The listener is replaced before this check, so a rejected call still changes who is told
        // about the next restart.
        if (state != State.NOT_STARTED) {
            Logger.reportUnexpectedState("runAction called but state is : " + state);
            return;
        }
        // With no bidders, the state stays NOT_STARTED and no listener is ever called.
        if (context.bidders.isEmpty()) {
            Logger.logDebug("Not running auction as there are no bidders. ");
            return;
        }
        state = State.STARTED;
        runner = BiddingClientFactory.createClient(context);
        runner.startAuction(new BiddingClient.ResultListener() {
            @Override
            public void onResult(@NonNull BiddingClient.Result result) {
                Logger.logEnter(result.toString());
                sendBidEvents(result);
                Auction.this.result = result;
                // An empty result returns to NOT_STARTED, so start may be called again, and
                // getWinnerId returns null.
                if (result.getBids().isEmpty()) {
                    state = State.NOT_STARTED;
                } else {
                    state = State.RECEIVED_RESULT;
                }
                // This notifies the listener passed to this particular start call, which may
                // differ from the field if start was called again.
                listener.onResult(result);
            }

            private void sendBidEvents(@NonNull BiddingClient.Result result) {
                // Builds an "AR" event whose "c" value is the AUCTION context and whose "at" value
                // is the ad type's short id.
                EventsSender.Event event = new EventsSender.Event("AR", "c", EventsSender.EventContext.AUCTION, "at", context.adType.getShortId());
                for (int i = 0; i < result.getBids().size(); i++) {
                    BiddingClient.Bid bid = result.getBids().get(i);
                    // Keys are numbered by bid index, so two bids produce AN0, AB0, AN1 and AB1.
                    event.put("AN" + i, bid.getBidder().getAdUnitInfo().network);
                    event.put("AB" + i, bid.getPrice());
                }
                EventsSenderHolder.getSender().sendEvent(event);
            }
        });

    }

    public String getWinnerId() {
        String winnerId = null;
        if (state == State.RECEIVED_RESULT) {
            BiddingClient.Bid winningBid = result.getWinningBid();
            if (winningBid != null)
                winnerId = winningBid.getPayload();
        }
        return winnerId;
    }

    private enum State {
        NOT_STARTED,
        STARTED,
        RECEIVED_RESULT,
    }


    static class AuctionContext {
        final Context context;
        final AdType adType;
        final List<BiddingClient.Bidder> bidders;
        final String auctionUrl;
        final long auctionTimeoutMs;
        final boolean inTestMode;

        public AuctionContext(Context context,
                              AdType adType,
                              String auctionUrl,
                              List<BiddingClient.Bidder> bidders,
                              long auctionTimeoutMs,
                              boolean inTestMode) {

            // The application context is stored instead, so an Activity that is passed in is not
            // held.
            this.context = context.getApplicationContext();
            this.adType = adType;
            this.auctionUrl = auctionUrl;
            this.bidders = bidders;
            this.auctionTimeoutMs = auctionTimeoutMs;
            this.inTestMode = inTestMode;
        }

        @Override
        public String toString() {
            return "AuctionContext{" +
                    "adType=" + adType +
                    ", bidders=" + Arrays.asList(bidders) +
                    ", auctionTimeoutMs=" + auctionTimeoutMs +
                    ", isInTestMode=" + inTestMode +
                    '}';
        }
    }
}
