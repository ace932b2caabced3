package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.cursor.UniqueIdSet;
import com.drabenix.xquery.tlx.fulltext.FullTextIndex;

/**
 * Input sequence that records inputs whose update could not proceed (through setUniqueId) and
 * re-targets them once the base sequence runs out. It makes up to m_nummberOfAttempts extra passes
 * and sleeps a randomized interval before each one.
 */
public class TLXUpdateInputSequence extends TLXInputSequence implements Redoable {
	/**
	 * An array of the random timeout defined in ms. 
	 */
	private static final int RANDOM_TIMEOUT[] = {10, 90, 30, 70, 50, 60, 40, 80, 20, 100};
	
	/**
	 * The passed time to simulate the lock duration in ms. 
	 */
	private static final int ELAPSE = 50;

	/**
	 * Flag to indicate we are in the retry process, in this time we shouldn't 
	 * cumulate any new failure candidate. 
	 */
	private boolean m_inRetryProcess;
	
	/**
	 * The collector of the failure inputs candidates. 
	 */
	private UniqueIdSet m_retryCandidates;
	
	/**
	 * The counter of how many re-target was done so far. 
	 */
	private int m_retryCounter;
	
	/**
	 * The number of attempts to re-target at the end of this pass
	 * (e.g. all inputs were accessed) and eventually failure candidates. 
	 */
	private int m_nummberOfAttempts;
	
	/**
	 * the flag ot indicate if we should do retry. 
	 */
	private boolean m_shouldRetry;
	
	/**
	 * This constructor should be used as a sort of a <i>default</i>
	 * constructor when there is no restriction on what is passed in. 
	 * 
	 * @param queryRuntimeEnv not null
	 * @param uriCount not negative
	 * @param fileHandle not null
	 * @param propertyHandler not null
	 * @param schemaDefinition not null
	 * @param loadOptions not null
	 * @param translatableURI not null
	 * @param shouldWatch passed on to the base input sequence
	 * @param fullTextIndex (will be null iff do not want consumer-driven
	 *                     full text query)
	 * @throws TLException if initialization failed
	 */
	public TLXUpdateInputSequence(QueryRuntime queryRuntimeEnv,
		                          int uriCount,
		                          TLXFileHandle fileHandle,
		                          TLXPropertyHandler propertyHandler,
		                          TLXSchemaDefinition schemaDefinition,
		                          LoadOptions loadOptions,
		                          TranslatableURI translatableURI,
		                          boolean shouldWatch,
		                          FullTextIndex fullTextIndex)
		throws TLException {
		
	   super(queryRuntimeEnv, 
			 uriCount, 
			 fileHandle, 
			 propertyHandler,
		     schemaDefinition, 
		     loadOptions, 
		     translatableURI, 
		     shouldWatch, 
		     fullTextIndex);
	   
	   m_retryCandidates = new UniqueIdSet();
	   // Must follow super(): on a bad option value this logs through m_tlxQueryState, which the
	   // base class sets up.
	   computeNumberOfRetries(queryRuntimeEnv);	   
	   m_inRetryProcess = false;
	   m_retryCounter = 0;
	   m_shouldRetry = false;
	}
	
	
	/**
	 * @see com.drabenix.xquery.tlx.TLXInputSequence#nextNative()
	 */
	protected boolean nextNative() throws TLException {
		
		boolean next = super.nextNative();
		// Retry work starts only when the base pass is exhausted and retry is enabled. Once
		// m_inRetryProcess is set, later calls just return the base result.
		if (!next && m_shouldRetry && !m_inRetryProcess ) {
			// handle the re-target process
			// a retry already happened and nothing is left to retry
			if (m_retryCounter > 0 && size() == 0) {
				// Candidates are empty after at least one re-target, so the work is done; the flag
				// stops this block from running again.
				m_inRetryProcess = true;
				return next;
			}			
			// on the latest pass, we need to wait until all the failure inputs done 
			// before exiting 
			m_inRetryProcess =  (m_retryCounter == m_nummberOfAttempts);

			if (m_retryCounter < m_nummberOfAttempts) {
				if (size() > 0 ) {
					 m_tlxQueryState.getQueryRuntime().getSystemLog().info(
					 "::nextNative(): Call to re-target on size [" + size() + 
					 "] failure candidates. Retry counter = " + m_retryCounter
					 + " , on this:" + this);
					 // reTarget swaps in a fresh candidate set before the new pass, so only inputs
					 // that fail again are collected for the next round.
					 reTarget();
			         sleepPriorRetry();
			         // Only one re-target happens per call; the result of the new pass is returned
			         // directly.
			         next = super.nextNative();
		         }
			} else {
				/**
				 * We are on the final round here. 
				 */
				int size = size();
				if (size > 0 ) {
					m_tlxQueryState.getQueryRuntime().getSystemLog().info(
							 "::nextNative(): Unable to finish update targets [" + size + 
							 "] failure candidates. Retry counter = " + m_retryCounter
							 + " , on this:" + this);
					// The URI must be read before the set is dropped, because
					// getFirstDocumentLockUri needs a non-empty set.
					CharArrayReference docUri = getFirstDocumentLockUri();
					// With the set null, size() reports 0, so end() does not throw a second lock
					// error for the same failure.
					m_retryCandidates = null;	
					throw NativeQueryException.documentLocked(docUri.toString());			
		        }
			}
		}
		return next;
	}
	
	/**
	 * @see com.drabenix.xquery.tlx.TLXInputSequence#next()
	 */
	public boolean next() throws TLException {
		
		boolean next = super.next();
		// With retry on, an exhausted document-URI input is reinitialized so the re-targeted
		// documents can be visited again.
		if (m_shouldRetry && !next && m_isDocumentURI) {
			m_isInitialized = false;
			next = super.next();
		}		
		return next;
	}
	
	/**
	 * @see com.drabenix.xquery.tlx.Redoable#setUniqueId(com.drabenix.xml.types.UniqueId)
	 */
	public void setUniqueId(UniqueId uniqueId) throws TLException {
		m_retryCandidates.add(uniqueId);
		m_tlxQueryState.getQueryRuntime().getSystemLog().info(
		 "::setUniqueId(): add unique id " + uniqueId + " for retry later, size [" + size() + 
		 "] failure candidates. Retry counter = " + m_retryCounter
		 + " , on this:" + this);
	}

	/**
	 * @see com.drabenix.xquery.tlx.Redoable#documentExists(com.drabenix.xml.types.UniqueId)
	 */
	public boolean documentExists(UniqueId uniqueId) throws TLException {
		return m_retryCandidates.exists(uniqueId);
	}
	
	/**
	 * @see com.drabenix.xquery.tlx.Redoable#shouldRetry(boolean)
	 */
	public void shouldRetry(boolean shouldRetry) {
		m_shouldRetry = shouldRetry;
		
	}
	
	/**
	 * @see com.drabenix.xquery.tlx.TLXInputSequence#end()
	 */
	public void end() throws TLException {
		try {
			// Handle the case that we failed to retry on the failure candidates
			// or the updates have been finished successful, in this case the size 
			// of the retry candidate should be zero.
			int size = size();
			// Any candidates left here were never updated, so the query fails with the first
			// locked URI; the finally block still runs super.end().
			if (size > 0 ) {
				m_tlxQueryState.getQueryRuntime().getSystemLog().info(
				 "::end(): Unable to finish update targets: [" + size + 
				 "] failure candidates. Retry counter = " + m_retryCounter
				 + " , on this:" + this);
				CharArrayReference docUri = getFirstDocumentLockUri();
				m_retryCandidates = null;
				throw NativeQueryException.documentLocked(docUri.toString());
	        }
		}
		finally {
			super.end();
		}
	}
	/**
	 * @return the size of the retry candidates
	 */
	private int size() {
		int retrySize = 0;
		// A null set is treated as empty (see the lock-error paths above).
		if (m_retryCandidates != null) 
		   retrySize = m_retryCandidates.size();
		return retrySize;
	}
	
	private void reTarget() throws TLException {
		      targetDocuments(m_retryCandidates);
			  // A fresh set keeps the ids just re-targeted from counting as new failures.
			  m_retryCandidates = new UniqueIdSet();
			  m_retryCounter++;
	}

	private void sleepPriorRetry() {
		// pass the max number of re-target, don't do the sleep
		if (m_retryCounter <= m_nummberOfAttempts) {
			try {
				// Each wait is ELAPSE plus 10..100, i.e. 60..150 ms. An interrupt cuts the
				// wait short and stays set on the thread; the retry still goes ahead.
				Thread.sleep(getRandomTimeout());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} 
	}
	
	/**
	 * Compute the total retries that is based on the update timeout option
	 * and the out to the form total retry = update timeout / elapse time. 
	 * 
	 * @param queryRuntime
	 */
	private void computeNumberOfRetries(QueryRuntime queryRuntime) {
		CharArrayReference updateTimeOut = queryRuntime.getOption(XQueryNativeOptions.UPDATE_TIMEOUT);
		 // get the default time out value from the query factory
		long timeOut =  XML_QUERY_FACTORY.getUpdateLockTimeout();
		if (updateTimeOut != null) {
			try {
				// Only NumberFormatException falls back to the default; a null option keeps the
				// factory default.
				timeOut = new XSInteger(updateTimeOut).getLongValue();
			}
			catch (NumberFormatException e) {
				// Handle wrong time out value given in the option 					
				// turn the setting to default
				timeOut = XML_QUERY_FACTORY.getUpdateLockTimeout();
				m_tlxQueryState.getQueryRuntime().getSystemLog().warn("Invalid given timeout: " + updateTimeOut 
	                       + ", force to using the default update timeout: " + timeOut);
			}
		}
		 // Integer division, e.g. 5000 ms / 50 = 100 attempts. A timeout under 50 ms gives 0
		 // attempts, so the first exhaustion with candidates fails at once.
		 m_nummberOfAttempts = (int) (timeOut / ELAPSE);
	}
	
	/**
	 * Generate a random number pick from the RANDOM TIMEOUT array from index 0
	 * to array size, the random number is retrieved based on the equation 
	 * generator = Math.random() * array size([0-9] used)
	 * 
	 * @return the next randomly timeout pick 
	 */
	private int getRandomTimeout() {
		// Math.random() is in [0, 1), so the index is 0..9 and never equals the length.
		int generator = (int) (Math.random() * (RANDOM_TIMEOUT.length));
		return (RANDOM_TIMEOUT[generator] + ELAPSE);
	}
	/**
	 * Get document lock uri to report the locked uri from the update failure form
	 * wildcard or user collection
	 * 
	 * @return the first uri in the update failure list
	 */
	private CharArrayReference getFirstDocumentLockUri() {
		// Callers check size() > 0 first; the assert is checked only when assertions are enabled.
		assert(m_retryCandidates != null && size() > 0 ): 
			"Invalid UniqueSet. The set cannot be null or empty";
		// get the first element uri to throw the exception 
		// for it
		UniqueIdSet.Entry retryEntry = m_retryCandidates.iterator().next();
		return retryEntry.getDocumentURI();
	}
}
