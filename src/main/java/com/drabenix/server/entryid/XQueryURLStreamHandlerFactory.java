/*
 * Gives java.net.URL a new XQueryURLStreamHandler for the "xquery" protocol and null for any
 * other, which leaves those protocols to the JDK's default handlers.
 */
package com.drabenix.server.entryid;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class XQueryURLStreamHandlerFactory implements URLStreamHandlerFactory {

	private static final XQueryURLStreamHandlerFactory INSTANCE = new XQueryURLStreamHandlerFactory();
	public static XQueryURLStreamHandlerFactory getInstance() {
		return INSTANCE;
	}

	public URLStreamHandler createURLStreamHandler(String protocol) {
		URLStreamHandler urlStreamHandler = null;
		
		if ( protocol.equals( XQueryURLStreamHandler.XQUERY_PROTOCOL)) {
			urlStreamHandler = new XQueryURLStreamHandler();
		}
		
		return urlStreamHandler;
	}

	
}
