package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.tlx.filter.FilterSelector;
import com.drabenix.xquery.tlx.fulltext.FullTextIndex;
import com.drabenix.xquery.tlx.jni.JXJoin;

/**
 * Join that creates and owns its own JXJoin and TLXJoinQueryState, and records itself in that
 * state as the independent sequence.
 */
public class IndependentJoinSequence extends AbstractJoinSequence {

  /**
   * Constructors
   */
  public IndependentJoinSequence (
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
    // -- An independent join owns a new JXJoin object and its own
    // -- join query state.
    // --
    super(
      queryRuntime, sequenceID, filterSelector,
      new JXJoin(),
      fileHandle, propertyHandler, schemaDefinition, loadOptions,
      resourceAddress, useApplicationCache, fullTextIndex);

    // --
    // -- Indicate that the join sequence is an independent one.
    // --
    m_joinQueryState = new TLXJoinQueryState(m_jxJoin);
    m_joinQueryState.setIndependentJoinSequence(this);
  }

  /**
   * Reset the join query invoking the native call.
   */
  public void reset() throws TLException {
    // A TLException from the native reset is passed on, so the caller does not continue with a
    // join that was not reset.
    m_jxJoin.reset();
  }

  public boolean next() throws TLException {

    // Whenever m_isInitialized is false, the native join is prepared and executed before the
    // inherited next() runs.
    if (!m_isInitialized) {
      m_jxJoin.prepare();
      m_jxJoin.execute();
    }

    return super.next();
  }

    /**
     * Join restriction is not supported for an independent join sequence.
     * @param peekNode The peek node carried from the current step.
     * @param joinRestriction The restriction required.
     */
    public void joinRestrict(int peekNode, JoinRestriction joinRestriction)
      throws TLException{
      throw new UnsupportedOperationException("IndependentJoinSequence::joinRestrict()");
    }


  protected boolean nextNative() throws TLException {
    // The native join decides where the results end. Dependent joins return true here and rely on
    // this one.
    return m_jxJoin.next();
  }

  protected void releaseNative() throws TLException {
    m_jxJoin.release();
  }
}
