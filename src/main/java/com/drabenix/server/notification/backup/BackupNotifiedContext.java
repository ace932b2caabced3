/*
 * Holds one backup notification's exception code, error code and positional info strings, and
 * derives a one-byte backup state from the task state at construction. Accessors pick fields by
 * index from the info array, checked only by asserts, so with assertions disabled a short array
 * throws ArrayIndexOutOfBoundsException and a null array throws NullPointerException.
 */
package com.drabenix.server.notification.backup;

public class BackupNotifiedContext 
{
	final int m_exceptionCode;
	final int m_errorCode;
	final String m_info[];	// info[0] is backup-id; info[1] is tape-set-name;
							// info[3] is notification-operation;
							// info[5] is tag.
	byte m_backupState;
	
	BackupNotifiedContext(int taskState, int exceptionCode, int errorCode, String info[])
	{
		initState(taskState);
		m_exceptionCode = exceptionCode;
		m_errorCode = errorCode;
		m_info = info;
	}
	
	byte getBackupState() { return m_backupState; }
	public int getExceptionCode() { return m_exceptionCode; }
	public int getErrorCode() { return m_errorCode; }
	public String[] getInfo() { return m_info; }
	String getBackupId() throws Exception
	{ assert (m_info != null && m_info.length > 0); return m_info[0]; }
	public String getTapeSetName() throws Exception
	{ assert (m_info != null && m_info.length > 1); return m_info[1]; }
	String getVirtualDeviceId() throws Exception 
	{ assert (m_info != null && m_info.length > 2); return m_info[2]; }
	public String getNotifyOperation() throws Exception
	{ assert (m_info != null && m_info.length > 3); return m_info[3]; }
	public String getBackupType() throws Exception
	{ assert (m_info != null && m_info.length > 4); return m_info[4]; }
	/**
	 * Reads the same slot as getTapeSetName, so backup name and tape-set name are one value.
	 */
	String getBackupName() { assert (m_info != null && m_info.length > 1); return m_info[1]; }
	/**
	 * A non-numeric tag throws NumberFormatException from Long.parseLong.
	 */
	long getBackupTag() throws Exception
	{ assert (m_info != null && m_info.length > 5); return Long.parseLong(m_info[5]); }
	
	private void initState(int taskState)
	{
		// Start maps to 'P', stop to 'R'; any other state is stored as byte -1.
		if(taskState == BackupStatusNotification.BACKUP_TASK_START)
		{ m_backupState = (byte)'P'; }
		else if(taskState == BackupStatusNotification.BACKUP_TASK_STOP)
		{ m_backupState = (byte) 'R'; }
		else { m_backupState = (byte) -1; }
	}	
}
