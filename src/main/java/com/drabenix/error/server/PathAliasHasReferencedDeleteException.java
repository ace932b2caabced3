package com.drabenix.error.server;

import com.drabenix.error.ServerException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when a path alias that other objects refer to is to be deleted.
 */
public class PathAliasHasReferencedDeleteException extends ServerException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The path alias [{0}] cannot be deleted because [{1}] refer to it.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 1175472526L;

	/** Constructor allows no arguments. */
	public PathAliasHasReferencedDeleteException() {
		super("server-general-00069", null, null);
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
	public void setArguments(String pathAlias, String references) {
		List<Object> argList = new ArrayList<Object>();
		argList.add(pathAlias);
		argList.add(references);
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
