package com.drabenix.server.backup;

/**
 * A BackupRestoreNotification used to obtain locks on restore tokens that we may be processing.
 */
public class RestoreTokenLock extends BackupRestoreNotification {

	public RestoreTokenLock(String token) {
		// Every lock uses action "R" and -1L, so locks differ only by token.
		super(token, "R", -1L);
	}

}
