/*
 * Adapts the BiddingKit library to BiddingClient. setup initializes the library once per process,
 * turns each Bidder in the AuctionContext into a BiddingKit Facebook or IronSource bidder, and
 * builds one library auction from them. startAuction runs that auction remotely against the
 * context's URL, maps each returned waterfall entry back to a Bidder, and passes the resulting
 * Bids to the listener. The top entry is kept so notifyDisplayWinner can report it to the library
 * later. setup must run before startAuction, since both the auction and the request come from it.
 */
package com.melravo.sdk.mediation;

import com.facebook.biddingkit.auction.AuctionListener;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.facebook.biddingkit.gen.IronSourceAdFormat;
import com.facebook.biddingkit.ironsource.IronSourceBidder;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.providers.ironsource.IronSourceHelper;

import java.util.ArrayList;
import java.util.List;

public class BiddingKitClient implements BiddingClient {

    /**
     * Static, so BiddingKit.init runs for the first client only; its context and auction timeout
     * serve all later clients, whose own timeouts are not passed to the library.
     */
    private static boolean initialized;
    private Auction.AuctionContext request;
    private WaterfallEntry topEntry;
    private com.facebook.biddingkit.auction.Auction biddingAuction;

    @Override
    public void setup(Auction.AuctionContext request) {
        if (!initialized) {
            Logger.logDebug("Initializing BiddingKit");
            initialized = true;
            BiddingKit.setDebugBuild(Logger.isDebugEnabled());
            // The config is a JSON object holding the timeout in milliseconds: for
            // auctionTimeoutMs 3000 the text contains "timeout_ms": 3000.
            BiddingKit.init(request.context, "{\n" +
                    "  \"auction\": {\n" +
                    "    \"timeout_ms\": " + request.auctionTimeoutMs + "\n" +
                    "  }\n" +
                    "}\n");
        }
        this.request = request;
        // With no bidders, biddingAuction stays null and startAuction later does nothing.
        if (request.bidders != null && !request.bidders.isEmpty()) {
            com.facebook.biddingkit.auction.Auction.Builder auctionBuilder = new com.facebook.biddingkit.auction.Auction.Builder();
            for (Bidder bidder : request.bidders) {
                AdUnitInfo adUnitInfo = bidder.getAdUnitInfo();
                com.facebook.biddingkit.bidders.Bidder bk;
                switch (adUnitInfo.network) {
                    case FAN:
                        // Any ad type other than INTERSTITIAL maps to the rewarded video format,
                        // here and in the IronSource case.
                        bk = new FacebookBidder.Builder(
                                adUnitInfo.appId,
                                adUnitInfo.unitId,
                                adUnitInfo.adType == AdType.INTERSTITIAL ?
                                        FacebookAdBidFormat.INTERSTITIAL : FacebookAdBidFormat.REWARDED_VIDEO,
                                bidder.getBidToken())
                                .setTestMode(request.inTestMode)
                                .build();
                        break;
                    case IRONSOURCE:
                        bk = new IronSourceBidder.Builder(
                                adUnitInfo.appId,
                                IronSourceHelper.extractId(adUnitInfo.unitId),
                                adUnitInfo.adType == AdType.INTERSTITIAL ?
                                        IronSourceAdFormat.INTERSTITIAL : IronSourceAdFormat.REWARDED_VIDEO,
                                bidder.getBidToken())
                                .setTestMode(request.inTestMode)
                                .build();
                        break;
                    // An unsupported network ends setup before build: the bidders already added
                    // are discarded, biddingAuction stays null, and startAuction never calls its
                    // listener.
                    default:
                        Logger.reportUnexpectedState("Unknown bidder: " + adUnitInfo.network);
                        return;
                }
                auctionBuilder.addBidder(bk);
            }
            biddingAuction = auctionBuilder.build();
        }
    }

    @Override
    public void startAuction(ResultListener resultListener) {
        Logger.logEnter();
        if (biddingAuction != null) {
            SortedWaterfall waterfall = new SortedWaterfall();
            biddingAuction.startRemoteAuction(request.auctionUrl, waterfall, new AuctionListener() {

                // Maps a BiddingKit bidder name to a network and returns the first request bidder
                // on that network, so with two bidders on one network only the first is ever
                // matched. Returns null, after reporting, for an unknown name or a network with no
                // bidder.
                private Bidder findBidder(String name) {
                    AdNetworkType network;
                    if (name.equals(IronSourceBidder.NAME)) {
                        network = AdNetworkType.IRONSOURCE;
                    } else if (name.equals(FacebookBidder.NAME)) {
                        network = AdNetworkType.FAN;
                    } else {
                        Logger.reportUnexpectedState("bidderName: " + name + " unknown.");
                        return null;
                    }
                    Bidder result = null;
                    for (Bidder bidder : request.bidders) {
                        if (bidder.getAdUnitInfo().network == network) {
                            result = bidder;
                            break;
                        }
                    }
                    if (result == null) {
                        Logger.reportUnexpectedState("Could not find bidder for: " + network);
                    }
                    return result;
                }

                @Override
                public void onAuctionCompleted(Waterfall resultWaterfall) {
                    List<Bid> bids = new ArrayList<>();
                    // An empty waterfall skips this block and reports a Result with no bids, whose
                    // getWinningBid is null.
                    if (resultWaterfall.entries().iterator().hasNext()) {
                        // The first entry is the one notifyDisplayWinner later reports.
                        topEntry = resultWaterfall.entries().iterator().next();
                        for (WaterfallEntry entry : resultWaterfall.entries()) {
                            Bidder bidder = findBidder(entry.getEntryName());
                            // One unmatched entry drops the whole result: the listener is not
                            // called for this auction, though topEntry is already set.
                            if (bidder == null) {
                                ErrorReporter.getInstance().reportException(
                                        HandledExceptionKeys.UNEXPECTED_EXCEPTION,
                                        "null bidder for: " + entry.getEntryName() + " aborting auction result");
                                return;
                            }
                            // CPM cents become a price in currency units: 250 cents gives 2.5.
                            bids.add(new Bid(bidder,
                                    entry.getCPMCents() / 100.0,
                                    entry.getBid().getPayload()));
                        }
                    }

                    Result result = new Result(request.adType, bids);
                    resultListener.onResult(result);
                }

            });
        }
    }

    @Override
    public void notifyDisplayWinner() {
        // Nothing is reported until an auction has returned at least one entry.
        if (topEntry != null) {
            biddingAuction.notifyDisplayWinner(topEntry);
        }
    }
}
