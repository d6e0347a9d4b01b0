// Stand-in for MSAL's MsalClientException (com.microsoft.identity.client:msal is not built here).
package com.microsoft.identity.client.exception;

public class MsalClientException extends MsalException {
	public MsalClientException(String errorCode, String message) {
		super(errorCode, message);
	}
}
