/*
 * Builds tiginternal URLs bound to TigInternalURLStreamHandler, with no host or port and only the
 * path of the given URI.
 */
package com.drabenix.server.entryid;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;

public class TIGInternalURLFactory {
	
	private static final URLStreamHandler HANDLER = 
		new TigInternalURLStreamHandler();

	public static URL create(String aSchemaURI) throws MalformedURLException {
		return new URL(InternalEntryId.TIG_INTERNAL_PROTOCOL, null, -1,
				getResource(aSchemaURI), HANDLER);
	}
	
	private static String getResource(String aSchemaURI) {
		//  Search for the path after the tiginternal:// prefix
		int nextSlashPosition = aSchemaURI.indexOf('/', "tiginternal://".length());
		if (nextSlashPosition < 0) {
			return "";
		}
		return aSchemaURI.substring(nextSlashPosition);
	}

}
