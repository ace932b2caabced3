package com.drabenix.xquery.tlx.jni;

import com.drabenix.error.TLException;
import com.drabenix.server.tlx.TLXInitializer;

/**
 * This class implements Java JNI external method to TLX Join
 */
public class JXJoin
{
  /**
   * Native join pointer. It is 0 before creation and after release. Every method except getHandle
   * and the no-argument execute asserts that it is nonzero.
   */
  private long m_object;

  /**
   * Runs once when the class loads, before any constructor reaches createObject. A failure is
   * printed and swallowed, so class loading still completes.
   */
  static
  {
    try
    {
      TLXInitializer.initialize();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Create new InputTLX Join
   */
  public JXJoin(int interruptCheckCount, boolean m_isServer) throws TLException
  {
    m_object = createObject(interruptCheckCount, m_isServer);
  }

  /**
   * Create new InputTLX Join
   */
  public JXJoin() throws TLException
  {
    // Interrupt check count 0 and non-server mode.
    m_object = createObject(0, false);
  }

  public final long getHandle() { return m_object; }

  /**
   * Destructor for our C object.  Must be called explicitly.
   *
   */
  public final void release() throws TLException
  {
    // Call once only. The handle is zeroed afterwards, so a second release or any later call trips
    // the assertions.
    assert(m_object != 0): "JXJoin::release(): m_object is not initialized.";
    deleteNativeObject(m_object);
    m_object = 0;
  }

  /**
   * Executes TLX Native Join
   *
   * @param channelSize TLX channel size
   * @return <tt>true</tt> if join operation has been successfully executed
   * @throws TLException TLX Execution exception
   */
  public final boolean execute(int channelSize, boolean m_isServer) throws TLException
  {
    assert(m_object != 0): "JXJoin::execute(): m_object is not initialized.";

    return execute(m_object, channelSize, m_isServer);
  }

  public final boolean execute() throws TLException
  {
    // Same as execute(0, false), but without the handle assertion.
    return execute(m_object, 0, false);
  }

  public final int join(int pathIndex1, int pathIndex2, int sequenceId1, int sequenceId2, String URI1, String URI2, int fieldNumber1, int fieldNumber2, int op, String URI3, String URI4, int predicateType1, int predicateType2) throws TLException
  {
    assert(m_object != 0): "JXJoin::join(): m_object is not initialized.";

    return join(m_object, pathIndex1, pathIndex2, sequenceId1, sequenceId2, URI1, URI2, fieldNumber1, fieldNumber2, op, URI3, URI4, predicateType1, predicateType2);
  }

  /**
   * Returns next portion of data being fetched from TLX native layer.
   * @return <tt>true</tt> if next portion of data was fetched
   */
  public final boolean next() throws TLException
  {
    assert(m_object != 0): "JXJoin::next(): m_object is not initialized.";

    return next(m_object);
  }

  public final int prepare() throws TLException
  {
    assert(m_object != 0): "JXJoin::prepare(): m_object is not initialized.";

    // Always passes 1 for the validate argument of the native prepare.
    return prepare(m_object, 1);
  }

  public final int register(JXQuery query) throws TLException
  {
    assert(m_object != 0): "JXJoin::prepare(): m_object is not initialized.";

    return register(m_object, query.getHandle());
  }

  public final void reset() throws TLException
  {
    assert(m_object != 0): "JXJoin::reset(): m_object is not initialized.";

    reset(m_object);
  }

  /**
   * This method creates new TLX Join Object.
   *
   * @return returns java pointer to the Join native TLX object.
   * @throws TLException TLX Exception.
   */
  private native long createObject(int interruptCheckCount, boolean m_isServer) throws TLException;

  /**
   * This method destroyes JNI TLX Join Object.
   * @param object java pointer to the native TLX Join object.
   * @throws TLException TLX Exception.
   */
  private native void deleteNativeObject(long object) throws TLException;

  /**
   * This method executes Join.
   *
   * @param join binded <tt>HANDLE</tt> to the Join object.
   * @param channelSize a channel size
   * @return returns <tt>true</tt> if execution of the Join has been successfully completed
   * @throws TLException TLX Exception
   */
  private native boolean execute(long join, int channelSize, boolean m_isServer) throws TLException;

  private native int join(long join, int pathIndex1, int pathIndex2, int sequenceId1, int sequenceId2, String URI1, String URI2, int fieldNumber1, int fieldNumber2, int op, String URI3, String URI4, int predicateType1, int predicateType2) throws TLException;

  /**
   * Returns next portion of data being fetched from Join in TLX layer.
   *
   * @param join binded <tt>HANDLE</tt> to the TLX Join.
   * @return <tt>true</tt> if next portion of data has been fetched
   * @throws TLException TLX Exception
   */
  private native boolean next(long join) throws TLException;

  private native int prepare(long join, int validate) throws TLException;

  private native int register(long join, long query) throws TLException;

  private native void reset(long join) throws TLException;
}
