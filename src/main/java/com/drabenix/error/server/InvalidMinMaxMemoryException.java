package com.drabenix.error.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when the minimum memory value exceeds the maximum memory value.
 */
public class InvalidMinMaxMemoryException extends InMemoryException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		 // {0} is the minimum and {1} the maximum, matching the order of the argument array. For
		 // example, arguments 512 and 256 put 512 in the first bracket and 256 in the second.
		 m_localeMap.put("en_us", "The minimum memory value [{0}] cannot exceed the max memory value [{1}].");
	}

private java.lang.Object[] m_arguments;
private static final long serialVersionUID = 849143172L;


/** Constructor allows no arguments. */
	public InvalidMinMaxMemoryException() {
		// This constructor and the throwable one leave m_arguments null until setArguments is
		// called.
		super("server-in-memory-00002", null, null);
	}

/**
 * Constructs an InvalidMinMaxMemoryException instance with the specified wrapItem.
 * @param throwable The underlying Throwable that caused this
 * exception to be thrown.
 */	
	public InvalidMinMaxMemoryException(java.lang.Throwable throwable) {
		super("server-in-memory-00002", null, throwable);
	}
	
/**
 * Constructs an InvalidMinMaxMemoryException instance with the minimum and maximum memory values as arguments.
 */	
	public InvalidMinMaxMemoryException(int minimumMemory, int maximumMemory) {
		super("server-in-memory-00002", null, null);
		// Order matters: the minimum comes first and the maximum second, to fill {0} and {1}.
		m_arguments = new java.lang.Object[] {new java.lang.Integer(minimumMemory), new java.lang.Integer(maximumMemory)};
	}


	/**
	 * Retrieves the un-formated message from the locale map for the lang
	 * specified.
	 * 
	 * @return Unformated locale specific message for error.
	 */
	 @Override
	 public String getUnformatedMessage(String language) {
		// Returns null for any language other than "en_us".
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
	public void setArguments(int minimumMemory, int maximumMemory) {

		List <Object> argList  = new ArrayList <Object> ();
		
		// Keeps the same minimum-then-maximum order as the two-int constructor.
		argList.add(new java.lang.Integer(minimumMemory));
		argList.add(new java.lang.Integer(maximumMemory));
		
		m_arguments = argList.toArray();
	}


/**
 * Get the arguments used in formatting this error message.
 */
	public java.lang.Object[] getArguments() {
		return m_arguments;
	}


}
