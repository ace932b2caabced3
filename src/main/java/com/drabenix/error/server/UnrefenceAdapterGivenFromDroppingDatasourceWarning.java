package com.drabenix.error.server;

import com.drabenix.error.TLWarning;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Issued when the adapter is no longer referenced after the data source was dropped.
 */
public class UnrefenceAdapterGivenFromDroppingDatasourceWarning extends TLWarning {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The adapter [{0}] is no longer referenced after the data source [{1}] was dropped.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 115575194L;

	/** Constructor allows no arguments. */
	public UnrefenceAdapterGivenFromDroppingDatasourceWarning() {
		super("server-warning-00007", null);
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
	public void setArguments(String adapter, String dataSourceName) {
		List<Object> argList = new ArrayList<Object>();
		argList.add(adapter);
		argList.add(dataSourceName);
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
