/*
 * Base unit of work: execute clears the previous outcome, runs doExecute and records a thrown
 * TLException as a failure. Callers read that outcome through wasSuccessful, getError or check.
 * run lets a thread or an executor drive the same path. Subclasses override doExecute, and the
 * save/restore hooks do nothing unless overridden.
 */
package com.drabenix.server.action;

import com.drabenix.error.TLException;
import com.drabenix.util.ntask.Worker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Action implements Worker, Runnable {
	private boolean m_wasSuccessful;
	private TLException m_lastExceptionRegistered;
	
	public String getId(){ 
		return "action"+this.hashCode();
	} 
	
	/**
	 * Both fields are reset first, so a reused action reports only its latest run. Only
	 * TLException is recorded; any other exception leaves execute with the flag still true.
	 */
	public final void execute(){
		m_wasSuccessful = true;
		m_lastExceptionRegistered = null;
		
		try {
			doExecute();
		}
		catch(TLException exc) {
			m_wasSuccessful = false;
			m_lastExceptionRegistered = exc;
		}
	}

	public final void run(){
		execute();
	}
	
	public void doExecute() throws TLException {}
	
	public boolean wasSuccessful(){
		return m_wasSuccessful;
	}
	
	public TLException getError(){
		return m_lastExceptionRegistered;
	}
	
	public boolean canMemorialize() {
		return false;
	}

	public void save(OutputStream out) throws IOException {
	}

	public void restore(InputStream in) throws IOException {
	}
	
	/**
	 * Throws the recorded TLException, or IllegalStateException when a failure carries no error.
	 */
	public void check() throws TLException {
		if(!wasSuccessful()) {
			if(getError() == null)
				throw new IllegalStateException("Action " + getId() + " did not run successfully and recorded no error");
			throw getError();
		}
	}
}
