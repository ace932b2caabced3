package com.drabenix.error.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when a backup of the same name already exists.
 */
public class BackupNameAlreadyExistsException extends BackupException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "A backup named [{0}] already exists.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 1129840983L;

	/** Constructor allows no arguments. */
	public BackupNameAlreadyExistsException() {
		super("server-backup-00025", null, null);
	}

	/**
	 * Constructs a BackupNameAlreadyExistsException instance with the backup name as arguments.
	 */
	public BackupNameAlreadyExistsException(String backupName) {
		super("server-backup-00025", null, null);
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
