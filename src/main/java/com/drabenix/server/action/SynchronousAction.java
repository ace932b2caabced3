/*
 * Runs the wrapped action on the server processor and blocks the caller until it finishes. The
 * inner Action sets done[0] and notifies under lock in its finally block. The caller waits on the
 * same lock until that flag is set.
 */
package com.drabenix.server.action;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;

public class SynchronousAction extends ModifierAction{
	public SynchronousAction(Action action){
		super(action);
	}

	public void doExecute() throws TLException{
		final Object lock = new Object();
		final boolean[] done = new boolean[1];
		Action action = new Action(){
			public void doExecute() throws TLException{
				try{
					getAction().execute();
				}
				finally{
					synchronized(lock)
					{
						done[0] = true;
						lock.notify();
					}
				}
				// Rethrowing makes the inner failure the worker action's own outcome.
				if(!getAction().wasSuccessful())
					throw getAction().getError();
			}
		};
		
		// Submitting while holding the lock means the worker cannot notify before the caller
		// waits, so the signal cannot be lost.
		synchronized(lock)
		{
			Server.getInstance().getProcessor().execute(action);
			boolean interrupted = false;
			// The loop on the flag guards against spurious wakeups. An interrupt is remembered and
			// restored after the wait instead of ending it.
			while(!done[0])
				try{ lock.wait(); } catch(InterruptedException exception){ interrupted = true; }
			if(interrupted)
				Thread.currentThread().interrupt();
		}
	}
	
	protected boolean preAction() {
		return true;
	}

	protected void postAction() {
	}
}
