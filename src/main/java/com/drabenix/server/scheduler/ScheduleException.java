package com.drabenix.server.scheduler;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.ServerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Error of the Scheduler - including setting up the scheduler for the backup
 * and recurrent schedule policy validations.
 */
public class ScheduleException extends ServerException {

    /**
     * Used to create the messages
     */
    private static final Map<String, LocaleMessages> m_codeMap =
    	new HashMap<String, LocaleMessages>();

    /**
     * The arguments for creating the message
     */
    private Object[] m_arguments;


    /**
     * the serial version UID
     */
    private static final long serialVersionUID = 289127748L;


    static {
    	LocaleMessages messages;

    	messages = new LocaleMessages("server-schedule-00000", true, true);
    	m_codeMap.put("server-schedule-00000", messages);
    	messages.addMessage("en_us",
		    "Error on creating a new scheduler on the backup: [{0}].");

    	messages = new LocaleMessages("server-schedule-00001", true, true);
    	m_codeMap.put("server-schedule-00001", messages);
    	messages.addMessage("en_us",
    		"Unable to setup the scheduler from the given policy with index:[{0}].");

    	messages = new LocaleMessages("server-schedule-00002", true, true);
    	m_codeMap.put("server-schedule-00002", messages);
    	messages.addMessage("en_us",
    		"Error occurred on the attempt to reschedule a schedulable task: [{0}].");

    	messages = new LocaleMessages("server-schedule-00003", true, true);
    	m_codeMap.put("server-schedule-00003", messages);
    	messages.addMessage("en_us",
    		"The given recurrent schedule missing a required field: [{0}].");

    	messages = new LocaleMessages("server-schedule-00004", true, true);
    	m_codeMap.put("server-schedule-00004", messages);
    	messages.addMessage("en_us",
    		"The given recurrent schedule field must not be specified:[{0}] while the field [{1}] was absent.");

    	messages = new LocaleMessages("server-schedule-00005", true, true);
    	m_codeMap.put("server-schedule-00005", messages);
    	messages.addMessage("en_us",
    		"While recurs/@every='week' has been set the recurs/@days value must be specified.");

    	messages = new LocaleMessages("server-schedule-00006", true, true);
    	m_codeMap.put("server-schedule-00006", messages);
    	messages.addMessage("en_us",
		    "The give values of begin-time [{0}], and end-time [{1}] were invalid. " +
		    "Attempting to set begin-time later than end-time.");

    	messages = new LocaleMessages("server-schedule-00007", true, true);
    	m_codeMap.put("server-schedule-00007", messages);
    	messages.addMessage("en_us",
		    "Invaild given schedule. Days value [{0}] duplicated is not allowed.");

    }

    /**
     * The factory method of the exception initializes the arguments of the
     * message to be created for the exception.
     *
     * @param errorMessage the error message of the exception
     * @return the schedule exception regards to the backup scheduler creation
     *         error
     */
    public static ScheduleException createSchedulerForBackup(final String errorMessage) {
    	ScheduleException exception = new ScheduleException(
			"server-schedule-00000", null);
    	List<Object> argList = new ArrayList<Object>();
    	argList.add(errorMessage);
    	exception.m_arguments = argList.toArray();
    	return exception;
    }

    /**
     * The factory method of the exception initializes the arguments of the
     * message to be created for the exception.
     *
     * @param policyIndex the index of the policy which caused the error
     * @return the schedule exception regards to the setup scheduler failure
     */
    public static ScheduleException onPolicySetupSchedulerFailure(
    		final int policyIndex) {
    	ScheduleException exception = new ScheduleException(
			"server-schedule-00001", null);
    	List<Object> argList = new ArrayList<Object>();
    	argList.add(new Integer(policyIndex));
    	exception.m_arguments = argList.toArray();
    	return exception;
    }

    /**
     * The factory method of the exception initializes the arguments of the
     * message to be created for the exception.
     *
     * @param reason the reason of unable to reschedule
     * @return the schedule exception regards to the unable to reschedule
     */
    public static ScheduleException unableToReschedule(
    		final String reason) {
    	ScheduleException exception = new ScheduleException(
			"server-schedule-00002", null);
    	List<Object> argList = new ArrayList<Object>();
    	argList.add(reason);
    	exception.m_arguments = argList.toArray();
    	return exception;
    }

    /**
     * The factory method of the exception initializes the arguments of the
     * message to be created for the exception.
     *
     * @param field the required field name
     * @return the schedule exception regards to the missing required field in a
     *         schedule
     */
    public static ScheduleException missingRequiredFieldFromGivenScheduleRecurrence(
    		final String field) {
    	ScheduleException exception = new ScheduleException(
			"server-schedule-00003", null);
    	List<Object> argList = new ArrayList<Object>();
    	argList.add(field);
    	exception.m_arguments = argList.toArray();
    	return exception;
    }

    /**
     * The factory method of the exception initializes the arguments of the
     * message to be created for the exception.
     *
     * @param field the field that must not be specified
     * @param value the field whose absence triggers the error
     * @return the schedule exception regards to the value of
     *         the field specified cannot present while the another field is
     *         absent
     */
    public static ScheduleException scheduleFieldCannotBeSpecified(
    		final String field, final String value) {
    	ScheduleException exception = new ScheduleException(
			"server-schedule-00004", null);
    	List<Object> argList = new ArrayList<Object>();
    	argList.add(field);
    	argList.add(value);
    	exception.m_arguments = argList.toArray();
    	return exception;
    }

    /**
     * The factory method of the exception initializes the arguments of the
     * message to be created for the exception.
     *
     * @return the schedule exception regards to the missing "days" field
     */
    public static ScheduleException daysFieldMustBeSpecified() {
    	ScheduleException exception = new ScheduleException(
			"server-schedule-00005", null);
    	List<Object> argList = new ArrayList<Object>();
    	exception.m_arguments = argList.toArray();
    	return exception;
    }

    /**
     * The factory method of the exception initializes the arguments of the
     * message to be created for the exception.
     *
     * @param beginTimeValue the value of begin time
     * @param endTimeValue the value of end time
     * @return the schedule exception regards to the if value begin time later
     *         than the end time
     */
    public static ScheduleException invalidBeginEndTimeSchedule(
    		final long beginTimeValue, final long endTimeValue) {
    	ScheduleException exception = new ScheduleException(
			"server-schedule-00006", null);
    	List<Object> argList = new ArrayList<Object>();
    	argList.add(new Long(beginTimeValue));
    	argList.add(new Long(endTimeValue));
    	exception.m_arguments = argList.toArray();
    	return exception;
    }

    /**
     * The factory method of the exception initializes the arguments of the
     * message to be created for the exception.
     *
     * @param daysValue the duplicated days value
     * @return the schedule exception regards to the day value duplicated
     */
    public static ScheduleException daysValueDuplicated(
    		final String daysValue) {
    	ScheduleException exception = new ScheduleException(
			"server-schedule-00007", null);
    	List<Object> argList = new ArrayList<Object>();
    	argList.add(daysValue);
    	exception.m_arguments = argList.toArray();
    	return exception;
    }

    public Object[] getArguments() {
        return m_arguments;
    }

    public boolean isInternationalizable() {
        if (m_codeMap.get(m_errorCode) == null) {
            return true;
        } else {
            return m_codeMap.get(m_errorCode).isInternationalizable();
        }
    }

    @Override
    public boolean isUserFacing() {
        if (userFacingHasBeenDisabled()) {
            return false;
        }

        if (m_codeMap.get(m_errorCode) == null) {
            return true;
        } else {
            return m_codeMap.get(m_errorCode).isUserFacing();
        }
    }

    /**
     * Get the unformated error message according to this error's error code
     * and a specified locale. If no messages are registered for the error
     * code, a place-holder text is returned.
     *
     * @param locale the locale of the requested message
     * @return the message for the requested locale, or else a placeholder
     *         message
     */
    @Override
    public String getUnformatedMessage(final String locale) {
        if (m_codeMap.get(m_errorCode) == null) {
            return "!!! No Message found for error code: " + m_errorCode
                    + ". (tlerror.jar may be out of sync)";
        } else {
            return m_codeMap.get(m_errorCode).getMessage(locale);
        }
    }

    /**
     * sets the arguments.
     *
     * @param arguments the arguments.
     */
    public void setArguments(final Object[] arguments) {
        m_arguments = arguments;
    }

    /**
     * Constructor.
     *
     * @param errorCode is the error Code.
     * @param message the message.
     */
    public ScheduleException(final String errorCode, final String message) {
        super(errorCode, message);
    }

    /**
     * Constructs a new ScheduleException with specific detailed message
     * and a nested exception.
     *
     * @param errorCode the code relating to this exception. Typically
     *        of the form: "<contributor>-<component>-<errId>"
     * @param message the detail message
     * @param cause a nested exception
     */
    public ScheduleException(final String errorCode, final String message,
        final Throwable cause) {
        super(errorCode, message, cause);
    }


}
