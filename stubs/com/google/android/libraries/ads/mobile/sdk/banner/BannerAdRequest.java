// A stand-in for the Google Mobile Ads (next-generation) SDK, which is not served.
package com.google.android.libraries.ads.mobile.sdk.banner;

public final class BannerAdRequest {
	private BannerAdRequest() { }

	public static final class Builder {
		public Builder(String adUnitId, AdSize adSize) { }

		public BannerAdRequest build() {
			return new BannerAdRequest();
		}
	}
}
