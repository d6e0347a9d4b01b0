// Stand-in for MSAL's PublicClientApplication (com.microsoft.identity.client:msal is not built here): a plain sign-in
// that signs in one local account without a browser. The account's name, id and access token come from the system
// properties maru.ms.user, maru.ms.uid and maru.ms.token (defaults below); the token is what the local Graph
// replacement accepts. Signed-in accounts are kept in the shared preferences file MSAL uses for its account cache,
// one entry "<id>-account" = "<name>\n<token>", so removing, backing up and restoring that cache works on them.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.identity.client.exception.MsalException;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
	static final String CACHE = "com.microsoft.identity.client.account_credential_cache";
	static final String AUTHORITY = "https://login.microsoftonline.com/common";
	final Context context;

	PublicClientApplication(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static IMultipleAccountPublicClientApplication createMultipleAccountPublicClientApplication(Context context, int configFileResourceId) throws MsalException, InterruptedException {
		return new PublicClientApplication(context);
	}

	SharedPreferences cache() {
		return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
	}

	@Override
	public IAccount getAccount(String identifier) {
		String v = cache().getString(identifier + "-account", null);
		if (v == null) return null;
		String[] f = v.split("\n", 2);
		return new Account(identifier, f[0], f.length > 1 ? f[1] : "");
	}

	@Override
	public IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority) {
		return new Result((Account) account);
	}

	@Override
	public void acquireToken(final Activity activity, String[] scopes, final AuthenticationCallback callback) {
		final Account a = new Account(System.getProperty("maru.ms.uid", "00000000-0000-0000-0000-000000000001"),
			System.getProperty("maru.ms.user", "user@localhost"), System.getProperty("maru.ms.token", "local-token"));
		cache().edit().putString(a.id + "-account", a.username + "\n" + a.token).commit();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(new Result(a));
			}
		});
	}

	static class Account implements IAccount {
		final String id, username, token;

		Account(String id, String username, String token) {
			this.id = id; this.username = username; this.token = token;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getUsername() {
			return username;
		}

		@Override
		public String getAuthority() {
			return AUTHORITY;
		}
	}

	static class Result implements IAuthenticationResult {
		final Account account;

		Result(Account account) {
			this.account = account;
		}

		@Override
		public String getAccessToken() {
			return account.token;
		}

		@Override
		public IAccount getAccount() {
			return account;
		}
	}
}
