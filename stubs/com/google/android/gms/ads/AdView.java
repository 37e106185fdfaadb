// Stand-in for the ad service: there is no ad network here (see README).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/** A solid box with the word "Ad"; a load always succeeds, reported on the main thread. */
public class AdView extends TextView {
    private AdListener listener = new AdListener() {};
    private AdSize size; private String unitId;

    public AdView(Context context) {
        super(context);
        setText("Ad"); setGravity(Gravity.CENTER); setTextColor(Color.BLACK); setBackgroundColor(Color.rgb(0xE5, 0xE7, 0xEB));
    }

    public void setAdSize(AdSize value) { size = value; }
    public void setAdUnitId(String value) { unitId = value; }
    public void setAdListener(AdListener value) { listener = value; }
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // This stub fails only when the size or unit id is missing. The real AdView fetches an
            // ad over the network and can fail for other reasons.
            if (size == null || unitId == null || unitId.isEmpty()) listener.onAdFailedToLoad(new LoadAdError("no ad size or unit"));
            else listener.onAdLoaded();
        });
    }
    public void pause() {}
    public void resume() {}
    public void destroy() {}
}
