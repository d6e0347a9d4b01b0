// A stand-in for the Google Mobile Ads (next-generation) SDK, which is not served.
package com.google.android.libraries.ads.mobile.sdk.banner;

public interface BannerAd {
}
