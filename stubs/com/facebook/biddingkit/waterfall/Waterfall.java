// Stand-in for Facebook Bidding Kit's waterfall, which the app implements.
package com.facebook.biddingkit.waterfall;

import com.facebook.biddingkit.gen.Bid;

public interface Waterfall {
    Waterfall createWaterfallCopy();

    Iterable<WaterfallEntry> entries();

    void insert(WaterfallEntry entry);

    void insert(Bid bid);
}
