/*
 * Defines the server's async error codes and builds exceptions for them. A static map, filled once
 * when the class loads, ties each code from server-async-00100 to server-async-00131 to a
 * LocaleMessages holding English text. Each static factory creates an exception for one code, with
 * no external code and an empty argument array. The overridden lookups read that map by the
 * inherited error code and fall back to fixed answers when a code has no entry.
 */
package com.drabenix.server.async;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.ServerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NativeAsyncException extends
		ServerException
{

	/**
	 * Raw map from code string to LocaleMessages; only the static initializer writes it, so every
	 * lookup casts the value back to LocaleMessages.
	 */
	private static final Map m_codeMap = new HashMap();
	
	/**
	 * Message arguments: the factories set an empty array, setArguments replaces it, and it stays
	 * null for an exception built directly with a constructor.
	 */
	private Object m_arguments[];
	/**
	 * Declares the serialization version explicitly instead of letting the JVM compute one from
	 * the class's shape.
	 */
	private static final long serialVersionUID = 1325774294l;
	
	/**
	 * Runs once at class load. Each entry is put in the map before its message is added, which
	 * works because the map holds the same LocaleMessages object that addMessage then fills.
	 */
	static
	{

		/**
		 * Unspecified error occurred.
		 */
		LocaleMessages errorCodeMessages = new LocaleMessages("server-async-00100", true, true);
		m_codeMap.put("server-async-00100", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Unspecified error occured.");

		/**
		 * Out of Memory
		 */
		errorCodeMessages = new LocaleMessages("server-async-00101", true, true);
		m_codeMap.put("server-async-00101", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Out of memory error.");

		/**
		 * Couldn't release start task management mutex
		 */
		errorCodeMessages = new LocaleMessages("server-async-00102", true, true);
		m_codeMap.put("server-async-00102", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Couldn't release start task management mutex.");

		/**
		 * Event occurs which is not in the register array
		 */
		errorCodeMessages = new LocaleMessages("server-async-00103", true, true);
		m_codeMap.put("server-async-00103", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Event occurs which is not in the register array.");

		/**
		 * Add/Remove handle not found in the register array
		 */
		errorCodeMessages = new LocaleMessages("server-async-00104", true, true);
		m_codeMap.put("server-async-00104", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Add/Remove handle not found in the register array.");

		/**
		 * Couldn't release task management completion mutex
		 */
		errorCodeMessages = new LocaleMessages("server-async-00105", true, true);
		m_codeMap.put("server-async-00105", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Couldn't release task management compeletion mutex.");

		/**
		 * Couldn't find a action to the handle
		 */
		errorCodeMessages = new LocaleMessages("server-async-00106", true, true);
		m_codeMap.put("server-async-00106", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Async action not found for a handle.");

		/**
		 * Couldn't create a directory handle
		 */
		errorCodeMessages = new LocaleMessages("server-async-00107", true, true);
		m_codeMap.put("server-async-00107", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Couldn't create a directory handle.");

		/**
		 * Couldn't create an event
		 */
		errorCodeMessages = new LocaleMessages("server-async-00108", true, true);
		m_codeMap.put("server-async-00108", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Couldn't create an event handle.");

		/**
		 * Couldn't create a directory listner into a handle
		 */
		errorCodeMessages = new LocaleMessages("server-async-00109", true, true);
		m_codeMap.put("server-async-00109", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Couldn't create a directory listner.");

		/**
		 * Invalid directory notification filter mask
		 */
		errorCodeMessages = new LocaleMessages("server-async-00110", true, true);
		m_codeMap.put("server-async-00110", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Invalid directory notification filter mask.");

		/**
		 * Invalid directory notification filter mask after translation
		 */
		errorCodeMessages = new LocaleMessages("server-async-00111", true, true);
		m_codeMap.put("server-async-00111", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Invalid directory notification filter mask after translation.");

		/**
		 * COM init fail
		 */
		errorCodeMessages = new LocaleMessages("server-async-00112", true, true);
		m_codeMap.put("server-async-00112", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "COM subsystem initialization failed.");

		/**
		 * WTS creation fail
		 */
		errorCodeMessages = new LocaleMessages("server-async-00113", true, true);
		m_codeMap.put("server-async-00113", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Windows Task Scheduler creation failed.");

		
		/**
		 * Work Item creation fail
		 */
		errorCodeMessages = new LocaleMessages("server-async-00114", true, true);
		m_codeMap.put("server-async-00114", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Work item creation failed.");

		/**
		 * Set Application error
		 */
		errorCodeMessages = new LocaleMessages("server-async-00115", true, true);
		m_codeMap.put("server-async-00115", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "SetApplicationName failed.");
		
		/**
		 * Set Account Information error
		 */
		errorCodeMessages = new LocaleMessages("server-async-00116", true, true);
		m_codeMap.put("server-async-00116", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "SetAccountInformation failed.");
		
		/**
		 * Set Comment error
		 */
		errorCodeMessages = new LocaleMessages("server-async-00117", true, true);
		m_codeMap.put("server-async-00117", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "SetComment failed.");
		
		/**
		 * Set Creator error
		 */
		errorCodeMessages = new LocaleMessages("server-async-00118", true, true);
		m_codeMap.put("server-async-00118", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "SetCreator failed.");
		
		/**
		 * SetParamrters error
		 */
		errorCodeMessages = new LocaleMessages("server-async-00119", true, true);
		m_codeMap.put("server-async-00119", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "SetParameters failed.");

		/**
		 * GetFlags error
		 */
		errorCodeMessages = new LocaleMessages("server-async-00120", true, true);
		m_codeMap.put("server-async-00120", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "GetFlags failed.");

		/**
		 * SetFlags error
		 */
		errorCodeMessages = new LocaleMessages("server-async-00121", true, true);
		m_codeMap.put("server-async-00121", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "SetFlags failed.");

		/**
		 * SetIdleWait error
		 */
		errorCodeMessages = new LocaleMessages("server-async-00122", true, true);
		m_codeMap.put("server-async-00122", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "SetIdleWait failed.");

		/**
		 * CreateTrigger error
		 */
		errorCodeMessages = new LocaleMessages("server-async-00123", true, true);
		m_codeMap.put("server-async-00123", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "CreateTrigger failed.");

		/**
		 * SetTrigger error
		 */
		errorCodeMessages = new LocaleMessages("server-async-00124", true, true);
		m_codeMap.put("server-async-00124", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "SetTrigger failed.");

		/**
		 * PersistInterfcae error
		 */
		errorCodeMessages = new LocaleMessages("server-async-00125", true, true);
		m_codeMap.put("server-async-00125", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Couldn't get IID_IPersistFile interface.");

		/**
		 * Task save error
		 */
		errorCodeMessages = new LocaleMessages("server-async-00126", true, true);
		m_codeMap.put("server-async-00126", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Couldn't save task in a file.");

		/**
		 * Invalid path error
		 */
		errorCodeMessages = new LocaleMessages("server-async-00127", true, true);
		m_codeMap.put("server-async-00127", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Invalid path argument.");

		/**
		 * Device not ready
		 */
		errorCodeMessages = new LocaleMessages("server-async-00128", true, true);
		m_codeMap.put("server-async-00128", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Couldn't create a directory handle because device is not ready.");

		/**
		 * User Name not Found
		 */
		errorCodeMessages = new LocaleMessages("server-async-00129", true, true);
		m_codeMap.put("server-async-00129", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Couldn't get user name.");

		/**
		 * Directory does not exist
		 */
		errorCodeMessages = new LocaleMessages("server-async-00130", true, true);
		m_codeMap.put("server-async-00130", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Directory does not found.");

		/**
		 * Directory access denied
		 */
		errorCodeMessages = new LocaleMessages("server-async-00131", true, true);
		m_codeMap.put("server-async-00131", errorCodeMessages);
		errorCodeMessages.addMessage("en_us", "Directory access denied.");

	}

	/**
	 * Sets up code server-async-00100 with a null external code; every factory below repeats these
	 * steps and differs only in the code.
	 */
	public static NativeAsyncException unknownError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00100", null);
		Object args[] = new Object[]
		{ };
		// Copying the empty array through an ArrayList yields a new zero-length Object[], so
		// getArguments returns an empty array, not null.
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}

	/**
	 * Code server-async-00101; like every factory here it takes no parameters, so its message
	 * cannot carry any detail.
	 */
	public static NativeAsyncException outOfMemory()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00101", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}

	/**
	 * Code server-async-00102; 00105 is the matching failure for the completion mutex.
	 */
	public static NativeAsyncException couldNotReleaseManagementMutex()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00102", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}
	
	/**
	 * Code server-async-00103; 00104 covers the related case of an add or remove handle missing
	 * from the same array.
	 */
	public static NativeAsyncException unknownEventTriggered()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00103", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}

	/**
	 * Code server-async-00104, whose English text names add and remove operations.
	 */
	public static NativeAsyncException eventHandleNotFound()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00104", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}
	
	/**
	 * Code server-async-00105, the completion counterpart of 00102.
	 */
	public static NativeAsyncException couldNotReleaseManagementWaitMutex()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00105", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}

	/**
	 * Code server-async-00106, the not-found case for an action looked up by handle.
	 */
	public static NativeAsyncException actionNotFound()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00106", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}
	
	/**
	 * Code server-async-00107, the general directory handle failure; 00128 is the narrower
	 * device-not-ready variant.
	 */
	public static NativeAsyncException directoryHandleCreationError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00107", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}
	
	/**
	 * Code server-async-00108, for a failed event handle creation.
	 */
	public static NativeAsyncException createEventError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00108", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}
	
	/**
	 * Code server-async-00109, for a directory listener that could not be set up.
	 */
	public static NativeAsyncException directoryListnerFail()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00109", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}
	
	/**
	 * Code server-async-00110, for the notification filter mask before translation; 00111 covers
	 * the translated mask.
	 */
	public static NativeAsyncException invalidMask()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00110", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}
	
	/**
	 * Code server-async-00111, the post-translation counterpart of 00110.
	 */
	public static NativeAsyncException invalidTranslatedMask()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00111", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}

	/**
	 * Code server-async-00112, for a failed COM subsystem start.
	 */
	public static NativeAsyncException comInitFail()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00112", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}
	
	/**
	 * Code server-async-00113; codes 00113 to 00126 have texts naming successive task scheduler
	 * steps, from creation to saving the task file.
	 */
	public static NativeAsyncException wtsCreationFail()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00113", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}

	/**
	 * Code server-async-00114, for a work item that could not be created.
	 */
	public static NativeAsyncException workItemCreationFail()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00114", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}
	
	/**
	 * Code server-async-00115; its text names the SetApplicationName call.
	 */
	public static NativeAsyncException setApplicationError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00115", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}
	
	/**
	 * Code server-async-00116; its text names SetAccountInformation.
	 */
	public static NativeAsyncException setAccountInfoError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00116", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}
	
	/**
	 * Code server-async-00117; its text names SetComment.
	 */
	public static NativeAsyncException setCommentError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00117", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}	
	
	/**
	 * Code server-async-00118; its text names SetCreator.
	 */
	public static NativeAsyncException setCreatorError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00118", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}
	
	/**
	 * Code server-async-00119; its text names SetParameters.
	 */
	public static NativeAsyncException setParametersError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00119", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}

	/**
	 * Code server-async-00120, the read side of the flags pair with 00121.
	 */
	public static NativeAsyncException getFlagsError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00120", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}
	
	/**
	 * Code server-async-00121, the write side of the flags pair with 00120.
	 */
	public static NativeAsyncException setFlagsError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00121", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}	
	
	/**
	 * Code server-async-00122; its text names SetIdleWait.
	 */
	public static NativeAsyncException setIdleWaitError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00122", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}	
	
	/**
	 * Code server-async-00123, for creating a trigger; 00124 is for setting it.
	 */
	public static NativeAsyncException createTriggerError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00123", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}	
	
	/**
	 * Code server-async-00124, the trigger-setting step that follows 00123.
	 */
	public static NativeAsyncException setTriggerError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00124", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}	
	
	/**
	 * Code server-async-00125; its text names the IID_IPersistFile interface.
	 */
	public static NativeAsyncException persistInterfaceError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00125", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}	
	
	/**
	 * Code server-async-00126, for failing to save the task to a file.
	 */
	public static NativeAsyncException taskSaveError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00126", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}		
	
	/**
	 * Code server-async-00127, for a path argument rejected as invalid.
	 */
	public static NativeAsyncException invalidPathError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00127", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}	
	
	/**
	 * Code server-async-00128, the directory handle failure of 00107 narrowed to a device that is
	 * not ready.
	 */
	public static NativeAsyncException deviceNotReadyError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00128", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}	
	
	/**
	 * Code server-async-00129, for failing to read the user name.
	 */
	public static NativeAsyncException userNameNotFoundError()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00129", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}
	
	/**
	 * Code server-async-00130, for a directory that does not exist.
	 */
	public static NativeAsyncException directoryNotExist()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00130", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}

	/**
	 * Code server-async-00131, the last registered code, for denied directory access.
	 */
	public static NativeAsyncException directoryAccessDenied()
	{
		NativeAsyncException exception = new NativeAsyncException("server-async-00131", null);
		Object args[] = new Object[]
		{ };
		exception.m_arguments = (new ArrayList(Arrays.asList(args))).toArray();

		return exception;
	}

	
	/**
	 * Returns the array itself, so a caller changing its elements changes this exception's
	 * arguments.
	 */
	public Object[] getArguments()
	{
		return m_arguments;
	}

	/**
	 * Looks up the inherited error code; a code with no map entry counts as internationalizable,
	 * and otherwise the registered LocaleMessages decides.
	 */
	public boolean isInternationalizable()
	{
		if (m_codeMap.get(m_errorCode) == null)
			return true;
		else
			return ((LocaleMessages) (m_codeMap.get(m_errorCode)))
					.isInternationalizable();
	}

	/**
	 * The inherited disable check wins first; after it, an unknown code counts as user facing and
	 * a known one defers to its LocaleMessages.
	 */
	public boolean isUserFacing()
	{
		if (userFacingHasBeenDisabled())
			return false;
		if (m_codeMap.get(m_errorCode) == null)
			return true;
		else
			return ((LocaleMessages) (m_codeMap.get(m_errorCode)))
					.isUserFacing();
	}

	/**
	 * For a known code, the locale lookup is left to LocaleMessages; an unknown one such as
	 * server-async-00999 returns placeholder text naming the code instead of throwing.
	 */
	public String getUnformatedMessage(String locale)
	{
		if (m_codeMap.get(m_errorCode) == null)
			return (new StringBuilder())
					.append("!!! No Message found for error code: ").append(
							m_errorCode).append(
							". (tlerror.jar may be out of sync)").toString();
		else
			return ((LocaleMessages) (m_codeMap.get(m_errorCode)))
					.getMessage(locale);
	}

	/**
	 * Stores the given array as is, null included, replacing the empty array set by a factory.
	 */
	public void setArguments(Object[] object)
	{
		m_arguments = object;
	}

	/**
	 * Does not set m_arguments, so getArguments returns null until setArguments is called; the
	 * factories pass null here as the external code.
	 */
	public NativeAsyncException(String code, String externalCode)
	{
		super(code, externalCode);
	}

	/**
	 * Same as the two-argument form, adding a cause passed up to ServerException; m_arguments
	 * likewise stays null.
	 */
	public NativeAsyncException(String code, String externalCode,
			Throwable throwable)
	{
		super(code, externalCode, throwable);
	}
}
