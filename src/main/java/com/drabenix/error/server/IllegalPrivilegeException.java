package com.drabenix.error.server;

import com.drabenix.error.ServerException;
import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when permissions are granted that the groups of the user do not allow.
 */
public class IllegalPrivilegeException extends ServerException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The permissions [{0}] on [{1}] are illegal for the groups [{2}]; the user belongs to the groups [{3}].");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 2127724431L;

	/**
	 * Constructs an IllegalPrivilegeException instance with the permissions, object name, groups and user groups as arguments.
	 */
	public IllegalPrivilegeException(String permissions, String objectName, String groups, String userGroups) {
		super("server-general-00035", null, null);
		m_arguments = new java.lang.Object[] {permissions, objectName, groups, userGroups};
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
