package com.drabenix.error.tlx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when a native index could not be created on a field.
 */
public class IndexCreationException extends IndexException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The index of type [{1}] could not be created on the field [{2}] of the node [{3}] (indexed: [{0}]).");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 1921765908L;

	/** Constructor allows no arguments. */
	public IndexCreationException() {
		super("tlx-index-00003", null, null);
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
	public void setArguments(String indexed, String indexType, String fieldNumber, String nodePath) {
		List<Object> argList = new ArrayList<Object>();
		argList.add(indexed);
		argList.add(indexType);
		argList.add(fieldNumber);
		argList.add(nodePath);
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
