package com.drabenix.error.server;

import com.drabenix.error.ServerException;
import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the collection could not be cached in memory with the given memory limits.
 */
public class UnableToCacheCollectionInMemoryException extends ServerException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The collection [{0}] could not be cached in memory with the minimum memory [{1}] and the maximum memory [{2}].");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 1289405171L;

	/**
	 * Constructs an UnableToCacheCollectionInMemoryException instance with the collection name, minimum memory and maximum memory as arguments.
	 */
	public UnableToCacheCollectionInMemoryException(String collectionName, int minimumMemory, int maximumMemory) {
		super("server-general-00114", null, null);
		m_arguments = new java.lang.Object[] {collectionName, Integer.valueOf(minimumMemory), Integer.valueOf(maximumMemory)};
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
