package com.drabenix.xquery.tlx.streaming.character.multistep;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.streaming.AbstractCharacterStream;

/**
 * Streams the nodes of one step of a multi-context path. The step is picked by a non-negative
 * index fixed at construction.
 */
public class MultiContextStepStream extends AbstractCharacterStream {

    // step index
    private final int m_stepIndex;

    // ----------------------------------------------------------------------

    /**
     * Creates non-filtered multi-context step for specified step index.
     *
     * @param stepIndex step index.
     * @param sequenceProfile sequence profile.
     */
    public MultiContextStepStream(final int stepIndex,
        final SequenceProfile sequenceProfile) {
        super(sequenceProfile);
        assert stepIndex >= 0 : "MultiContextStepStream(): stepIndex is "
            + "negative.";
        m_stepIndex = stepIndex;
    }

    @Override
    public final void create() throws TLException {
        // The token is bound to the step index, not to a field number as in the single-step
        // streams.
        m_token = m_result.createStepToken(m_stepIndex);
    }

    @Override
    public final void initialize(final QueryRuntime queryRuntime,
        final Node headerNode) {
        // The header node is only marked complete here. Unlike the single-step streams, no field,
        // name, type or depth is set on it.
        headerNode.m_isComplete = true;
    }

    // ................................................................

    /**
     * Implements block stream logic for multi-context step. This routine is
     * called when current block has been exhausted and new one is expected
     * to be filled.
     *
     * @param cardinality amount of nodes expected we stream.
     * @return <code>true</code> if block is non empty, <code>false</code>
     *         otherwise.
     * @throws TLException on error.
     */
    @Override
    protected final boolean stream(final int cardinality) throws TLException {
        // Only a negative count ends the data; a count of zero still returns true.
        return m_result.streamContextByStep(m_token, m_mark, m_array, m_offset,
            cardinality, m_streamProfile) >= 0;
    }

}
