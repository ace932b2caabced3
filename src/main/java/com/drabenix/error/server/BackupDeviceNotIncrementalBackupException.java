package com.drabenix.error.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the backup device does not hold an incremental backup.
 */
public class BackupDeviceNotIncrementalBackupException extends BackupException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The backup device does not hold an incremental backup (error [{0}]).");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 335997996L;

	/**
	 * Constructs a BackupDeviceNotIncrementalBackupException instance with the error code as arguments.
	 */
	public BackupDeviceNotIncrementalBackupException(int errorCode) {
		super("server-backup-00010", null, null);
		m_arguments = new java.lang.Object[] {Integer.valueOf(errorCode)};
	}

	/**
	 * Retrieves the un-formated message from the locale map for the lang
	 * specified.
	 * 
	 * @return Unformated locale specific message for error.
	 */
	@Override
	public String getUnformatedMessage(String language) {
		return m_localeMap.get(language);
	}

	/**
	 * This exceptions message can be translated to another language.
	 * 
	 * @return boolean flag only
	 */
	public boolean isInternationalizable() {
		return true;
	}

	/**
	 * This exception is shown to users unless user facing has been disabled.
	 * 
	 * @return boolean flag only
	 */
	@Override
	public boolean isUserFacing() {
		return !super.userFacingHasBeenDisabled();
	}

	/**
	 * Get the arguments used in formatting this error message.
	 */
	@Override
	public java.lang.Object[] getArguments() {
		return m_arguments;
	}
}
