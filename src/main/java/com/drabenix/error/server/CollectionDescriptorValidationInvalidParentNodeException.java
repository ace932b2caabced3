package com.drabenix.error.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when the node has an invalid parent node.
 */
public class CollectionDescriptorValidationInvalidParentNodeException extends CollectionDescriptorValidationException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The node [{0}] has an invalid parent node.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 645063727L;

	/** Constructor allows no arguments. */
	public CollectionDescriptorValidationInvalidParentNodeException() {
		super("server-collection-00017", null, null);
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
	public void setArguments(String nodeNumber) {
		List<Object> argList = new ArrayList<Object>();
		argList.add(nodeNumber);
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
