package com.drabenix.xquery.tlx.jni;

import com.drabenix.error.TLException;
import com.drabenix.util.nio.NativeByteBuffer;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.streaming.StreamProfile;

/**
 * This is the JNI Interface to the TLX Stage 2 node cursor.
 */
public class JXNodeCursor
{
  /**
   * 0 after release.
   */
  private long m_handle;
  private final char[] m_profileBuffer;
  private final NativeByteBuffer m_indexBuffer;

  /**
   * Creates JNI interface for the node cursor
   *
   * @param handle native cursor handle
   */
  public JXNodeCursor(long handle)
  {
    assert(handle != 0): "JXNodeCursor(): handle is null.";

    m_handle = handle;
    // Scratch buffers are reused on every call, so one cursor must not stream on two threads at
    // once. The profile buffer is filled by the native call and read by attach straight
    // afterwards.
    m_profileBuffer = new char[32];
    // 12 bytes: two ints (index, fraction) plus two shorts (field, position), as written by
    // toNative.
    m_indexBuffer = new NativeByteBuffer(12);
  }

  public long getHandle() { return m_handle; }

  /**
   * This method translates <tt>JNI TLX NodeCursor::Stream(,,,)</tt>
   * into the native JNI method.
   *
   */
  public final int stream(NodeIndex index, char[] b, int offset, int length, StreamProfile profile) throws TLException
  {
    // The same offset goes to attach, so the profile describes the data the native call just wrote
    // at b[offset].
    int nodeType = stream(m_handle, toNative(index), b, offset, length, m_profileBuffer);

    profile.attach(offset, index, nodeType, m_profileBuffer);

    return nodeType;
  }

  /**
   * This method translates <tt>JNI TLX NodeCursor::Stream(,,,)</tt>
   * into the native JNI method.
   *
   */
  public final int stream(NodeIndex index, byte[] b, int offset, int length, StreamProfile profile) throws TLException
  {
    int nodeType = stream(m_handle, toNative(index), b, offset, length, m_profileBuffer);

    profile.attach(offset, index, nodeType, m_profileBuffer);

    return nodeType;
  }

  /**
   * Closes the Stream buffer.
   */
  public final void close() throws TLException
  {
    close(m_handle);
  }

  public final void release() throws TLException
  {
    release(m_handle);
    // getHandle returns 0 from now on.
    m_handle = 0;
  }

  // packs the node index into the native layout: index, fraction, field, position
  public final byte[] toNative(NodeIndex index)
  {
    m_indexBuffer.clear();
    m_indexBuffer.appendInt(index.getIndex());
    m_indexBuffer.appendInt(index.getFraction());
    m_indexBuffer.appendShort(index.getField());
    m_indexBuffer.appendShort(index.getPosition());

    return m_indexBuffer.getArray();
  }

  /**
   * This method translates <tt>JNI TLX NodeCursor::Stream(,,,)</tt>
   * into the native JNI method.
   *
   * @param interfacePtr pointer to the C++ object
   * @param index node index
   * @param array data array
   * @return returns type of node just stremed
   * @throws TLException
   */
  private native int stream(long interfacePtr, byte[] index, char[] array, int offset, int length, char[] streamProfile) throws TLException;

  /**
   * This method translates <tt>JNI TLX NodeCursor::Stream(,,,)</tt>
   * into the native JNI method.
   *
   * @param interfacePtr pointer to the C++ object
   * @param index node index
   * @param array data array
   * @return returns type of node just stremed
   * @throws TLException
   */
  private native int stream(long interfacePtr, byte[] index, byte[] array, int offset, int length, char[] streamProfile) throws TLException;

  /**
   * Closes the Stream buffer.
   */
  private native void close(long p) throws TLException;

  /**
   * releases C++ instance and frees memory
   */
  private native void release(long p) throws TLException;
}
