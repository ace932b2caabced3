/*
 * Forwards the id, the work, the outcome and the save/restore hooks to a wrapped action, and
 * target can replace that action later. execute still runs on this object, but wasSuccessful and
 * getError report the wrapped action's state.
 */
package com.drabenix.server.action;

import com.drabenix.error.TLException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DelegatingAction extends Action {
	private Action m_action;

	/**
	 * With this constructor, target must be called before use, because each forwarding method
	 * dereferences m_action.
	 */
	public DelegatingAction(){}
	
	public DelegatingAction(Action action) {
		m_action = action;
	}
	
	public String getId() {
		return this.m_action.getId();
	} 

	public void doExecute() throws TLException {
		this.m_action.doExecute();
	}
	
	public boolean wasSuccessful(){
		return this.m_action.wasSuccessful();
	}
	
	public TLException getError(){
		return this.m_action.getError();
	}
	
	public boolean canMemorialize() {
		return this.m_action.canMemorialize();
	}

	public void save(OutputStream out) throws IOException {
		this.m_action.save(out);
	}

	public void restore(InputStream in) throws IOException {
		this.m_action.restore(in);
	}
	
	public final Action getAction() {
		return m_action;
	}
	
	public void target(Action action){
		m_action = action;
	}
}
