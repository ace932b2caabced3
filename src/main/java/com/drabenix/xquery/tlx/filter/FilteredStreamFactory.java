/*
 * Decorates another StreamFactory so that each NativeStream it creates is wrapped in a
 * FilteredNativeStream. Every stream built by one factory shares the same FilterSelector.
 */
package com.drabenix.xquery.tlx.filter;

import com.drabenix.xquery.tlx.DecoratorSequence;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXQueryState;
import com.drabenix.xquery.tlx.predicate.PredicateSet;
import com.drabenix.xquery.tlx.streaming.NativeStream;
import com.drabenix.xquery.tlx.streaming.StreamFactory;

public class FilteredStreamFactory implements StreamFactory
{
  private final StreamFactory m_streamFactory;
  private final FilterSelector m_filterSelector;

  public FilteredStreamFactory(StreamFactory streamFactory, FilterSelector filterSelector)
  {
    m_streamFactory = streamFactory;
    m_filterSelector = filterSelector;
  }

  public NativeStream create(DecoratorSequence decoratorSequence, PredicateSet predicateSet, TLXQueryState queryState, SequenceProfile sequenceProfile)
  {
    // The inner factory receives the arguments unchanged. The wrapper's assertions reject a null
    // inner stream or a null selector.
    return new FilteredNativeStream(
        sequenceProfile,
        m_streamFactory.create(decoratorSequence, predicateSet, queryState, sequenceProfile),
        m_filterSelector);
  }
}
