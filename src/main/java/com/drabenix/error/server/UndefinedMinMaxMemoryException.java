package com.drabenix.error.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when the minimum and/or maximum memory value is missing.
 */
public class UndefinedMinMaxMemoryException extends InMemoryException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		 // Only "en_us" is mapped, so any other language tag returns null from
		 // getUnformatedMessage.
		 m_localeMap.put("en_us", "Missing required minimum and/or maximum memory value.");
	}

private java.lang.Object[] m_arguments;
private static final long serialVersionUID = 849143173L;


/** Constructor allows no arguments. */
	public UndefinedMinMaxMemoryException() {
		// Both constructors use the same error code, so the code identifies this error whatever
		// the cause.
		super("server-in-memory-00003", null, null);
	}

/**
 * Constructs an UndefinedMinMaxMemoryException instance with the specified wrapItem.
 * @param throwable The underlying Throwable that caused this
 * exception to be thrown.
 */	
	public UndefinedMinMaxMemoryException(java.lang.Throwable throwable) {
		super("server-in-memory-00003", null, throwable);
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
	public boolean isUserFacing() 
		{	if (super.userFacingHasBeenDisabled())
				{return false;	}
			else {return true;	}
			
	}


/** 
 * Set the arguments used in formatting this error message.
 */
	public void setArguments() {

		List <Object> argList  = new ArrayList <Object> ();
		
		// The message has no placeholders, so this always stores an empty array.
		m_arguments = argList.toArray();
	}


/**
 * Get the arguments used in formatting this error message.
 */
	public java.lang.Object[] getArguments() {
		// Returns null until setArguments has been called.
		return m_arguments;
	}


}
