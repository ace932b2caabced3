package com.drabenix.error.pool;

import com.drabenix.error.PoolException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when an item of another type is returned to a pool.
 */
public class WrongTypeException extends PoolException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The item [{0}] of type [{1}] does not belong to this pool.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 489872856L;

	/**
	 * Constructs a WrongTypeException instance with the specified wrapItem.
	 * @param throwable The underlying Throwable that caused this
	 * exception to be thrown.
	 */
	public WrongTypeException(java.lang.Throwable throwable) {
		super("pool-general-00003", null, throwable);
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
	public void setArguments(String item, String type) {
		List<Object> argList = new ArrayList<Object>();
		argList.add(item);
		argList.add(type);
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
