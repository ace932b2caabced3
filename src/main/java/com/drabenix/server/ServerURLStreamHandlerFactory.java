/*
 * Supplies URL stream handlers by protocol from one shared, synchronized cache. On a cache miss it
 * builds the class name `<package>.<protocol>.Handler` for each package in the
 * `java.protocol.handler.pkgs` system property, split on '|', and caches the first one that loads
 * and instantiates. Handlers can also be registered or removed directly. `resolve` builds a URL
 * with an empty host and port 0, using whatever handler this lookup yields.
 */
package com.drabenix.server;

import com.tigerlogic.loader.SecureStreamHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServerURLStreamHandlerFactory implements URLStreamHandlerFactory {

    /*
     * Maps protocols to stream handlers.
     */
    private final Map m_protocolToStreamHandlerMap = Collections.synchronizedMap(new HashMap());

    /*
     * Contains the list of java protocol handlers.
     */
    private static final String JAVA_PROTOCOL_HANDLER_PKGS = "java.protocol.handler.pkgs";

    /*
     * The sole instance of the HandlerFactory.
     */
    private static final ServerURLStreamHandlerFactory INSTANCE = new ServerURLStreamHandlerFactory ();

    private ServerURLStreamHandlerFactory () {
    }

    /**
     * The cache is checked first, then the packages in property order. For example, with the
     * property "a.b|c.d" and protocol "tig", it tries a.b.tig.Handler and then c.d.tig.Handler. If
     * nothing is found, null is returned and nothing is cached, so a later call searches again.
     */
    public URLStreamHandler createURLStreamHandler (String protocol) {
        URLStreamHandler result = (URLStreamHandler) m_protocolToStreamHandlerMap.get (protocol);
        if (result == null) {
            String packageName = System.getProperty (JAVA_PROTOCOL_HANDLER_PKGS);
            if (packageName != null) { // FIGURE A WAY TO IMPROVE THIS LOGIC

                int last = 0;
                int next = packageName.indexOf ('|');
                // The loop handles only segments that end in '|', and it stops at the first
                // handler found. The text after the last '|' is tried below; when there is no '|'
                // at all, that text is the whole property.
                while (result == null && next >= 0) {
                    result = fetchStreamHandler (packageName.substring (last, next), protocol);
                    last = next + 1;
                    next = packageName.indexOf ('|', last);
                }
                if (result == null) {
                    result = fetchStreamHandler (packageName.substring (last, packageName.length ()), protocol);
                }
            }
            if (result != null) {
                addURLProtocol (protocol, result);
            }
        }
        return result;
    }

    /**
     * The handler passed to the URL constructor may be null when no handler is registered or found
     * for the protocol.
     */
    public static java.net.URL resolve (String protocol, String name) throws MalformedURLException {
        return new URL (protocol, // protocol
                "", // host
                0, // port
                name, // file
                getInstance ().createURLStreamHandler (protocol)); // handler
    }

    public void addURLProtocol (String protocol, URLStreamHandler streamHandler) {
        m_protocolToStreamHandlerMap.put (protocol, streamHandler);
    }

    /**
     * Stores into the same map as the URLStreamHandler overload, so `createURLStreamHandler`
     * returns this entry for the protocol.
     */
    public void addURLProtocol (String protocol, SecureStreamHandler streamHandler) {
        m_protocolToStreamHandlerMap.put (protocol, streamHandler);
    }

    public static ServerURLStreamHandlerFactory getInstance () {
        return INSTANCE;
    }

    public boolean isProtocolRegistered (String protocol) {
        return m_protocolToStreamHandlerMap.containsKey (protocol);
    }

    public void removeURLProtocol (String protocol) {
        m_protocolToStreamHandlerMap.remove (protocol);
    }

    /**
     * Uses the thread's context class loader. Any Throwable, whether a missing class, a failed
     * cast or a failed construction, is swallowed and gives null, so the caller moves on to the
     * next package.
     */
    private static URLStreamHandler fetchStreamHandler (String name, String protocol) {
        URLStreamHandler handler = null;
        String packageName = name + "." + protocol + ".Handler";
        ClassLoader loader = Thread.currentThread ().getContextClassLoader ();
        try {
            Class handlerClass = loader.loadClass (packageName);
            handler = (URLStreamHandler) handlerClass.newInstance ();
        }
        catch (Throwable e) {
            // ignore
        }
        return handler;
    }

}
