/*
 * Keeps the server's license activation as static, class-wide state and decides on each
 * isActivated call whether the server may run. changeActivationStatus stores the activation code,
 * the days to expiration and the license info. isActivated first opens the license log once, then
 * checks the code and writes warning or expiry messages to that log. Until changeActivationStatus
 * is called, the code is automatic temporary with Integer.MAX_VALUE days, so isActivated returns
 * true and writes no warning.
 */
package com.drabenix.server.session;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;

public final class Activation {
    
    /**
     * Day count at which the first expiry warning is written; after it, warnings resume at 7 days
     * and below.
     */
    private static final int START_WARNING_PERIOD = 14;
    
	// Activation status codes
	public static final int NOT_YET_ACTIVATION = 0;
	public static final int PERMANENT_ACTIVATION = 1;
	public static final int EXPLICIT_TEMPORARY_ACTIVATION = 2;
	public static final int AUTOMATIC_TEMPORARY_ACTIVATION = 3;
	public static final int EXPIRATION_WARNING = 4;
	public static final int CONSUMED_BY_ANOTHER_SERVER = 5;
	
	// The nearer the expiration, the more frequent the warnings.
	// Warnings stop only when the activation is changed or the server expires.
	private static int m_activationCode = AUTOMATIC_TEMPORARY_ACTIVATION;
	private static int m_daysToExpiration = Integer.MAX_VALUE;
	private static int m_licenseInfo = 0;
	/**
	 * Day count of the last warning written, so each day count is logged at most once.
	 */
	private static int m_lastDayWarningIssued = 0;
	private static LogListener m_licenseLog = null;
	private static boolean m_logAlreadyInit = false;
	
	private Activation() {}
	
	public static synchronized void changeActivationStatus( int activationCode, 
                                                            int daysToExpiration,
                                                            int licenseInfo ) {
		m_activationCode = activationCode;
		m_daysToExpiration = daysToExpiration;
		m_licenseInfo = licenseInfo;
	}
    
    protected static void initLicenseLog() {
        // m_logAlreadyInit makes the lookup happen at most once; if it throws, the listener stays
        // null and later log calls write nothing.
        if ( ( m_licenseLog == null ) && ( ! m_logAlreadyInit ) ) {
            m_logAlreadyInit = true;
            try {
                m_licenseLog = LogManager.getInstance().getLogListener("LicenseLog");
            } catch (LogException e) {
                m_licenseLog = null;
            }
        }
    }

	public static synchronized boolean isActivated() {
	    initLicenseLog();
		boolean isServerActivated = false;
		switch( m_activationCode ) {
		case NOT_YET_ACTIVATION: {
			final String warningMsg = 
			    "Acme DataServer will run after you enter a valid activation code. The activation code you entered is not valid. Please contact your " +
                "sales representative or send an email to support@vendor.example to obtain a valid activation code.";
			logInfo(warningMsg);
			logError(warningMsg);
			isServerActivated = false;
			break;
		}

		case PERMANENT_ACTIVATION:
			isServerActivated = true;
			break;

		case EXPLICIT_TEMPORARY_ACTIVATION:
		case AUTOMATIC_TEMPORARY_ACTIVATION:
		case EXPIRATION_WARNING:
		    if ( m_daysToExpiration > 0 ) {
				isServerActivated = true;
				// Example: 14 days logs a warning and 13 through 8 do not; then 7, 6 and so on
				// down to 1 each log once. Repeating a call with the same day count logs nothing
				// more.
				if ((m_daysToExpiration == START_WARNING_PERIOD ||
					 m_daysToExpiration <= 7) &&
					 m_lastDayWarningIssued != m_daysToExpiration) {
					UnsyncStringBuffer msg = new UnsyncStringBuffer(256);
					msg.append("Your evaluation period of Acme DataServer will expire in ");
					msg.append(m_daysToExpiration);
					msg.append(" days. If you require an extension of the evaluation " +
						 				" period for Acme DataServer, please contact your sales " +
						 				" representative or send an email to support@vendor.example.");

					logInfo(msg.toString());
					m_lastDayWarningIssued = m_daysToExpiration;
				}
			} else {
                // Zero or negative days means the temporary activation has run out, so the message
                // goes to both the info and the error level.
                final String warningMsg = 
                    "Your evaluation period of Acme DataServer has expired. If you require an extension of the evaluation period for " +
                    "Acme DataServer, please contact your sales representative or send an email to support@vendor.example.";
                logInfo(warningMsg);
                logError(warningMsg);
				isServerActivated = false;
			}
			break;

		// Any code outside 0 to 4 ends here, including CONSUMED_BY_ANOTHER_SERVER, which has no
		// case of its own.
		default:
			throw new IllegalArgumentException(
						"There is an unknown problem with your license. Error code: " +
						m_activationCode);
		}
		return isServerActivated;
	}
	
	protected static synchronized int getActivationCode() {
		return m_activationCode;
	}

	protected static synchronized int getDaysToExpiration() {
		return m_daysToExpiration;
	}

	protected static synchronized int getLicenseInfo() {
		return m_licenseInfo;
	}

	private static void logInfo(String message) {
		logLogEvent(LogEvent.INFO, message);
	}

	private static void logError(String message) {
		logLogEvent(LogEvent.ERROR, message);
	}

	private static void logLogEvent(LogEvent event, String message) {
		// A message is dropped when the license log could not be opened or the listener is not
		// enabled for this event level.
		if((m_licenseLog != null) && m_licenseLog.isEnabledFor(event) ){
			event.set("message", message);
			m_licenseLog.log(event);
		}
	}
}
