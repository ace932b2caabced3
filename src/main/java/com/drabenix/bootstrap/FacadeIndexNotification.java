package com.drabenix.bootstrap;

import com.drabenix.server.notification.index.IndexStatusNotification;

/**
 * The entry the native store calls with the state of a task it runs (a backup task names it as
 * its notification callback, TasksConstants.NOTIFICATION_CALLBACK): hands the state on to the
 * server's notification dispatch.
 */
public final class FacadeIndexNotification {
	private FacadeIndexNotification() {
	}

	/** @return Notifiable.OK_STATUS, or Notifiable.RETRY_STATUS for the store to call again */
	public static int updateStatus(int taskState, int exceptionCode, int errorCode, String[] info) {
		return IndexStatusNotification.updateStatus(taskState, exceptionCode, errorCode, info);
	}
}
