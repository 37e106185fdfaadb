/*
 * Places a 320 x 50 banner into a caller-supplied slot and loads it at most once, after ad consent
 * has been gathered through the User Messaging Platform. The ads mode string resource controls the
 * flow: "off" does nothing, "test" skips consent, and any other value runs the consent flow first.
 * After each consent step, the callback is told whether a privacy-options entry point is required.
 * showPrivacyOptions hides the banner while that form is open and reloads it afterwards. The
 * caller must forward pause, resume and destroy from the activity lifecycle.
 */
package com.selnevel.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.function.Consumer;

/** Shows a non-personalized AdMob banner, gathering consent first unless ads are off or in test mode. */
final class BannerAds {
	/**
	 * requested is set once initialization starts and is never reset, so the SDK is initialized at
	 * most once per instance.
	 */
	private final Activity activity; private final AdView banner; private final ConsentInformation consent;
	private final Consumer<Boolean> privacyChanged; private final String mode; private boolean requested;

	BannerAds(Activity activity, FrameLayout slot, Consumer<Boolean> privacyChanged) {
		this.activity = activity; this.privacyChanged = privacyChanged;
		mode = activity.getString(R.string.mochi_ads_mode);
		consent = UserMessagingPlatform.getConsentInformation(activity);
		banner = new AdView(activity);
		banner.setAdSize(AdSize.BANNER);
		banner.setAdUnitId(activity.getString(R.string.mochi_admob_banner_id));
		banner.setContentDescription("Banner quảng cáo");
		// Layout size is converted to pixels to match AdSize.BANNER; at density 2.0 the slot child
		// is 640 x 100 px.
		slot.addView(banner, new FrameLayout.LayoutParams(dp(320), dp(50), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		slot.setContentDescription("Vùng quảng cáo 320 x 50");
		banner.setAdListener(new AdListener() {
			// The slot tag records the latest load outcome, so a later failure overwrites
			// "loaded".
			@Override public void onAdLoaded() { slot.setTag("loaded"); }
			@Override public void onAdFailedToLoad(LoadAdError ignored) { slot.setTag("unavailable"); }
		});
	}

	private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

	void start() {
		// "off" returns before the request configuration is set, so the ads SDK is never touched.
		if (mode.equals("off")) return;
		boolean children = activity.getString(R.string.mochi_ads_audience).equals("children");
		// Both the test and consent paths set the G rating and the child-directed and under-age
		// tags before any initialization, and the audience resource drives both tags.
		MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
				.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
				.setTagForChildDirectedTreatment(children ? RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE : RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
				.setTagForUnderAgeOfConsent(children ? RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE : RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
				.build());
		// Test mode never calls publishPrivacy, so the callback is not invoked.
		if (mode.equals("test")) {
			initializeAndLoad();
			return;
		}
		// On success, status is published once, then again after the form, since the answer can
		// change it; on failure, ads still load if consent stored earlier allows requests.
		consent.requestConsentInfoUpdate(
				activity,
				new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(children).build(),
				() -> {
					publishPrivacy();
					// The form error is ignored; only canRequestAds decides whether to load.
					UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
						publishPrivacy();
						if (consent.canRequestAds()) initializeAndLoad();
					});
				},
				formError -> {
					publishPrivacy();
					if (consent.canRequestAds()) initializeAndLoad();
				});
	}

	/**
	 * NOT_REQUIRED and UNKNOWN both report false.
	 */
	private void publishPrivacy() { privacyChanged.accept(consent.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED); }

	private void initializeAndLoad() {
		// The flag is set before the thread starts, so a second call during initialization returns
		// early.
		if (requested || activity.isFinishing() || activity.isDestroyed()) return;
		requested = true;
		// Initialization runs off the main thread, and its completion hops back to the UI thread
		// to touch the view.
		new Thread(() -> MobileAds.initialize(activity, status -> activity.runOnUiThread(() -> {
			// The activity may have finished while initialization was running.
			if (activity.isFinishing() || activity.isDestroyed()) return;
			Bundle nonPersonalized = new Bundle();
			// The "npa" extra set to "1" asks AdMob for a non-personalized ad.
			nonPersonalized.putString("npa", "1");
			banner.loadAd(new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, nonPersonalized)
					.build());
		}))).start();
	}

	void showPrivacyOptions() {
		// If requests are still not allowed when the form closes, the banner stays hidden and
		// paused.
		banner.pause(); banner.setVisibility(View.GONE);
		UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
			publishPrivacy();
			if (consent.canRequestAds()) {
				banner.setVisibility(View.VISIBLE); banner.resume();
				// If consent was denied at start, nothing was initialized yet, so the full path
				// runs; otherwise a fresh request reuses the same extras.
				if (!requested) initializeAndLoad();
				else {
					Bundle nonPersonalized = new Bundle();
					nonPersonalized.putString("npa", "1");
					banner.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, nonPersonalized).build());
				}
			}
		});
	}

	boolean privacyRequired() { return consent.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED; }
	void pause() { banner.pause(); }
	void resume() { banner.resume(); }
	void destroy() { banner.destroy(); }
}
