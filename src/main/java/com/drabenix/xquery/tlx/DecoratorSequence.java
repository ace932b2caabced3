package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.tlx.predicate.PredicateSet;
import com.drabenix.xquery.tlx.streaming.StreamWrapper;

/**
 * Contract for the sequences in a tree of axis steps. AbstractJoinSequence casts the sequence it
 * creates or loads to this type and calls associateJoin before wrapping it in a
 * JoinDecoratorSequence. DependentJoinSequence.joinRestrict passes the restriction's global
 * condition set as the peek node argument of restrict. DecoratorSequenceTracer implements the
 * interface by delegating every call to an AbstractDecoratorSequence and writing trace entries
 * around hasNext, next, reset and storeAll.
 */
public interface DecoratorSequence extends TLXSequence {

  /**
   * Returns the axis used by the sequence.
   * @return An axis.
   */
  public int getAxis();

  /**
   * to identify the reverse axis
   * @return Boolean value if axis is reverse.
   */
  public boolean isReverseAxis();

  /**
   * @return The query state.
   */
  public TLXQueryState getQueryState();

  /**
   * @return The context node for iteration.
   */
  public Node getContextNode();

  /**
   * @return The profile for the entire sequence.
   */
  public SequenceProfile getSequenceProfile();

  /**
   * @param stepIndex
   * @return The loop step to use for context
   * retrieval.
   */
  public int getStepIndex(int stepIndex);

  /**
   * @param stepIndex
   * @return The parent step index relative to
   * the step indexed.
   */
  public int getParentStepIndex(int stepIndex);

  /**
   * @return The parent sequence or null.
   */
  public DecoratorSequence getParent();

  /**
   * @return True if the sequence produces multiple
   * results for a single context.
   */
  public boolean isMany();

  /**
   * @return The phrase sets which are used for
   * predicate evaluation.
   */
  public PredicateSet getPredicateSet();

  /**
   * @return The context position defining the
   * axis index.
   */
  public int getPosition();

  /**
   * @return The join associated with the sequence
   * tree.
   */
  public JoinSequence getJoinSequence();

  /**
   * Associate the sequence to the join sequence.
   * @param joinSequence
   */
  public void associateJoin(JoinSequence joinSequence);

  /**
   * Reset the stream and any properties
   * necessary to continue execution.
   */
  public void resetStream();

  /**
   * Decorate the stream to capture results from
   * the start node.
   * @param streamWrapper
   */
  public void decorateStream(StreamWrapper streamWrapper);

  /**
   * Reset the content stream.
   * @throws TLException
   */
  public void resetContentStream() throws TLException;

  /**
   * Reset the content stream with a new context node.
   * @param contextNode
   * @throws TLException
   */
  public void resetContentStream(Node contextNode) throws TLException;

  /**
   * Refresh is used to repair the position set without
   * running the join sequence one more time.
   * @throws TLException
   */
  public void refresh() throws TLException;

  /**
   * Apply the join restriction to the sequence for global
   * filering.
   * @param peekNode The peek node carried from the current step.
   * @param axisSequence The current axis sequence.
   * @param joinRestriction The restriction being applied.
   * @throws TLException
   */
  public void restrict(int peekNode, InputSequence axisSequence, JoinRestriction joinRestriction)
    throws TLException;

  /**
   * @return True if the document index data is global and
   * not local for the given sequence.
   */
  public boolean isDocumentRestricted();
}
