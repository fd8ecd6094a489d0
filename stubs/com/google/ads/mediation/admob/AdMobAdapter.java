// Stand-in for Google Mobile Ads' AdMob adapter class: the key network extras are filed under.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
