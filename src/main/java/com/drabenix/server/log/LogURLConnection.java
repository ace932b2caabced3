package com.drabenix.server.log;

import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * A URL connection which points to the log queriable. The following
 * are valid log URLs:
 * <ul>
 * <li>log:///audit - System audit log file</li>
 * <li>log:///trace - System trace log file</li>
 * <li>log:///webservices - Web Services log file</li>
 * <li>log:///custom/<name> - Custom log file</li>
 * </ul>
 * <p>
 * The custom log file is not implemented.
 */
public class LogURLConnection 
extends java.net.URLConnection {

	/**
	 * Every log URL must start with this prefix. isLogURL compares case-sensitively.
	 */
	public final static String LOG_URL = "log:///";
	public final static String AUDIT_TYPE = "audit";
	public final static String TRACE_TYPE = "trace";
	public final static String WEBSERVICES_TYPE = "webservices";
	public final static String CUSTOM_TYPE = "custom";
	
	private final static int AUDIT_TYPE_INDEX = 1;
	private final static int TRACE_TYPE_INDEX = 2;
	private final static int WEBSERVICES_TYPE_INDEX = 3;
	private final static int CUSTOM_TYPE_INDEX = 4;
	
	  /**
	   * Request properties are kept in this map rather than in the superclass.
	   */
	  private Map<String, String> m_requestPropertyMap = new HashMap<String, String>();

	/**
	 * Creates a connection to the given log <code>urlName</code></p>
	 *
	 * @param urlName the URL to connect to.
	 *
	 * @exception MalformedURLException if <code>urlName</code> is not a valid log
	 *            URL
	 */
	public LogURLConnection(
		final String urlName) 
	throws MalformedURLException {
		this(new URL(LogURLStreamHandler.LOG_PROTOCOL, 
				"", 
				-1, 
				urlName.substring(LOG_URL.length()-1), 
				new LogURLStreamHandler()));
	}

	/**
	 * Creates a connection to the given <code>url</code>.
	 *
	 * @param url the URL to connect to.
	 */
	public LogURLConnection(
		final URL url) {
		super(url);
	}

	//===============================================================
	// java.net.URLConnection implementation
	//===============================================================

	/**
	 * Does nothing since there no real connection (must be opened by the
	 * URLStreamHandler).
	 *
	 * @exception IOException if an I/O error occurs while connecting to the URL
	 */
	public void connect()
	throws IOException {
		// This is handled by the URLStreamHandler.
	}

	/**
	 * Returns an input stream that reads the log this connection points to.
	 *
	 * @return an input stream that reads from this open connection.
	 *
	 */
	public InputStream getInputStream()
	throws IOException {
		return getLogStream();
	}

	/**
	 * Returns an output stream that writes to this connection. Log connections
	 * are presently read-only, and this method always returns <code>null</code>.
	 *
	 * @return <code>null</code>
	 */
	public OutputStream getOutputStream()
	throws IOException {
		return null;
	}


	/**
	 * Returns the value of the named general request property for this connection.
	 *
	 * @param field    the keyword by which the request is known.
	 * @return  the value of the named general request property for this connection.
   * @throws java.lang.IllegalStateException if already connected
	 * @see #setRequestProperty(String, String)
	 */
  @Override
  public String getRequestProperty(String field) {
    // Request properties may only be read or changed while not connected.
    if (connected) {
      throw new IllegalStateException("Already connected");
    }
    return m_requestPropertyMap.get(field);
  }

	/**
	 * Sets the general request property.
	 *
	 * @param field   the keyword by which the request is known (e.g., "Accept").
	 * @param newValue the value associated with it
	 * @throws java.lang.IllegalStateException if already connected
	 * @see #getRequestProperty(String)
	 */
  @Override
  public void setRequestProperty(String field, String newValue) {
    if (connected) {
      throw new IllegalStateException("Already connected");
    }
    m_requestPropertyMap.put(field, newValue);
  }

	/**
	 * Returns <code>true</code> if <code>url</code> is a valid log URL or
	 * <code>false</code> otherwise.
	 *
	 * @param url the URL to check
	 */
	public static boolean isLogURL(final String url) {
		try {
			// A null url throws NullPointerException, which is caught and reported as false.
			return url.startsWith(LOG_URL);
		}
		catch (Exception e) {
			return false;
		}
	}


	private final InputStream getLogStream()
	throws IOException {
		try {
			final InputStream inputStream;
			// audit, trace and webservices read the listeners named "AuditLog", "TraceLog" and
			// "WebservicesLog".
			switch (getLogType(getURL().toString())) {
			case AUDIT_TYPE_INDEX: {
				LogListener logListener = LogManager.getInstance().getLogListener("AuditLog");
				inputStream = logListener.getInputStream();
				break;
			}
	    case TRACE_TYPE_INDEX: {
				LogListener logListener = LogManager.getInstance().getLogListener("TraceLog");
				inputStream = logListener.getInputStream();
				break;
			}
		  case WEBSERVICES_TYPE_INDEX: {
				LogListener logListener = LogManager.getInstance().getLogListener("WebservicesLog");
				inputStream = logListener.getInputStream();				
				break;
			}
			// Custom and unrecognized names end here with an IOException.
			default: throw new IOException(
				"The specified URL is not a valid log URL "+getURL().toString());
			}
			return inputStream;	
		}
		catch (LogException e) {
			// LogException is rethrown as IOException so callers of getInputStream see one
			// exception type.
			throw new IOException("Unable to process the log."+e.toString(), e);
		}
	}

	private final static int getLogType(final String URLString) {
		
		if (!isLogURL(URLString)) {
			assert isLogURL(URLString) :
					URLString + " is not a log URL.";			
		}
		
		final int type;
		if (URLString.contains("/" + CUSTOM_TYPE + "/")) {
			type = CUSTOM_TYPE_INDEX;
		}
		else if (URLString.endsWith("/" + TRACE_TYPE)) {
			type = TRACE_TYPE_INDEX;
		}
		else if (URLString.endsWith("/" + AUDIT_TYPE)) {
			type = AUDIT_TYPE_INDEX;
		}
		else if (URLString.endsWith("/" + WEBSERVICES_TYPE)) {
			type = WEBSERVICES_TYPE_INDEX;
		}
		else {
			type = CUSTOM_TYPE_INDEX;
		}
		return type;
	}	
}
