package com.drabenix.error.server;

import com.drabenix.error.ServerException;
import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when an operation that needs a native collection is applied to another kind.
 */
public class NativeCollectionRequiredException extends ServerException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The operation [{0}] requires a native collection, but [{1}] is not one.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 604402250L;

	/** Constructor allows no arguments. */
	public NativeCollectionRequiredException() {
		super("server-general-00061", null, null);
	}

	/**
	 * Constructs a NativeCollectionRequiredException instance with the operation and collection uri as arguments.
	 */
	public NativeCollectionRequiredException(String operation, String collectionUri) {
		super("server-general-00061", null, null);
		m_arguments = new java.lang.Object[] {operation, collectionUri};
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
