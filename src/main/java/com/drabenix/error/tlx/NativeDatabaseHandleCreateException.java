package com.drabenix.error.tlx;

import com.drabenix.error.ServerException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when the native handle of the database could not be created.
 */
public class NativeDatabaseHandleCreateException extends ServerException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The native handle of the database [{0}] could not be created (error [{1}]).");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 1850028590L;

	/** Constructor allows no arguments. */
	public NativeDatabaseHandleCreateException() {
		super("tlx-general-00021", null, null);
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
	public void setArguments(String databaseUri, long errorCode) {
		List<Object> argList = new ArrayList<Object>();
		argList.add(databaseUri);
		argList.add(Long.valueOf(errorCode));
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
