package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.canonical.CanonicalData;

/**
 * This is the base class of a native stream wrapper.
 *
 */
public abstract class AbstractStreamWrapper extends AbstractNativeStream implements StreamWrapper
{
	/**
	 * Null after the one-argument constructor until decorate() supplies a stream. Every delegating
	 * method dereferences it.
	 */
	protected NativeStream m_stream;

	protected AbstractStreamWrapper(SequenceProfile sequenceProfile)
	{
		// Leaves m_stream unset, so decorate() must come before any delegated call.
		super(sequenceProfile);
	}

	protected AbstractStreamWrapper(SequenceProfile sequenceProfile, NativeStream stream)
	{
		super(sequenceProfile);

		assert stream != null : "AbstractStreamWrapper(): stream is null.";

		m_stream = stream;
	}

	/**
	 * Exposes the NativeStream.create() method
	 */
	public void create() throws TLException
	{
		m_stream.create();
	}

	/**
	 * Exposes the NativeStream.initialize method
	 */
	public void initialize(QueryRuntime queryRuntime, Node contextNode)
	{
		m_stream.initialize(queryRuntime, contextNode);
	}

	/**
	 * Exposes the NativeStream.associate method
	 */
	public void associate(CanonicalData canonicalData)
	{
		m_stream.associate(canonicalData);
	}

	/**
	 * Exposes the NativeStream.mark method
	 */
	public void mark(NodeIndex index) throws TLException
	{
		m_stream.mark(index);
	}

	/**
	 * Exposes the NativeStream.nextContext method
	 */
	public boolean nextContext(Node node) throws TLException
	{
		return m_stream.nextContext(node);
	}

	/**
	 * Exposes the NativeStream.peekContext method
	 */
	public boolean peekContext(Node node) throws TLException
	{
		return m_stream.peekContext(node);
	}

	/**
	 * Exposes the NativeStream.nextNode method
	 */
	public boolean nextNode(Node node) throws TLException
	{
		return m_stream.nextNode(node);
	}

	/**
	 * Exposes the NativeStream.reset method
	 */
	public void reset(Node node) throws TLException
	{
		m_stream.reset(node);
	}

	/**
	 * Exposes the NativeStream.resetContent method
	 */
	public void resetContent(Node node) throws TLException
	{
		m_stream.resetContent(node);
	}

	/**
	 * Exposes the NativeStream.refresh method
	 */
	public void refresh() throws TLException
	{
		m_stream.refresh();
	}

	/**
	 * Exposes the NativeStream.close method
	 */
	public void close()
	{
		m_stream.close();
	}

	/**
	 * Exposes the NativeStream.blockHeaderOptimizations method
	 */
	public void blockHeaderOptimizations()
	{
		m_stream.blockHeaderOptimizations();
	}

	/**
	 * Saves the given reference node index.
	 */
	public boolean save(Node node)
	{
		return m_stream.save(node);
	}

	/**
	 * Sets the underlying native stream
	 */
	public NativeStream decorate(NativeStream nativeStream)
	{
		// Replaces the wrapped stream without closing the previous one. Returns this so the
		// wrapper can stand in for the stream.
		assert nativeStream != null : "AbstractStreamWrapper::decorate(): stream is null.";

		m_stream = nativeStream;

		return this;
	}
}
