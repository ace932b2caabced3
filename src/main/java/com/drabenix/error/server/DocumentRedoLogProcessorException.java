package com.drabenix.error.server;

import com.drabenix.error.ServerException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when the redo log operation could not be applied to the document.
 */
public class DocumentRedoLogProcessorException extends ServerException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The redo log operation [{1}] could not be applied to the document [{0}].");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 276522824L;

	/**
	 * Constructs a DocumentRedoLogProcessorException instance with the specified wrapItem.
	 * @param throwable The underlying Throwable that caused this
	 * exception to be thrown.
	 */
	public DocumentRedoLogProcessorException(java.lang.Throwable throwable) {
		super("server-general-00026", null, throwable);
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
	public void setArguments(String documentId, byte operationType) {
		List<Object> argList = new ArrayList<Object>();
		argList.add(documentId);
		argList.add(Byte.valueOf(operationType));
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
