/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the members that
 * MainActivity calls. It loads and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
