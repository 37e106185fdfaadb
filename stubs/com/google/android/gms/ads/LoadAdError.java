// Stand-in for the ad service: there is no ad network here (see README).
package com.google.android.gms.ads;

public final class LoadAdError {
    /**
     * The real LoadAdError also carries a code and a domain, and all are read through getters.
     */
    public final String message;

    public LoadAdError(String message) { this.message = message; }
}
