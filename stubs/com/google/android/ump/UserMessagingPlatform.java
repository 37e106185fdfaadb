// Stand-in for the ad service: there is no ad network here (see README).
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** No form is shown: each one is dismissed at once, with no error, on the main thread. */
public final class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }

    private static final ConsentInformation consent = new ConsentInformation();

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) { return consent; }

    /**
     * This stub ignores whether a form is required. The real call shows a consent form when
     * consent is needed.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) { dismiss(listener); }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) { dismiss(listener); }

    private static void dismiss(OnConsentFormDismissedListener listener) { new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null)); }
}
