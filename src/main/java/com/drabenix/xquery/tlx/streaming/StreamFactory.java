/*
 * Declares the single factory method that builds a NativeStream for a decorator sequence from its
 * predicate set, query state and sequence profile.
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.xquery.tlx.DecoratorSequence;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXQueryState;
import com.drabenix.xquery.tlx.predicate.PredicateSet;

public interface StreamFactory {
  NativeStream create
      (DecoratorSequence sequence,
       PredicateSet predicateSet,
       TLXQueryState queryState,
       SequenceProfile streamProfile);
}
