/*
 * Builds java.net URLs with the tig scheme, bound to TigURLStreamHandler, that keep only the path
 * of the given URI and have no host or port. create throws MalformedURLException, while newURL
 * reports the same failure as a TLException through QueryIOException.malformedUri.
 */
package com.drabenix.server.entryid;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.QueryIOException;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;

public class TIGExternalURLFactory {

	private static final URLStreamHandler HANDLER = 
		new TigURLStreamHandler();

	public static URL create(String aSchemaURI) throws MalformedURLException {
		return new URL("tig", null, -1, getResource(aSchemaURI), HANDLER);
	}
	
	public static URL newURL(String schemaURI) throws TLException {
		try {
			return new URL("tig", null, -1, getResource(schemaURI), HANDLER);
		} catch (MalformedURLException e) {
			throw QueryIOException.malformedUri(e, schemaURI);
		}
	}
	
	private static String getResource(String aSchemaURI) {
		//  Search for the path after the tig:// prefix
		int nextSlashPosition = aSchemaURI.indexOf('/', "tig://".length());
		if (nextSlashPosition < 0) {
			return "";
		}
		return aSchemaURI.substring(nextSlashPosition);
	}
}
