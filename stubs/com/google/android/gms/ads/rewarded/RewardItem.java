// Stand-in for Google Mobile Ads' reward item, handed to onUserEarnedReward.
package com.google.android.gms.ads.rewarded;

/**
 * Has no getType or getAmount here, unlike Google Mobile Ads.
 */
public interface RewardItem {
}
