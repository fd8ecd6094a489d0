// Stand-in for Facebook Bidding Kit's bid.
package com.facebook.biddingkit.gen;

public interface Bid {
    double getPrice();

    String getBidderName();

    String getPayload();
}
