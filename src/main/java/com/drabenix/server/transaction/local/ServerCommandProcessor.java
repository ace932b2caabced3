/*
 * Builds an asynchronous command processor on the server singleton's processor, so queued commands
 * run there.
 */
package com.drabenix.server.transaction.local;

import com.drabenix.server.Server;
import com.drabenix.util.ntask.activeobject.AsyncCommandProcessor;

public class ServerCommandProcessor extends AsyncCommandProcessor {
	public ServerCommandProcessor() {
		super(Server.getInstance().getProcessor());
	}
}
