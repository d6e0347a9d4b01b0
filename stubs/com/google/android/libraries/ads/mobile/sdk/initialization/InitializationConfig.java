// A stand-in for the Google Mobile Ads (next-generation) SDK, which is not served.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public final class InitializationConfig {
	private InitializationConfig() { }

	public static final class Builder {
		public Builder(String applicationId) { }

		public InitializationConfig build() {
			return new InitializationConfig();
		}
	}
}
