// Stand-in for MSAL's MsalUiRequiredException (com.microsoft.identity.client:msal is not built here).
package com.microsoft.identity.client.exception;

public class MsalUiRequiredException extends MsalException {
	public MsalUiRequiredException(String errorCode, String message) {
		super(errorCode, message);
	}
}
