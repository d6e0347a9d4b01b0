// Stand-in for the Dropbox Android sign-in (com.dropbox.core.android.Auth, inside the dropbox-core-sdk jar; it needs a
// browser or the Dropbox app). It shadows that class: stubs/ come before the jars on the class path at compile and run
// time. startOAuth2PKCE signs in at once without a screen; getDbxCredential then hands the credential: access token
// from the system property maru.dropbox.token (default "local-token", what the local Dropbox replacement accepts),
// valid four hours, refresh token "local-token" (the replacement's /oauth2/token accepts it), the given app key. The
// account's name and e-mail come from the server (users/get_current_account).
package com.dropbox.core.android;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;

import java.util.Collection;

public final class Auth {
	private static DbxCredential credential;

	private Auth() {
	}

	public static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig requestConfig, Collection<String> scope) {
		credential = new DbxCredential(System.getProperty("maru.dropbox.token", "local-token"),
			System.currentTimeMillis() + 4 * 3600 * 1000L, "local-token", appKey);
	}

	public static DbxCredential getDbxCredential() {
		return credential;
	}
}
