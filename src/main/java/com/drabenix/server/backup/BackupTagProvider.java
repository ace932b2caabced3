/*
 * Supplies backup tags as the clock's milliseconds plus a counter bumped on each call.
 */
package com.drabenix.server.backup;

import java.util.Random;

public class BackupTagProvider {
	private static long m_backupTagId;
	private static final Random RANDOMIZER = new Random(); 
	
	private static final BackupTagProvider M_INSTANCE = new BackupTagProvider();
	
	private BackupTagProvider(){
		m_backupTagId = 0;
	}
	
	public static final BackupTagProvider getInstance(){
		return(M_INSTANCE);
	}

	/**
	 * With the counter at 0 and the clock at 1000 this returns 1000; a second call in that
	 * millisecond returns 1001.
	 */
	public synchronized long getNextGeneratedBackupTag(){
		return(m_backupTagId++ + System.currentTimeMillis());
	}
}
