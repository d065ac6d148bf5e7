/*
 * Holds a single clock-out-of-sync error that pairs a key with a flag saying time sync is required
 * and the message shown to the user.
 */
package com.soldevia.rdm.security.impl;

public enum TimeSyncError {

	_RDM_SyncDateTime("_RDM_SyncDateTime",true,"Your system date time is out of sync. Please synchronize your time.");

	private final boolean syncRequired;
	private final String rdmMessageDesc;

	private final String errorKey;


	TimeSyncError(String errorKey, boolean syncRequired, String rdmMessageDesc) {
		this.errorKey = errorKey;
		this.syncRequired = syncRequired;
		this.rdmMessageDesc = rdmMessageDesc;
	}

	public String getMessage(){
		return rdmMessageDesc;
	}

	public boolean getSyncRequired(){
		return syncRequired;
	}
}
