/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the members that
 * MainActivity calls. It loads and shows no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
