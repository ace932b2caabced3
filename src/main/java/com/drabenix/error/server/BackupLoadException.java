package com.drabenix.error.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when the backup could not be loaded.
 */
public class BackupLoadException extends BackupException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The backup [{0}] could not be loaded.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 950626178L;

	/**
	 * Constructs a BackupLoadException instance with the specified wrapItem.
	 * @param throwable The underlying Throwable that caused this
	 * exception to be thrown.
	 */
	public BackupLoadException(java.lang.Throwable throwable) {
		super("server-backup-00023", null, throwable);
	}

	/**
	 * Constructs a BackupLoadException instance with the backup name as arguments.
	 */
	public BackupLoadException(String backupName) {
		super("server-backup-00023", null, null);
		m_arguments = new java.lang.Object[] {backupName};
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
	 * Set the arguments used in formatting this error message.
	 */
	public void setArguments(String backupName) {
		List<Object> argList = new ArrayList<Object>();
		argList.add(backupName);
		m_arguments = argList.toArray();
	}

	/**
	 * Get the arguments used in formatting this error message.
	 */
	@Override
	public java.lang.Object[] getArguments() {
		return m_arguments;
	}
}
