/* Stand-in for Google Mobile Ads, which is not served here: only the members this project calls, no network. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
