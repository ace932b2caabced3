package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.io.InputSequenceProperties;

/**
 * Abstract implementation of Lockable.
 */
public abstract class TLXLockingSequence extends AbstractDecoratorSequence implements Lockable 
{
	/**
	 * Lock calls act on the query of the query state. Every sequence built from the same state,
	 * such as the children made by createSubSequence, shares that query.
	 */
	TLXLockingSequence(
		TLXQueryState queryState,
		DecoratorSequence parent,
		int inputMode,
		int axis,
		String resource)
	{
		super(queryState, parent, inputMode, axis, resource);
	}

	/**
	 * Instructs the context whether to keep locks upon exhausting new state.
	 * @param keep <code>true</code> to keep locks after exhausting; 
	 * 	 <code>false</code> to release locks.
	 * @exception com.drabenix.error.TLException if an unrecoverable error occurs.
	 */
	public void keepLock(boolean keep) 
		throws TLException 
	{
		// The setting lives on the shared query, so it applies to every sequence using this query
		// state.
		m_tlxQueryState.getQuery().setKeepLock(keep) ;
	}

	/**
	 * Indicates whether to throw an Exception if the document lock attempt fails. The
	 * default is not to throw.  
	 * @param shouldThrow <code>true</code> if an exception should be thrown if the 
	 * document lock attempt failed; <code>false</code> if no exception should be
	 * thrown and the failure simply results in a "no next" state. 
	 */
	public void shouldThrow(boolean shouldThrow)
	{ 
		m_tlxQueryState.getQuery().shouldThrowOnLockException(shouldThrow);
	}

	/**
	 * Specify an update lock timeout to request for this sequence's context. This method is not valid if the
	 * sequence is opened as input only (i.e. it does not support updates). Specifying an
	 * update lock for this context will force this sequence to lock the 
	 * associated document in the repository. The method will return only when success has
	 * been made, a timeout has occurred, or an error has been detected. If not specified
	 * for an updatable sequence, it will be automatically locked by the sequence.
	 * Specifying <code>-1</code> will cause this method to block until successful. 
	 * Specifying any timeout value less than <code>1</code> will cause to release
	 * this context's update lock (without changing its timeout). Since the update lock
	 * is maintained at the document level, different sequences that are derived from
	 * XMLQueryCursor (i.e. looping over the same document) will automatically inherit the
	 * last document-level lock options requested through this method. Update locks are
	 * reentrant and the lock/unlcok calls are nestable.  The method will throw a
	 * com.drabenix.error.TLException on any unrecoverable error.
	 * @param type Must be one of:<br>
	 * XMLQuery.UPDATE_LOCK_READ<br>
	 * XMLQuery.UPDATE_LOCK_WRITE<br>
	 * XMLQuery.UPDATE_LOCK_NONE<br>
	 * You may only apply UPDATE_LOCK_READ, any other type will be ignored 
	 * without any message.
	 * You can not change update lock types within any given cursor.
	 * @param timeout The timeout specified in milliseconds. Accepted 
	 * values are: <br>
	 * 	&gt; 0 = lock timeout in milliseconds <br>
	 * 	= -1 = no timeout <br>Using 0 will result in immediate failure if the 
	 * lock request cannot be satisfied. 
	 * @param autoAdvance <code>true</code> if the sequence should automatically advance to
	 * next document if locks cannot be acquired; <code>false</code> if no document
	 * advance should be allowed.
	 * @exception com.drabenix.error.TLException if an unrecoverable error occurs.
	 */
	  public void setLockOption(int type, long timeout, boolean autoAdvance)
	  	throws TLException
	  {
		// The timeout is passed through unchanged. The client id always comes from the shared
		// factory.
		m_tlxQueryState.getQuery()
			.setLockOption(type,timeout,TLXInputSequence.getXMLQueryFactory().getTLXClientId(),autoAdvance);
	  }


	/**
	 * Reports this sequence as lockable; other properties are delegated.
	 */
	  @Override
	  public void getProperty(TypedValue value, QName parameter) 
	  	throws TLException 
	  {
		  // Uses equals(), so any equal QName matches. The value attached is the string "true".
		  if (parameter.equals(InputSequenceProperties.SEQUENCE_LOCKABLE)) 
		  	value.attach("true");
		  else
		  	super.getProperty(value,parameter);
	   }

	  /**
	   * Releases all locks held for the current context.
	   * @exception com.drabenix.error.TLException if an implicit error occurs.
	   */
	  public void releaseCurrentContextLock() throws TLException 
	  {
		m_tlxQueryState.getQuery().releaseDocumentLock();
	  }
}
