// Stand-in for MSAL's IMultipleAccountPublicClientApplication (com.microsoft.identity.client:msal is not built here).
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

/**
 * Declares three methods; the MSAL interface it imitates declares more, such as listing and
 * removing accounts.
 */
public interface IMultipleAccountPublicClientApplication {
	IAccount getAccount(String identifier) throws MsalException, InterruptedException;
	IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority) throws MsalException, InterruptedException;
	void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback);
}
