// Stand-in for MSAL's MsalException (com.microsoft.identity.client:msal is not built here).
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
	private final String errorCode;

	public MsalException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
