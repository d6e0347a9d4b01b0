// A stand-in for the Google Mobile Ads (next-generation) SDK, which is not served.
package com.google.android.libraries.ads.mobile.sdk.banner;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);

	public AdSize(int width, int height) { }

	public static AdSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) {
		return new AdSize(width, maxHeight);
	}
}
