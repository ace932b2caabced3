package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.tlx.predicate.PredicateSet;
import com.drabenix.xquery.tlx.streaming.StreamWrapper;

/**
 * Tracing wrapper. Every delegate casts m_inputSequence to AbstractDecoratorSequence, so the
 * wrapped sequence must stay of that type, or each call throws ClassCastException. Calls other
 * than hasNext, next, reset and storeAll, restrict included, pass through with no trace output.
 */
public class DecoratorSequenceTracer extends TLXSequenceWrapper implements DecoratorSequence {

  protected final TLXQueryState m_tlxQueryState;
  protected final TLXQueryLogger m_logger;

    
  /**
   * DecoratorSequenceTracer constructor.
   * @param decoratorSequence The underlying sequence.
   */
  public DecoratorSequenceTracer(AbstractDecoratorSequence decoratorSequence) {
    super(decoratorSequence);
    m_tlxQueryState = decoratorSequence.getQueryState();
    // The logger is read once, at construction. If the query state later holds a different logger,
    // entries still go to this one.
    m_logger = m_tlxQueryState.getLogger();
  }

  /**
   * Delegate the call to the inner sequence.
   * @return An axis index.
   */
  public final int getAxis() {
    return ((AbstractDecoratorSequence)m_inputSequence).getAxis();
  }

  /**
   * Delegate the call to the inner sequence.
   * @return Boolean value.
   */
  public final boolean isReverseAxis() {
    return ((AbstractDecoratorSequence)m_inputSequence).isReverseAxis();
  }
  
  /**
   * Do the restriction however no logging is done.
   * @param top
   * @param enclosingSequence
   * @param joinRestriction
   * @throws TLException
   */
  public void restrict(
    int top,
    InputSequence enclosingSequence,
    JoinRestriction joinRestriction)
    throws TLException {

    ((AbstractDecoratorSequence)m_inputSequence).restrict(
      top,
      enclosingSequence,
      joinRestriction);
  }

  /**
   * Do the hasNext() operation with logging around it.
   * @throws TLException
   */
  public final boolean hasNext() throws TLException {

    // If the wrapped call throws, the entry record is written but no exit record follows it.
    traceMethodEntry((AbstractDecoratorSequence) m_inputSequence, "hasNext");
    boolean result = m_inputSequence.hasNext();
    // The step index is read after the call, so it shows the peek node as hasNext left it.
    // m_peekNode and its m_index must be non-null here, or tracing throws NullPointerException.
    String stepIndex =
      ((AbstractDecoratorSequence)m_inputSequence).m_peekNode.m_index.toString();
    // The result is written as "true:<index>" or "false:<index>".
    if (result)
      traceMethodExit((AbstractDecoratorSequence) m_inputSequence, "hasNext", "true:"+stepIndex);
    else
      traceMethodExit((AbstractDecoratorSequence) m_inputSequence, "hasNext", "false:"+stepIndex);

    return result;
  }

  /**
   * Do the next() operation with logging around it.
   * @throws TLException
   */
  public final boolean next() throws TLException {

    traceMethodEntry((AbstractDecoratorSequence) m_inputSequence, "next");
    boolean result = m_inputSequence.next();
    // The context node index is logged only on success. On false the result is just "false".
    if (result) {
      traceMethodExit(
        (AbstractDecoratorSequence) m_inputSequence,
        "next",
        ((AbstractDecoratorSequence)m_inputSequence).m_contextNode.m_index.toString());
    } else {
      traceMethodExit((AbstractDecoratorSequence) m_inputSequence, "next", "false");
    }

    return result;
  }

  /**
   * Do the storeAll() operation with logging around it.
   * @throws TLException
   */
  public void storeAll(OutputSequence result, int resultCode) throws TLException {

    // If storeAll throws, the StoreAllEntry record has no matching StoreAllExit.
    traceStoreAllEntry((AbstractDecoratorSequence) m_inputSequence);
    m_inputSequence.storeAll(result, resultCode);
    traceStoreAllExit((AbstractDecoratorSequence) m_inputSequence);
  }

  /**
   * Delegate call to AbstractSequence.
   */
  public final boolean isDocumentRestricted() {
    return ((AbstractDecoratorSequence) m_inputSequence).isDocumentRestricted();
  }

  /**
   * Delegate call to AbstractSequence.
   */
  public void resetStream() {
    ((AbstractDecoratorSequence) m_inputSequence).resetStream();
  }

  /**
   * Delegate call to AbstractSequence.
   * @param streamWrapper
   */
  public void decorateStream(StreamWrapper streamWrapper) {
    ((AbstractDecoratorSequence) m_inputSequence).decorateStream(streamWrapper);
  }

  /**
   * Delegate call to AbstractSequence.
   * @throws TLException
   */
  public void resetContentStream() throws TLException {
    ((AbstractDecoratorSequence) m_inputSequence).resetContentStream();
  }

  /**
   * Delegate call to AbstractSequence.
   * @throws TLException
   */
  public void resetContentStream(Node contextNode) throws TLException {
    ((AbstractDecoratorSequence) m_inputSequence).resetContentStream(contextNode);
  }

  /**
   * Do the reset() operation with logging around it.
   * @throws TLException
   */
  public final void reset() throws TLException {

    traceMethodEntry((AbstractDecoratorSequence) m_inputSequence, "reset");
    m_inputSequence.reset();
    // Logged after reset, so the index shows the context node the reset left behind.
    traceMethodExit(
      (AbstractDecoratorSequence) m_inputSequence,
      "reset",
      ((AbstractDecoratorSequence)m_inputSequence).m_contextNode.m_index.toString());
  }

  /**
   * Delegate the call to AbstractSequence.
   */
  public int getPosition() {
    return ((AbstractDecoratorSequence) m_inputSequence).getPosition();
  }

  /**
   * Delegate the call to AbstractSequence.
   */
  public final TLXQueryState getQueryState() {
    return ((AbstractDecoratorSequence) m_inputSequence).getQueryState();
  }

  /**
   * Delegate the call to AbstractSequence.
   */
  public final JoinSequence getJoinSequence() {
    return ((AbstractDecoratorSequence) m_inputSequence).getJoinSequence();
  }

  /**
   * Delegate the call to AbstractSequence.
   */
  public final DecoratorSequence getParent() {
    return ((AbstractDecoratorSequence) m_inputSequence).getParent();
  }

  /**
   * Delegate the call to AbstractSequence.
   */
  public void refresh() throws TLException {
    ((AbstractDecoratorSequence) m_inputSequence).refresh();
  }

  /**
   * Delegate the call to AbstractSequence.
   */
  public final boolean isMany() {
    return ((AbstractDecoratorSequence) m_inputSequence).isMany();
  }

  /**
   * Delegate the call to AbstractSequence.
   */
  public final Node getContextNode() {
    return ((AbstractDecoratorSequence) m_inputSequence).getContextNode();
  }

  /**
   * Delegate the call to AbstractSequence.
   */
  public final SchemaIterator getNodes() {
    return ((AbstractDecoratorSequence) m_inputSequence).getNodes();
  }

  /**
   * Delegate the call to AbstractSequence.
   */
  public final SequenceProfile getSequenceProfile() {
    return ((AbstractDecoratorSequence) m_inputSequence).getSequenceProfile();
  }

  /**
   * Delegate the call to AbstractSequence.
   */
  public void associateJoin(JoinSequence joinSequence) {
    ((AbstractDecoratorSequence) m_inputSequence).associateJoin(joinSequence);
  }

  /**
   * Delegate the call to AbstractSequence.
   */
  public final int getStepIndex(int index) {
    return ((AbstractDecoratorSequence) m_inputSequence).getStepIndex(index);
  }

  /**
   * Delegate the call to AbstractSequence.
   */
  public final int getParentStepIndex(int index) {
    return ((AbstractDecoratorSequence) m_inputSequence).getParentStepIndex(index);
  }

  /**
   * Delegate the call to AbstractSequence.
   */
  public final PredicateSet getPredicateSet() {
    return ((AbstractDecoratorSequence) m_inputSequence).getPredicateSet();
  }

  /**
   * Each record takes a fresh number from getTraceEntry, so entry and exit records for one call
   * carry different numbers.
   */
  public final void traceMethodEntry(AbstractDecoratorSequence sequence, String method) {

    m_logger.log(
      "<EnterMethod>\n"
        + "  <Number>"
        + m_logger.getTraceEntry()
        + "</Number>\n"
        + "  <Object> "
        + TLXQueryLogger.getTraceClass(sequence)
        + "</Object>\n"
        + "  <Lexical>"
        + sequence.m_lexical
        + "</Lexical>\n"
        + "  <Method> "
        + method
        + "</Method>\n"
        + "</EnterMethod>\n");
  }

  public final void traceMethodExit(
    AbstractDecoratorSequence sequence,
    String method,
    String result) {

    m_logger.log(
      "<ExitMethod>\n"
        + "  <Number>"
        + m_logger.getTraceEntry()
        + "</Number>\n"
        + "  <Object>"
        + TLXQueryLogger.getTraceClass(sequence)
        + "</Object>\n"
        + "  <Lexical>"
        + sequence.m_lexical
        + "</Lexical>\n"
        + "  <Method>"
        + method
        + "</Method>\n"
        + "  <Result>"
        + result
        + "</Result>\n"
        + "</ExitMethod>\n");
  }

  /**
   * The context node is joined into the string as it is, so a null context shows up as "null".
   */
  public final void traceStoreAllEntry(AbstractDecoratorSequence sequence) {

    m_logger.log(
      "<StoreAllEntry>\n"
        + "  <Number>"
        + m_logger.getTraceEntry()
        + "</Number>\n"
        + "  <Object> "
        + TLXQueryLogger.getTraceClass(sequence)
        + "</Object>\n"
        + "  <Lexical>"
        + sequence.m_lexical
        + "</Lexical>\n"
        + "  <Context>"
        + sequence.getContextNode()
        + "</Context>\n"
        + "</StoreAllEntry>\n");
  }

  /**
   * The node must be non-null, because toString() is called on it directly.
   */
  public final void traceStoreEvent(Node node) {

    m_logger.log(
      "<StoreEvent>\n"
        + "  <Number>"
        + m_logger.getTraceEntry()
        + "</Number>\n"
        + "  <Node>"
        + node.toString()
        + "</Node>\n"
        + "</StoreEvent>\n");
  }

  public final void traceStoreAllExit(AbstractDecoratorSequence sequence) {

    m_logger.log(
      "<StoreAllExit>\n"
        + "  <Number>"
        + m_logger.getTraceEntry()
        + "</Number>\n"
        + "  <Object> "
        + TLXQueryLogger.getTraceClass(sequence)
        + "</Object>\n"
        + "  <Lexical>"
        + sequence.m_lexical
        + "</Lexical>\n"
        + "</StoreAllExit>\n");
  }
}
