package com.tigerlogic.loader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of the "secure:" protocol, which names resources of the server's own class path:
 * secure:/com/drabenix/x.xml opens the class-path resource com/drabenix/x.xml. Resources are read
 * only from the class path the server was started with, never from elsewhere.
 */
public final class SecureStreamHandler extends URLStreamHandler {

	private static volatile boolean m_registered;

	/** Records that the server's URL stream handler factory serves the protocol. */
	public static void registeredHandler() {
		m_registered = true;
	}

	protected URLConnection openConnection(URL url) throws IOException {
		String path = url.getPath();
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		URL resource = SecureStreamHandler.class.getClassLoader().getResource(path);
		if (resource == null) {
			throw new FileNotFoundException(url.toString());
		}
		return resource.openConnection();
	}
}
