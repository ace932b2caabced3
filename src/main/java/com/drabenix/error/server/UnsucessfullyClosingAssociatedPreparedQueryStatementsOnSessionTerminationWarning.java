package com.drabenix.error.server;

import com.drabenix.error.TLWarning;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Issued when the prepared statements of a session could not all be closed when the session ended.
 */
public class UnsucessfullyClosingAssociatedPreparedQueryStatementsOnSessionTerminationWarning extends TLWarning {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The prepared statements of the session [{0}] of the user [{1}] could not all be closed when the session ended.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 27434364L;

	/**
	 * Constructs an UnsucessfullyClosingAssociatedPreparedQueryStatementsOnSessionTerminationWarning instance with the specified wrapItem.
	 * @param throwable The underlying error that caused this
	 * warning to be issued.
	 */
	public UnsucessfullyClosingAssociatedPreparedQueryStatementsOnSessionTerminationWarning(com.drabenix.error.TLException throwable) {
		super("server-warning-00008", null, throwable);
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
	 * This warning is shown to users unless user facing has been disabled.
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
	public void setArguments(String sessionId, String userName) {
		List<Object> argList = new ArrayList<Object>();
		argList.add(sessionId);
		argList.add(userName);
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
