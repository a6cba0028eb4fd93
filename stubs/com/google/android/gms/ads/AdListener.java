// Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt).
package com.google.android.gms.ads;

public abstract class AdListener {
    /** The ad has loaded. */
    public void b() {
    }

    /** The ad was closed. */
    public void c() {
    }
}
