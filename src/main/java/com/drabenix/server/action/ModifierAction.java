package com.drabenix.server.action;

import com.drabenix.error.TLException;
import com.drabenix.server.common.TraceLogMessage;

public abstract class ModifierAction extends DelegatingAction {
	public ModifierAction(){}
	
	public ModifierAction(Action action) {
		super(action);
	}
	
	/**
	 * A failed preAction skips the action. postAction runs only on success, otherwise onError
	 * runs. The inner error is reported, not thrown; a runtime exception from the action is
	 * thrown on after onError.
	 */
	public void doExecute() throws TLException {
		if(preAction()) {
			try {
				getAction().execute();
			} catch(RuntimeException e) {
				onError(e);
				throw e;
			}
			if(getAction().wasSuccessful())
				postAction();
			else
				onError(getAction().getError());
		}
	}
	
	protected abstract boolean preAction();

	protected abstract void postAction();
		
	protected void onError(Exception exception) {
		TraceLogMessage.error(exception);
	}	
}
