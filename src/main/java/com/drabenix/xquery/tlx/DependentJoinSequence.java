package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.tlx.filter.FilterSelector;
import com.drabenix.xquery.tlx.fulltext.FullTextIndex;

/**
 * Join that shares the JXJoin and the TLXJoinQueryState of the JOIN[] sequence it depends on, and
 * registers itself with that shared state.
 */
public class DependentJoinSequence extends AbstractJoinSequence {

  /**
   * Constructors
   */
  public DependentJoinSequence (
    InputSequence dependentJoinSequence,
    QueryRuntime queryRuntime,
    int sequenceID,
    FilterSelector filterSelector,
    TLXFileHandle fileHandle,
    TLXPropertyHandler propertyHandler,
    TLXSchemaDefinition schemaDefinition,
    LoadOptions loadOptions,
    TranslatableURI resourceAddress,
    boolean useApplicationCache,
    FullTextIndex fullTextIndex)
    throws TLException {

    // --
    // -- Propagate the query state from the sequence from the directly
    // -- associated JOIN[] and share it with this join. In this case
    // -- multiple joins are sharing the same query state.
    // --
    super(
      queryRuntime, sequenceID, filterSelector,
    	((JoinSequence) dependentJoinSequence).getJoinQueryState().getJoin(),
      fileHandle, propertyHandler, schemaDefinition, loadOptions,
      resourceAddress, useApplicationCache, fullTextIndex);

      // The cast in the super() arguments runs first, so an argument that is not a JoinSequence
      // fails there with ClassCastException before this check.
      assert dependentJoinSequence instanceof JoinSequence
        : "DependentJoinSequence(): inputSequence is not a JoinSequence";

      m_joinQueryState = ((JoinSequence) dependentJoinSequence).getJoinQueryState();
      m_joinQueryState.register(this);
  }

  /**
   * Move the query state on to the next document.
   */
  public void reset() throws TLException {
    // Only the query state moves on. The shared native join is not reset here.
    m_tlxQueryState.nextDocument();
  }

  /**
   * Advance the decorated input sequence.
   */
  public boolean next() throws TLException {
    return getInputSequence().next();
  }

  /**
   * Always true; the end of the results is decided by the
   * enclosing join.
   */
  protected boolean nextNative() throws TLException {
    return true;
  }
  
  /**
   * Apply the join restriction to the tree of path expressions.
   * @param peekNode Not used; the restriction's global condition set is used instead.
   * @param joinRestriction The restriction required.
   */
  public void joinRestrict(int peekNode, JoinRestriction joinRestriction)
    throws TLException {

    ((DecoratorSequence)getInputSequence())
      .restrict(
        joinRestriction.getGlobalConditionSet(),
        getInputSequence(),
        joinRestriction);
  }
}
