package com.drabenix.error.server;

import com.drabenix.error.ServerException;
import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the permission is invalid.
 */
public class InvalidPermissionException extends ServerException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The permission is invalid.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 348665689L;

	/** Constructor allows no arguments. */
	public InvalidPermissionException() {
		super("server-general-00046", null, null);
	}

	/**
	 * Constructs an InvalidPermissionException instance with the specified wrapItem.
	 * @param throwable The underlying Throwable that caused this
	 * exception to be thrown.
	 */
	public InvalidPermissionException(java.lang.Throwable throwable) {
		super("server-general-00046", null, throwable);
	}

	/** For the invalid privilege, which callers of TLSPermissionConstant.verifyExists catch as this. */
	protected InvalidPermissionException(String code, String externalCode, Throwable cause) {
		super(code, externalCode, cause);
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
