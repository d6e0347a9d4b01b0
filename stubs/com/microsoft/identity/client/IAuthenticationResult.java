// Stand-in for MSAL's IAuthenticationResult (com.microsoft.identity.client:msal is not built here): the members OneDriveAuth calls.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
	String getAccessToken();
	IAccount getAccount();
}
