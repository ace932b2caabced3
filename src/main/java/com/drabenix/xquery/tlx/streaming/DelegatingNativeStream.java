/*
 * Forwards every NativeStream operation unchanged to a replaceable inner stream, so a subclass can
 * override chosen calls and inherit the rest. target can swap the delegate at any time, and each
 * later call goes to the new one. The no-argument constructor leaves the delegate null, so target
 * must supply one before any forwarded method runs, or the call throws a NullPointerException.
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.canonical.CanonicalData;

/**
 * A generic delegating NativeStream capable beign wrapped around other
 * NativeStreams.
 * 
 * 
 */

public class DelegatingNativeStream implements NativeStream {

    /**
     * Receives every forwarded call; stays null when the stream is built with no argument until
     * target sets it.
     */
    private NativeStream m_delegate;

    public DelegatingNativeStream() {
        this(null);
    }

    public DelegatingNativeStream(NativeStream delegate) {
        // target is an overridable method called from the constructor, so a subclass override runs
        // before that subclass's own fields are initialized.
        target(delegate);
    }

    /** {@inheritDoc} */
    public StreamProfile getProfile() {
        return m_delegate.getProfile();
    }

    /** {@inheritDoc} */
    public void create() throws TLException {
        m_delegate.create();
    }

    /** {@inheritDoc} */
    public void initialize(QueryRuntime queryRuntime, Node originContext) {
        m_delegate.initialize(queryRuntime, originContext);
    }

    /** {@inheritDoc} */
    public void associate(CanonicalData canonicalData) {
        m_delegate.associate(canonicalData);
    }

    /** {@inheritDoc} */
    public void mark(NodeIndex index) throws TLException {
        m_delegate.mark(index);
    }

    /** {@inheritDoc} */
    public boolean nextContext(Node next) throws TLException {
        return m_delegate.nextContext(next);
    }

    /** {@inheritDoc} */
    public boolean peekContext(Node next) throws TLException {
        return m_delegate.peekContext(next);
    }

    /** {@inheritDoc} */
    public boolean nextNode(Node next) throws TLException {
        return m_delegate.nextNode(next);
    }

    /** {@inheritDoc} */
    public void reset(Node context) throws TLException {
        m_delegate.reset(context);
    }

    /** {@inheritDoc} */
    public void resetContent(Node context) throws TLException {
        m_delegate.resetContent(context);
    }

    /** {@inheritDoc} */
    public void refresh() throws TLException {
        m_delegate.refresh();
    }

    /** {@inheritDoc} */
    public void close() {
        m_delegate.close();
    }

    /** {@inheritDoc} */
    public void blockHeaderOptimizations() {
        m_delegate.blockHeaderOptimizations();
    }

    /** {@inheritDoc} */
    public boolean save(Node node) {
        return m_delegate.save(node);
    }

    /**
     * Gets wrapped inner NativeStream.
     * 
     * @return wrapped inner NativeStream
     */
    public final NativeStream getNativeStream() {
        return m_delegate;
    }

    public void target(NativeStream value) {
        // Replaces the delegate without closing or otherwise touching the previous one; whoever
        // still holds the old stream remains responsible for it.
        m_delegate = value;
    }
}
