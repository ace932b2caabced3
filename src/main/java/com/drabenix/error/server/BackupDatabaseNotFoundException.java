package com.drabenix.error.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the database was not found in the backup.
 */
public class BackupDatabaseNotFoundException extends BackupException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The database [{0}] was not found in the backup.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 453962863L;

	/**
	 * Constructs a BackupDatabaseNotFoundException instance with the database uri as arguments.
	 */
	public BackupDatabaseNotFoundException(String databaseUri) {
		super("server-backup-00008", null, null);
		m_arguments = new java.lang.Object[] {databaseUri};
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
