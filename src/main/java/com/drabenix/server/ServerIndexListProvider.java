/*
 * Writes a given index list to an output sequence in one eager pass, using a TLIndexEntryHandler
 * bound to the collection URL to serialize each entry. provide is the only working entry point:
 * lazy next and getDocumentURI throw UnsupportedOperationException, and release does nothing.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.server.index.TLIndexEntry;
import com.drabenix.server.index.TLIndexEntryHandler;
import com.drabenix.server.index.TLIndexList;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceProvider;

import java.util.Iterator;

public class ServerIndexListProvider implements OutputSequenceProvider
{
  /**
   * Both fields are set once in the constructor, and the list is held as given rather than copied.
   */
  private final TLIndexList m_indexList; 
  private final String      m_collectionUrl;
  
  public ServerIndexListProvider(TLIndexList indexList, String collectionUrl)
  {
    m_indexList     = indexList;
    m_collectionUrl = collectionUrl;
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
    // Serialization runs before setComplete, so the target is marked finished only after every
    // entry has been written; an empty list still yields a completed, empty sequence.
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
    // For an empty list, no handler is created and begin is never called.
    if (!m_indexList.isEmpty())
    {
      TLIndexEntryHandler indexHandler = new TLIndexEntryHandler(m_collectionUrl);
      Iterator            indexIterator = m_indexList.iterator();

      // The handler is routed to the target before begin and before any entry is serialized, so
      // all of its output goes into this sequence.
      indexHandler.routeTo(target);
      indexHandler.begin();
    
      while (indexIterator.hasNext())
      {
        // get the next node
        TLIndexEntry node = (TLIndexEntry)indexIterator.next();
        indexHandler.serialize(node);
      }
    }
  }
}
