package com.drabenix.error.server;

import com.drabenix.error.ServerException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when the database already exists.
 */
public class DatabaseAlreadyExistsException extends ServerException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The database [{0}] already exists.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 1500384069L;

	/** Constructor allows no arguments. */
	public DatabaseAlreadyExistsException() {
		super("server-general-00018", null, null);
	}

	/**
	 * Constructs a DatabaseAlreadyExistsException instance with the database name as arguments.
	 */
	public DatabaseAlreadyExistsException(String databaseName) {
		super("server-general-00018", null, null);
		m_arguments = new java.lang.Object[] {databaseName};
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
	public void setArguments(String databaseName) {
		List<Object> argList = new ArrayList<Object>();
		argList.add(databaseName);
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
