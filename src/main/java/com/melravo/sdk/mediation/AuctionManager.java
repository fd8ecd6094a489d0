/*
 * Keeps at most one Auction per full-screen ad type and routes per-type calls to it. The
 * constructor creates auctions only for INTERSTITIAL and REWARDED_VIDEO, and only when bidMap
 * gives a non-empty bidder list for that type; entries for other types are ignored. Every per-type
 * method does nothing, or returns null, for a type with no auction.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.BiddingClient.Bidder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuctionManager {

    private final Map<AdType, Auction> auctions;

    public AuctionManager(Context context, Map<AdType, List<Bidder>> bidMap, String auctionUrl, long timeoutMs, boolean inTestMode) {
        auctions = new HashMap<>(2);
        for (AdType adType : new AdType[] { AdType.INTERSTITIAL, AdType.REWARDED_VIDEO}) {
            List<Bidder> bidders = bidMap.get(adType);
            if (bidders !=null && !bidders.isEmpty()) {
                Logger.logDebug("Creating auction for: " + adType);
                auctions.put(adType, new Auction(
                        new Auction.AuctionContext(context, adType, auctionUrl, bidders, timeoutMs, inTestMode)));
            }
        }
    }

    public void startAuction(AdType adType, BiddingClient.ResultListener resultListener) {
        Auction auction = auctions.get(adType);
        if (auction != null) {
            auction.start(resultListener);
        }
    }

    public void startAllAuctions(BiddingClient.ResultListener resultListener) {
        for (Auction auction : auctions.values()) {
            auction.start(resultListener);
        }
    }

    public String getToken(AdType adType) {
        Auction auction = auctions.get(adType);
        return auction != null ? auction.getWinnerId() : null;
    }

    /**
     * Calls dismissResult on the type's auction rather than starting it; auctions are started
     * through startAuction or startAllAuctions.
     */
    public void start(AdType adType) {
        Auction auction = auctions.get(adType);
        if (auction != null) {
            auction.dismissResult();
        }
    }

    public void stop(AdType adType) {
        Auction auction = auctions.get(adType);
        if (auction != null) {
            auction.notifyWinner();
        }
    }

    /**
     * Builds no auctions, so startAllAuctions does nothing and getToken always returns null.
     */
    public AuctionManager() {
        auctions = new HashMap<>(2);
    }
}
