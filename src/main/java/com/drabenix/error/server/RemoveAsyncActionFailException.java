package com.drabenix.error.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when removing an async action fails.
 */
public class RemoveAsyncActionFailException extends AsyncException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		 // Only "en_us" is mapped, so other languages get null.
		 m_localeMap.put("en_us", "Remove async action into array failed.");
	}

private java.lang.Object[] m_arguments;
private static final long serialVersionUID = 1325773334L;


/** Constructor allows no arguments. */
	public RemoveAsyncActionFailException() {
		// Both constructors share this error code.
		super("server-async-00001", null, null);
	}

/**
 * Constructs an RemoveAsyncActionFailException instance with the specified wrapItem.
 * @param throwable The underlying Throwable that caused this
 * exception to be thrown.
 */	
	public RemoveAsyncActionFailException(java.lang.Throwable throwable) {
		super("server-async-00001", null, throwable);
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
		// The message is translatable, but isUserFacing below returns false on both branches, so
		// this error is never shown to users.
		return true;
	}


/**
 * This exception is never shown to users.
 * 
 * @return boolean flag only
 */	
	@Override
	public boolean isUserFacing() 
		{	if (super.userFacingHasBeenDisabled())
				{return false;	}
			else {return false;	}
			
	}


/** 
 * Set the arguments used in formatting this error message.
 */
	public void setArguments() {

		List <Object> argList  = new ArrayList <Object> ();
		
		// The message has no placeholders, so the argument array is always empty.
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
