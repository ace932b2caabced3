/*
 * Hides whole documents of a TLX input sequence from the query according to a FilterSelector. The
 * constructor hands the selector to the wrapped sequence. start() asks filterAll once about the
 * resource URI; a false answer sets m_skipAll, so hasNext and next report nothing. next() skips
 * each document whose internal URI filterNext rejects. Call start before hasNext or next, because
 * m_skipAll is only computed there.
 */
package com.drabenix.xquery.tlx.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.tlx.TLXInputSequence;
import com.drabenix.xquery.tlx.TLXSequenceWrapper;

public class FilteredRootSequence extends TLXSequenceWrapper
{
  private final FilterSelector m_filterSelector;
  private boolean m_skipAll;

  public FilteredRootSequence(TLXInputSequence tlxInputSequence, FilterSelector filterSelector)
  {
    super(tlxInputSequence);

    assert(tlxInputSequence != null): "FilteredRootSequence(): tlxInputSequence is null.";
    assert(filterSelector != null): "FilteredRootSequence(): filterSelector is null.";

    m_filterSelector = filterSelector;

    ((TLXInputSequence) getInputSequence()).applyFilter(m_filterSelector);
  }

  public final void start() throws TLException
  {
    CharArrayReference absoluteDocumentURI = ((TLXInputSequence) getInputSequence()).getResourceURI();

    // This is decided before the wrapped sequence starts, so a rejected resource is still started
    // but never advanced.
    m_skipAll = !m_filterSelector.filterAll(absoluteDocumentURI);

    getInputSequence().start();
  }

  public final boolean hasNext() throws TLException
  {
    return(!m_skipAll && getInputSequence().hasNext());
  }

  public final boolean next() throws TLException
  {
    boolean hasDocument = (!m_skipAll && getInputSequence().next());

    // The loop stops at the first accepted document, or returns false once the wrapped sequence
    // runs out.
    while(hasDocument)
    {
      CharArrayReference exactDocumentURI = ((TLXInputSequence) getInputSequence()).getInternalDocumentURI();

      if(m_filterSelector.filterNext(exactDocumentURI))
      {
        // invariant condition to the Iterator interface
        break;
      }

      hasDocument = getInputSequence().next();
    }

    return hasDocument;
  }
}
