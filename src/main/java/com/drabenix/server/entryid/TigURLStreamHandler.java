/*
 * Stream handler for the tig scheme that returns a TigURLConnection using the ServerRuntime
 * singleton; nothing is resolved until a stream is requested.
 */
package com.drabenix.server.entryid;

import com.drabenix.server.xquery.ServerRuntime;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class TigURLStreamHandler extends BaseURLStreamHandler {

	public static final String TIG_PROTOCOL = "tig";
	public static final String TIG_BASIC_URI = TIG_PROTOCOL+":///";

	public TigURLStreamHandler() {
	}

	@Override
	public URLConnection openConnection(URL anUrl) throws IOException {
		return new TigURLConnection(ServerRuntime.getInstance(), anUrl);
	}
}
