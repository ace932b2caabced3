/*
 * Contract for objects that write their content as items into an OutputSequence, using a
 * QueryRuntime for services.
 */
package com.drabenix.server.xquery;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

public interface Renderable {
	public boolean mayRenderMultipleItems();
	public void render(QueryRuntime runtime, OutputSequence outputSequence) throws TLException;
}
