package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.tlx.filter.FilterSelector;
import com.drabenix.xquery.tlx.fulltext.FullTextIndex;
import com.drabenix.xquery.tlx.jni.JXJoin;
import com.drabenix.xquery.tlx.jni.JXJoinQuery;

/**
 * Base of the JOIN[] sequences. The constructor registers this sequence's JX query with the given
 * JXJoin. Subclass constructors must assign m_joinQueryState, because the inherited methods hand
 * it to every JoinDecoratorSequence they build.
 */
public abstract class AbstractJoinSequence extends TLXInputSequence implements JoinSequence {

  // --
  // -- A TLXJoinQueryState object is created upon instantiation of a joined
  // -- expression; it allows the tree of axis sequence to locate the in-scope
  // -- JOIN[] sequence when required.
  // --
  protected TLXJoinQueryState m_joinQueryState;
  protected JXJoin m_jxJoin;

  /**
   * Constructors
   */
  public AbstractJoinSequence(
    QueryRuntime queryRuntime,
    int sequenceID,
    FilterSelector filterSelector,
    JXJoin jxJoin,
    TLXFileHandle fileHandle,
    TLXPropertyHandler propertyHandler,
    TLXSchemaDefinition schemaDefinition,
    LoadOptions loadOptions,
    TranslatableURI resourceAddress,
    boolean useApplicationCache,
    FullTextIndex fullTextIndex)
    throws TLException {

    super(
      queryRuntime, sequenceID, fileHandle, propertyHandler,
      XML_QUERY_FACTORY.acquireXMLJoinQuery(sequenceID, fileHandle.getHandle()),
      schemaDefinition, loadOptions,resourceAddress,useApplicationCache, fullTextIndex);

      assert jxJoin != null : "The JXJoin object may not be null.";
      m_tlxQueryState.setFilterSelector(filterSelector);
      m_jxJoin = jxJoin;
      // This has to follow super(), which creates m_jxQuery as a join query. The id returned by
      // register is stored on that query, and getJoinQueryId reads it back from there.
      int joinQueryId=m_jxJoin.register(m_jxQuery);
      ((JXJoinQuery)m_jxQuery).setJoinQueryId(joinQueryId);
  }

  /**
   * Create a input sequence.
   */
  public final void create(
    String contentToIndex,
    int xmlOptions,
    int htmlOptions,
    boolean btreeIndex)
    throws TLException {

    // The sequence that super.create builds must be a DecoratorSequence. It is told about this
    // join before it is wrapped, because line 64 replaces m_inputSequence with the wrapper.
    super.create(contentToIndex, xmlOptions, htmlOptions, btreeIndex);
    ((DecoratorSequence) getInputSequence()).associateJoin(this);
    m_inputSequence =
      new JoinDecoratorSequence(m_tlxQueryState, m_joinQueryState, getInputSequence());
  }

  public InputSequence load(
    String path,
    int fileCacheSize,
    int schemaHintFileSize,
    boolean convertEncoding,
    boolean useApplicationCache)
    throws TLException {

    DecoratorSequence inputSequence =
      (DecoratorSequence) super.load(
        path,
        fileCacheSize,
        schemaHintFileSize,
        convertEncoding,
        useApplicationCache);

    // Unlike create(), this returns the wrapper and leaves m_inputSequence as it is.
    inputSequence.associateJoin(this);

    return new JoinDecoratorSequence(m_tlxQueryState, m_joinQueryState, inputSequence);
  }

  /**
   * Get join object for the join query. Multiple join sequences for the same
   * JOIN[] expressin share a JXJoin object amongst them. 
   */
  public final TLXJoinQueryState getJoinQueryState() {

    // Null until a subclass constructor assigns it. A dependent join returns the same object as
    // the join it depends on.
    return m_joinQueryState;
  }

  /**
   * Get the id of the join query.
   */
  public final int getJoinQueryId() {

    return getJXQuery().getJoinQueryId();
  }

  /**
   * Get TL/X query object.
   */
  public JXJoinQuery getJXQuery() {

    return (JXJoinQuery) m_jxQuery;
  }

  /**
   * Get TL/X join object.
   */
  public JXJoin getJXJoin() {

    return m_jxJoin;
  }

  /**
   * @return The query state.
   */
  public final TLXQueryState getQueryState() {
    return m_tlxQueryState;
  }

}
