// A stand-in for the Google Mobile Ads (next-generation) SDK, which is not served: it loads no ad
// and reports every load as failed, so the app shows its own fallback.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public class AdView extends FrameLayout {
	public AdView(Context context) {
		super(context);
	}

	public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
		if (callback != null) callback.onAdFailedToLoad(new LoadAdError());
	}

	public void destroy() {
	}
}
