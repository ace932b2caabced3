/*
 * Holds the native handle of an XML result and bridges to native code: it creates tokens, encodes
 * node indexes into bytes, and fetches characters or bytes into caller arrays. Most character
 * methods follow one pattern. If the StreamProfile reports the index exhausted, native code is
 * skipped and -1 stands for the count; otherwise the native method fills the array region and a
 * profile buffer. In both cases profile.attach then receives the offset, index, count and that
 * buffer. The binary and namespace methods skip both the profile check and attach. One profile
 * buffer and one index buffer are reused by every call, so concurrent calls on one instance would
 * overwrite each other's scratch data.
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.nio.NativeByteBuffer;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.TLXQueryState;

public class JXMLResultStream {

    /**
     * Passed as the first argument of every native method; the constructor asserts only that it is
     * non-zero.
     */
    private final long m_handle;
    /**
     * Written by each native call and handed straight to StreamProfile.attach; the next call
     * overwrites its contents.
     */
    private final char[] m_profileBuffer;
    /**
     * Sized for two four-byte ints and two two-byte shorts, 4+4+2+2 = 12 bytes, and rewritten by
     * toNative on every call.
     */
    private final NativeByteBuffer m_indexBuffer;

    public JXMLResultStream(long handle) {
        assert (handle != 0) : "JXMLResultStream(): handle is null.";

        m_handle = handle;
        m_profileBuffer = new char[32];
        // index, fraction, field and position as passed to native code
        m_indexBuffer = new NativeByteBuffer(12);
    }

    public void initialize(TLXQueryState tlxQueryState, int nodeStackDepth) throws TLException {
        assert (tlxQueryState != null) : "JXMLResultStream::initialize(): tlxQueryState is null.";

        // Clamps the stack depth to at least 3: a request of 1 becomes 3, while 5 stays 5.
        initialize(m_handle, Math.max(nodeStackDepth, 3), tlxQueryState.getDepthTable());
    }

    public int streamContext(long token, int step, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) throws TLException {
        // On the exhausted path attach still runs, with -1 and whatever the profile buffer held
        // from the previous native call.
        int streamed = profile.isExhausted(index) ? -1 :
            streamContext(m_handle, token, step, toNative(index), array, offset, length, m_profileBuffer);
        profile.attach(offset, index, streamed, m_profileBuffer);
        return streamed; 
    }

    public int streamContextMulti(long token, int step, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) throws TLException {
        int streamed = profile.isExhausted(index) ? -1 :
            streamContextMulti(m_handle, token, step, toNative(index), array, offset, length, m_profileBuffer);
        profile.attach(offset, index, streamed, m_profileBuffer);
        return streamed; 
    }

    public int streamChildContextMulti(long token, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) 
    throws TLException {
        int streamed = profile.isExhausted(index) ? -1 :
            streamChildContextMulti(m_handle, token, toNative(index), array, offset, length, m_profileBuffer);
        profile.attach(offset, index, streamed, m_profileBuffer);
        return streamed; 
    }

    public int streamContextByStep(long token, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) 
    throws TLException {
        int streamed = profile.isExhausted(index) ? -1 :
            streamContextByStep(m_handle, token, toNative(index), array, offset, length, m_profileBuffer);
        profile.attach(offset, index, streamed, m_profileBuffer);
        return streamed; 
    }

    public int streamComplete(long token, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) throws TLException {
        int streamed = profile.isExhausted(index) ? -1 :
            streamComplete(m_handle, token, toNative(index), array, offset, length, m_profileBuffer);
        profile.attach(offset, index, streamed, m_profileBuffer);
        return streamed; 
    }

    public int streamProlog(long token, int step, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) throws TLException {
        int streamed = profile.isExhausted(index) ? -1 :
            streamProlog(m_handle, token, step, toNative(index), array, offset, length, m_profileBuffer);
        profile.attach(offset, index, streamed, m_profileBuffer);
        return streamed; 
    }

    /**
     * streamAll, streamAtomize and streamContentMulti take step after the index, while
     * streamContext, streamContextMulti, streamProlog and streamContent take it before; each
     * private native keeps the same order as its wrapper.
     */
    public int streamAll(long token, NodeIndex index, int step, char[] array, int offset, int length, StreamProfile profile) throws TLException {
        int streamed = profile.isExhausted(index) ? -1 :
            streamAll(m_handle, token, toNative(index), step, array, offset, length, m_profileBuffer);
        profile.attach(offset, index, streamed, m_profileBuffer);
        return streamed; 
    }

    public int streamAtomize(long token, NodeIndex index, int step, char[] array, int offset, int length, StreamProfile profile) throws TLException {
        int streamed = profile.isExhausted(index) ? -1 :
            streamAtomize(m_handle, token, toNative(index), step, array, offset, length, m_profileBuffer);
        profile.attach(offset, index, streamed, m_profileBuffer);
        return streamed; 
    }

    public int streamContent(long token, int step, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) throws TLException {
        int streamed = profile.isExhausted(index) ? -1 :
            streamContent(m_handle, token, step, toNative(index), array, offset, length, m_profileBuffer);
        profile.attach(offset, index, streamed, m_profileBuffer);
        return streamed; 
    }

    public int streamAttributes(long token, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) throws TLException {
        int streamed = profile.isExhausted(index) ? -1 :
            streamAttributes(m_handle, token, toNative(index), array, offset, length, m_profileBuffer);
        profile.attach(offset, index, streamed, m_profileBuffer);
        return streamed; 
    }

    public int streamContentByStep(long token, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) 
    throws TLException {
        int streamed = profile.isExhausted(index) ? -1 :
            streamContentByStep(m_handle, token, toNative(index), array, offset, length, m_profileBuffer);
        profile.attach(offset, index, streamed, m_profileBuffer);
        return streamed; 
    }

    public int streamContentMulti(long token, NodeIndex index, int step, char[] array, int offset, int length, StreamProfile profile) 
    throws TLException {
        int streamed = profile.isExhausted(index) ? -1 :
            streamContentMulti(m_handle, token, toNative(index), step, array, offset, length, m_profileBuffer);
        profile.attach(offset, index, streamed, m_profileBuffer);
        return streamed; 
    }

    public int streamBinary(long token, NodeIndex index, byte[] array) throws TLException {
        // Fills the whole byte array from position 0; there is no exhaustion check, and the
        // profile buffer is written but not attached anywhere.
        return streamBinary(m_handle, token, toNative(index), array, 0, array.length, m_profileBuffer); 
    }

    public int streamBinaryMulti(long token, NodeIndex index, byte[] array) throws TLException {
        return streamBinaryMulti(m_handle, token, toNative(index), array, 0, array.length, m_profileBuffer); 
    }

    public int streamBinaryByStep(long token, NodeIndex index, byte[] array) throws TLException {
        return streamBinaryByStep(m_handle, token, toNative(index), array, 0, array.length, m_profileBuffer); 
    }

    /**
     * Unlike most stream methods, this one and streamChildrenMulti declare no TLException,
     * matching their native declarations.
     */
    public int streamChildren(long token, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) {
        int streamed = profile.isExhausted(index) ? -1 :
            streamChildren(m_handle, token, toNative(index), array, offset, length, m_profileBuffer);
        profile.attach(offset, index, streamed, m_profileBuffer);
        return streamed; 
    }

    public int streamChildrenMulti(long token, NodeIndex index, char[] array, int offset, int length, StreamProfile profile) {
        int streamed = profile.isExhausted(index) ? -1 :
            streamChildrenMulti(m_handle, token, toNative(index), array, offset, length, m_profileBuffer);
        profile.attach(offset, index, streamed, m_profileBuffer);
        return streamed; 
    }

    public int streamNamespaces(long token, CharArrayReference arrayReference) throws TLException {
        // The target region comes from the reference's array, offset and length; no profile is
        // consulted or attached.
        return streamNamespaces(m_handle, token, arrayReference.getArray(), arrayReference.getOffset(), arrayReference.getLength(), m_profileBuffer);
    }

    public final long createToken(int includeTest) throws TLException {
        // The returned long is an opaque native token that the stream methods take as an argument
        // and releaseToken gives back.
        return createToken(m_handle, includeTest);
    }

    public final long createStepToken(int includeTest) throws TLException {
        return createStepToken(m_handle, includeTest);
    }

    public final long createMultiToken(int[] includeTests) throws TLException {
        // Takes several include tests where createToken and createStepToken take one.
        return createMultiToken(m_handle, includeTests);
    }

    public void releaseToken(long token) throws TLException {
        releaseToken(m_handle, token);
    }

    public native void releaseToken(long handle, long token) throws TLException;

    public native void delete(long handle) throws TLException;

    private byte[] toNative(NodeIndex index) {
        // Clears and rewrites the shared buffer, then returns its backing array; the same array
        // comes back every time, so the encoded bytes hold only until the next call.
        m_indexBuffer.clear();
        m_indexBuffer.appendInt(index.getIndex());
        m_indexBuffer.appendInt(index.getFraction());
        m_indexBuffer.appendShort(index.getField());
        m_indexBuffer.appendShort(index.getPosition());
        return m_indexBuffer.getArray();
    }

    private native long createToken(long handle, int includeTest) throws TLException;

    private native long createStepToken(long handle, int includeTest) throws TLException;

    private native long createMultiToken(long handle, int[] includeTests) throws TLException;

    private native int streamContext(long handle, long token, int step, byte[] index, char[] array, int offset, int length, char[] profile)
    throws TLException;

    private native int streamContextMulti(long handle, long token, int step, byte[] index, char[] array, int offset, int length, char[] profile)
    throws TLException;

    private native int streamChildContextMulti(long handle, long token, byte[] index, char[] array, int offset, int length, char[] profile)
    throws TLException;

    private native int streamComplete(long handle, long token, byte[] index, char[] array, int offset, int length, char[] profile)
    throws TLException;

    private native int streamProlog(long handle, long token, int step, byte[] index, char[] array, int offset, int length, char[] profile)
    throws TLException;

    private native int streamAll(long handle, long token, byte[] index, int step, char[] array, int offset, int length, char[] profile)
    throws TLException;

    private native int streamAtomize(long handle, long token, byte[] index, int step, char[] array, int offset, int length, char[] profile)
    throws TLException;

    private native int streamBinary(long handle, long token, byte[] index, byte[] array, int offset, int length, char[] profile)
    throws TLException;

    private native int streamBinaryMulti(long handle, long token, byte[] index, byte[] array, int offset, int length, char[] profile)
    throws TLException;

    private native int streamBinaryByStep(long handle, long token, byte[] index, byte[] array, int offset, int length, char[] profile)
    throws TLException;

    private native int streamContentMulti(long handle, long token, byte[] index, int step, char[] array, int offset, int length, char[] profile)
    throws TLException;

    private native int streamContextByStep(long handle, long token, byte[] index, char[] array, int offset, int length, char[] profile)
    throws TLException;

    private native int streamContent(long handle, long token, int step, byte[] index, char[] array, int offset, int length, char[] profile)
    throws TLException;

    private native int streamAttributes(long handle, long token, byte[] index, char[] array, int offset, int length, char[] profile)
    throws TLException;

    private native int streamContentByStep(long handle, long token, byte[] index, char[] array, int offset, int length, char[] profile)
    throws TLException;

    private native int streamChildren(long handle, long token, byte[] index, char[] array, int offset, int length, char[] profile);

    private native int streamChildrenMulti(long handle, long token, byte[] index, char[] array, int offset, int length, char[] profile);

    private native int streamNamespaces(long handle, long token, char[] array, int offset, int length, final char[] profile)
    throws TLException;

    private native void initialize(long handle, int nodeStackDepth, int[] depthTable);
}
