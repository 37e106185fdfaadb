// Stand-in for the ad service: there is no ad network here (see README).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    /**
     * These are public fields here; the real AdSize uses getWidth and getHeight.
     */
    public final int width, height;

    private AdSize(int width, int height) { this.width = width; this.height = height; }
}
