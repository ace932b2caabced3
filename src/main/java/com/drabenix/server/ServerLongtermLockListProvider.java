/*
 * Writes the current long-term locks to an output sequence in one eager pass. provide builds a new
 * TLXLongtermLockList, lets each lock serialize itself onto the target, then marks the target
 * complete. The provider holds no state; next and getDocumentURI throw
 * UnsupportedOperationException and release does nothing.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.server.lock.TLXLongtermLock;
import com.drabenix.server.lock.TLXLongtermLockList;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceProvider;

import java.util.Iterator;

public class ServerLongtermLockListProvider implements OutputSequenceProvider
{
  public ServerLongtermLockListProvider()
  {
  }

  /*-----------------------------------------------------------
   * OutputSequenceProvider Interface Methods
   *----------------------------------------------------------*/
  /* (non-Javadoc)
   * @see com.drabenix.xquery.io.OutputSequenceProvider#provide(com.drabenix.xquery.QueryRuntime, com.drabenix.xml.io.OutputSequence)
   */
  public void provide(QueryRuntime runtime, OutputSequence target)
    throws TLException
  {
    // setComplete follows serialization, so even when there are no locks the caller receives a
    // completed, empty sequence.
    serialize(target);
    target.setComplete();
  }
  
  /* (non-Javadoc)
   * @see com.drabenix.xquery.io.OutputSequenceProvider#release()
   */
  public void release()
    throws TLException
  {
  }

  /* (non-Javadoc)
   * @see com.drabenix.xquery.io.OutputSequenceProvider#next(com.drabenix.xquery.QueryRuntime)
   */
  public boolean next(QueryRuntime runtime)
    throws TLException
  {
    // non-lazy support only
    throw new UnsupportedOperationException();
  }

  /* (non-Javadoc)
   * @see com.drabenix.xquery.io.OutputSequenceProvider#isAggregated()
   */
  public boolean isAggregated()
  {
    // returns multiple "document" values.
    return true;
  }
  
  /* (non-Javadoc)
   * @see com.drabenix.xquery.io.OutputSequenceProvider#getDocumentURI()
   */
  public CharArrayReference getDocumentURI()
    throws TLException
  {
    throw new UnsupportedOperationException();
  }
  
  /*------------------------------------------------------------
   * OutputSequenceProvider Specific Methods 
   *-----------------------------------------------------------*/
  private void serialize(OutputSequence target)
    throws TLException
  {
    // The list is constructed on every call rather than passed in, so the caller supplies nothing
    // and repeated calls each build their own list.
    TLXLongtermLockList longtermLockListHandle = new TLXLongtermLockList();
    
    if (!longtermLockListHandle.isEmpty())
    {
      Iterator lockIterator = longtermLockListHandle.iterator();

      while (lockIterator.hasNext())
      {
        // get the next node
        TLXLongtermLock lockHandle = (TLXLongtermLock)lockIterator.next();
        // Each lock writes directly to the target; no separate handler or begin step is involved.
        lockHandle.serialize(target);
      }
    }
  }
}
