/*
 * Keeps waterfall entries ordered in a TreeSet by WaterfallEntry's natural ordering, so entries
 * that compare as equal collapse into one. entries() returns that live set.
 */
package com.melravo.sdk.mediation;

import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

class SortedWaterfall implements Waterfall {
    SortedSet<WaterfallEntry> sortedEntries = new TreeSet<>();

    @Override
    public Waterfall createWaterfallCopy() {
        // Copies the entry references into a new instance, so both waterfalls share the same entry
        // objects.
        SortedWaterfall waterfall = new SortedWaterfall();
        Iterator<WaterfallEntry> iterator = sortedEntries.iterator();
        while (iterator.hasNext()) {
            waterfall.insert(iterator.next());
        }
        return waterfall;
    }

    @Override
    public Iterable<WaterfallEntry> entries() {
        return sortedEntries;
    }

    @Override
    public void insert(WaterfallEntry entry) {
        sortedEntries.add(entry);
    }

    @Override
    public void insert(Bid bid) {
        // Each bid is wrapped with its price and bidder name before insertion.
        sortedEntries.add(new WaterfallBidEntry(bid, bid.getPrice(), bid.getBidderName()));
    }
}
