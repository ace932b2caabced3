package com.drabenix.xquery.tlx.jni;

import com.drabenix.error.TLException;

/**
 * This class implements Java JNI external method to TLX Stage 2 Join Query
 */
public class JXJoinQuery extends JXQuery
{
  /**
   * Caller-assigned id, kept only for getJoinQueryId. It is never passed to native code.
   */
  private int m_joinQueryId;

  public JXJoinQuery(int defaultNamespaceId, long pickFileHandle) throws TLException
  {
    super(defaultNamespaceId);
    // m_object is assigned after the superclass constructor has run, so the native query is the
    // one built from the pick file handle.
    m_object = createObjectFromPickFile(defaultNamespaceId, pickFileHandle);
  }

  public final void setJoinQueryId(int id)
  {
    m_joinQueryId = id;
  }

  public final int getJoinQueryId() { return m_joinQueryId; }

  /**
   * Adds a join condition to the stage2 Join Query.
   *
   * @param leftStep left step index
   * @param rightStep right step index
   * @param opType operation type
   * @throws TLException TLX Execution exception.
   */
  public void addJoinCondition(int leftStep, int rightStep, int opType) throws TLException
  {
    assert(m_object != 0): "JXJoinQuery::addJoinCondition(): m_object is not initialized.";

    // The boolean result from native code is dropped. Failures reach the caller only as
    // TLException.
    addJoinCondition(m_object, leftStep, rightStep, opType);
  }

  /**
   * This method destroyes JNI TLX Stage-2 JoinQuery Object.
   */
  @Override
  public void deleteNativeObject()
  {
    // Frees the native object. m_object keeps its old value afterwards.
    deleteNativeObject(m_object);
  }

  /**
   * This method adds Join Condition to the Join Query.
   *
   * @param query pointer to the native TLX Stage-2 JoinQuery object.
   * @param leftStep left step index
   * @param rightStep right step index
   * @param opType operation type
   * @return returns <tt>true</tt> if method has been successfully executed.
   * @throws TLException TLX Exception
   */
  private native boolean addJoinCondition(long query, int leftStep, int rightStep, int opType) throws TLException;

  /**
   * The two addStep overloads differ only in the type of the last parameter: boolean here, int for
   * the parent overload. The argument type therefore decides whether a step is attached to a root
   * sequence or to a parent step. Neither overload asserts m_object.
   */
  @Override
  public final int addStep(int rootSequenceId, int nameId, int kind, boolean inExpression)
  {
    return addStep(m_object, rootSequenceId, nameId, kind, inExpression);
  }

  /**
   * parent is the index of an existing step, as returned by an earlier addStep. The result is the
   * new step's index.
   */
  @Override
  public final int addStep(int axis, int nameId, int kind, int parent)
  {
    return addStepUnderParent(m_object, axis, nameId, kind, parent);
  }

  /**
   * This method adds StepDefinition ([rootSequenceId] [nameId] [kind] [true]) to the query
   * and returns index of step in the query.
   *
   * @param joinQueryPtr pointer to the native TLX Stage-2 JoinQuery object.
   * @param rootSequenceId query root sequence index
   * @param nameId name identifier
   * @param kind step kind
   * @param inExpression step flag
   * @return returns index of the added node in the query.
   */
  private native int addStep(long joinQueryPtr, int rootSequenceId, int nameId, int kind, boolean inExpression);

  /**
   * This method adds StepDefinition ([axisValue] [nameId] [kind] [parent]) to the query
   * and returns index of step in the query.
   *
   * @param joinQueryPtr pointer to the native TLX Stage-2 JoinQuery object.
   * @param axis input axis index
   * @param nameId name identifier
   * @param kind step kind
   * @param parent index of parent step
   * @return returns index of the added node in the query.
   */
  private native int addStepUnderParent(long joinQueryPtr, int axis, int nameId, int kind, int parent);

  /**
   * This method destroyes JNI TLX Stage-2 JoinQuery Object.
   *
   * @param object java pointer to the native TLX Stage-2 JoinQuery object.
   */
  @Override
  public native void deleteNativeObject(long object);

  /**
   * This method creates JNI TLX JoinQuery object from pickFile prepared by Java TLC Join.
   *
   * @param defaultNamespaceId default namespace id
   * @param pickFileHandle handle to the TLX binary pickFile of the Join
   * @return handle to the native Join Query object
   * @throws TLException TLX Exception.
   */
  private native long createObjectFromPickFile(int defaultNamespaceId, long pickFileHandle) throws TLException;
}
