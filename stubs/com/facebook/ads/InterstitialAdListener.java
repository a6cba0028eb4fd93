// Stand-in for the Facebook Audience Network SDK (ad services are not rebuilt).
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    /** The interstitial was shown. */
    void d(Ad ad);

    /** The interstitial was closed. */
    void e(Ad ad);
}
