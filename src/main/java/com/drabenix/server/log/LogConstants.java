package com.drabenix.server.log;

/**
 * A collection of constants used for the logging keys and names.
 */
public interface LogConstants
{
    public static final String AUDIT_LOG = "AuditLog";
    
    public static final String TRACE_LOG = "TraceLog";
	
	public static final String LICENSE_LOG = "LicenseLog";

	public static final String WEBSERVICES_LOG = "WebservicesLog";
	
    /**
     * Each *_NAME constant is the same string as its matching *_LOG constant.
     */
    public static final String AUDIT_NAME = AUDIT_LOG;
    
	public static final String TRACE_NAME = TRACE_LOG;

	public static final String LICENSE_NAME = LICENSE_LOG;
}
