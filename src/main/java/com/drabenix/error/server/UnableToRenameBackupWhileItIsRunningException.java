package com.drabenix.error.server;

import com.drabenix.error.ServerException;
import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when a running backup is to be renamed.
 */
public class UnableToRenameBackupWhileItIsRunningException extends ServerException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The backup [{0}] cannot be renamed to [{1}] while it is running.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 408681821L;

	/**
	 * Constructs an UnableToRenameBackupWhileItIsRunningException instance with the backup name and new name as arguments.
	 */
	public UnableToRenameBackupWhileItIsRunningException(String backupName, String newName) {
		super("server-general-00116", null, null);
		m_arguments = new java.lang.Object[] {backupName, newName};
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
