package com.drabenix.error.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the incremental backup does not belong to the full backup set.
 */
public class BackupIncrementalNotInFullBackupsetException extends BackupException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The incremental backup does not belong to the full backup set (error [{0}]).");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 1745437322L;

	/**
	 * Constructs a BackupIncrementalNotInFullBackupsetException instance with the error code as arguments.
	 */
	public BackupIncrementalNotInFullBackupsetException(int errorCode) {
		super("server-backup-00017", null, null);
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
