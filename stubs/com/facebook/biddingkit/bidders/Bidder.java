// Stand-in for Facebook Bidding Kit's bidder: one network's participant in an auction.
package com.facebook.biddingkit.bidders;

public interface Bidder {
    /** The name its bids carry. */
    String getBidderName();
}
