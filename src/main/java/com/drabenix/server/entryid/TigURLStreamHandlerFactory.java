/*
 * A single shared factory that maps the tig and tiginternal scheme names to new instances of their
 * stream handlers on each call.
 */
package com.drabenix.server.entryid;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class TigURLStreamHandlerFactory implements URLStreamHandlerFactory {

    private static final TigURLStreamHandlerFactory INSTANCE = new TigURLStreamHandlerFactory();

    private TigURLStreamHandlerFactory() {
    	
    }

    public static TigURLStreamHandlerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @see java.net.URLStreamHandlerFactory#createURLStreamHandler(java.lang.String)
     */
    public URLStreamHandler createURLStreamHandler(String aProtocol) {
        BaseURLStreamHandler result = null;
        // Scheme names are compared exactly, case included. Any other scheme returns null, which
        // under the URLStreamHandlerFactory contract leaves that scheme to the default handlers.
        if (aProtocol.equals(TigURLStreamHandler.TIG_PROTOCOL)) {
        	result = new TigURLStreamHandler();
        } else if (aProtocol.equals(TigInternalURLStreamHandler.INTERNAL_TIG_PROTOCOL)) {
            result = new TigInternalURLStreamHandler(aProtocol);
        } 
        return result;
    }
}
