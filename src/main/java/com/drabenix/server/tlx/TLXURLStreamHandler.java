package com.drabenix.server.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.entryid.BaseURLStreamHandler;
import com.drabenix.server.xquery.ServerRuntime;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A protocol handler that handles URLs for the TLX protocol.
 * e.g. tlx:wordlist/calendar<br/><br/>
 * [protocol=tlx;databaseid=admin;collectionid=wordlist;documentid=calendar]
 * <p/>
 * 
 * 
 */
public class TLXURLStreamHandler extends BaseURLStreamHandler {

	/**
	 * Protocol name this handler serves.
	 */
	public static final String TLX_PROTOCOL = "tlx";
	
	/**
	 * Constructs a URLConnection to the specified URL.  A connection to
	 * the object referenced by the URL is not created.
	 *
	 * @param     aUrl   the specified URL.
	 */
	protected URLConnection openConnection(URL aUrl)
	throws IOException
	{
		try
		{
		// Every connection is tied to the server-wide runtime. The constructor already parses the
		// URL path, so a bad URL fails here and is wrapped in an IOException with the TLException
		// as cause, as openConnection requires.
		return new TLXURLConnection(ServerRuntime.getInstance(), aUrl);
		}
		catch (TLException tlException)
		{
			IOException ioException = new IOException("error in creating a TLXUrlConnection with the url: "
					+ aUrl.toString());
			ioException.initCause(tlException);
			throw ioException;
		}
	}

}
