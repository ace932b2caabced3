package com.drabenix.server.tlx;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.junit.Test;

/**
 * A word-list stream is written only for the operation "Insert" or "Update", named exactly; any
 * other is refused before a collection is opened (reading and writing the list itself need a
 * session).
 */
public class TLXURLConnectionTest {

	@Test
	public void outputNeedsAnExactOperation() throws Exception {
		URLConnection connection = new URL(null, "tlx://wordlist/calendar", new TLXURLStreamHandler()).openConnection();
		connection.setRequestProperty(TLXURLConnection.REQUEST_OPERATION_KEY, "insert");
		try {
			connection.getOutputStream();
			fail("a word list was opened for writing with the operation 'insert'");
		} catch (IOException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().endsWith("=insert"));
		}
	}
}
