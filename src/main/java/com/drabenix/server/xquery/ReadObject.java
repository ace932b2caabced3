/*
 * Renders the content at a URI by passing it, as a one-item iterator, to InputUtility.read, which
 * writes the items it reads into the output sequence. The URI is fixed at construction, so every
 * render reads the same location.
 */
package com.drabenix.server.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SingletonIterator;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputUtility;

public class ReadObject implements Renderable {
	private final CharArrayReference m_uri;
	
	public ReadObject(CharArrayReference uri) {
		m_uri = uri.copy(true);
	}
	
	public boolean mayRenderMultipleItems() {
		return true;
	}

	public void render(QueryRuntime runtime, OutputSequence outputSequence) throws TLException {
		InputUtility.read(runtime, null, new SingletonIterator(m_uri), outputSequence, false);
	}
}
