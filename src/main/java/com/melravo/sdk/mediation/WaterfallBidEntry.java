/*
 * Immutable waterfall entry that pairs an optional bid with its CPM in cents and an entry name,
 * ordered so that higher CPMs come first.
 */
package com.melravo.sdk.mediation;

import androidx.annotation.Nullable;

import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

class WaterfallBidEntry implements WaterfallEntry, Comparable<WaterfallBidEntry> {
    @Nullable
    private final Bid bid;
    private final double cpmCents;
    private final String entryName;

    public WaterfallBidEntry(@Nullable Bid bid, double cpmCents, String entryName) {
        this.bid = bid;
        this.cpmCents = cpmCents;
        this.entryName = entryName;
    }

    @Override
    public int compareTo(WaterfallBidEntry other) {
        // For CPMs 50 and 80, the 80 entry sorts first. Equal CPMs give -1.
        return other.getCPMCents() > getCPMCents() ? 1 : -1;
    }

    @Nullable
    @Override
    public Bid getBid() {
        return bid;
    }

    @Override
    public double getCPMCents() {
        return cpmCents;
    }

    @Override
    public String getEntryName() {
        return entryName;
    }
}
