/*
 * Lists SafetyNet failure kinds, each pairing a fixed numeric code from 1001 to 1005 with a
 * readable message, both exposed through getters.
 */
package com.soldevia.rdm.security.impl;

public enum SafetyNetError {

	SAFETY_NET_UNKNOWN_ERROR(1001, "Unknown Error"),
	SAFETY_NET_UNSUPPORTED(1002, "SafetyNet is not supported"),
	SAFETY_NET_API_KEY_NOT_FOUND(1003, "SafetyNet API Key not found"),
	SAFETY_NET_NONCE_NOT_FOUND(1004,"SafetyNet nonce not found"),
	SAFETY_NET_CLIENT_FAILURE(1005,"SafetyNet client failure");


	private final int code;
	private final String rdmMessageDesc;

	SafetyNetError (int code, String rdmMessageDesc) {
		this.code = code;
		this.rdmMessageDesc = rdmMessageDesc;
	}

	public String getMessage(){
		return rdmMessageDesc;
	}
	public int getCode(){
		return code;
	}

}
