/*
 * Base for restore work that runs by handing itself to the server's processor, and that always
 * starts with no caller session.
 */
package com.drabenix.server.backup;

import com.drabenix.server.Server;
import com.drabenix.util.ntask.Worker;

public abstract class RestoreProcessor extends RestoreSessionManagement implements Worker{
	
	protected RestoreProcessor(){
		
	}
	
	@Override
	public void process(){
		Server.getInstance().getProcessor().execute(this);
	}
	
	@Override
	public String getId(){
		return(null);
	}
}
