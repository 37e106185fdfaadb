// Stand-in for the ad service: there is no ad network here (see README).
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static RequestConfiguration configuration;

    private MobileAds() {}

    /**
     * This stub hands the listener the stored configuration, whereas the real listener receives an
     * InitializationStatus.
     */
    public interface OnInitializationCompleteListener { void onInitializationComplete(RequestConfiguration status); }

    public static void setRequestConfiguration(RequestConfiguration value) { configuration = value; }

    /** Nothing to start here: the listener is told once, on the calling thread. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) { listener.onInitializationComplete(configuration); }
}
