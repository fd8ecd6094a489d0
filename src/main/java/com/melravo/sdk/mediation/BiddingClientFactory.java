/*
 * Returns a MockAuctionClient only when DebugFlags.enabled and mockEnabled are both true,
 * otherwise a BiddingKitClient, and calls setup before returning it.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.DebugFlags;

class BiddingClientFactory {

    private static boolean mockEnabled = false;

    static BiddingClient createClient(Auction.AuctionContext request) {
        BiddingClient result;
        if (DebugFlags.enabled && mockEnabled) {
            result = new MockAuctionClient();
        } else {
            result = new BiddingKitClient();
        }
        result.setup(request);
        return result;
    }

}
