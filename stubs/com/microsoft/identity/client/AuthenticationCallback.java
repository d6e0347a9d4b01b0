// Stand-in for MSAL's AuthenticationCallback (com.microsoft.identity.client:msal is not built here): the calls OneDriveAuth makes.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
	void onSuccess(IAuthenticationResult authenticationResult);
	void onError(MsalException exception);
	void onCancel();
}
