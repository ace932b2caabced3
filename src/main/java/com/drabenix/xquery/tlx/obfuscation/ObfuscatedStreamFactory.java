/*
 * Decorates another stream factory. Each create call builds the stream with the wrapped factory,
 * passing the same four arguments, and returns whatever the model makes of that stream.
 */
package com.drabenix.xquery.tlx.obfuscation;

import com.drabenix.xquery.tlx.DecoratorSequence;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXQueryState;
import com.drabenix.xquery.tlx.predicate.PredicateSet;
import com.drabenix.xquery.tlx.streaming.NativeStream;
import com.drabenix.xquery.tlx.streaming.StreamFactory;

/**
 * Stream factory that passes every created stream through an obfuscation model.
 */

public class ObfuscatedStreamFactory implements StreamFactory {

    private final StreamFactory m_streamFactory;
    private final ObfuscationModel m_obfuscationModel;

    public ObfuscatedStreamFactory(StreamFactory source, ObfuscationModel obfuscationModel) {
        m_streamFactory = source;
        m_obfuscationModel = obfuscationModel;
    }

    public NativeStream create(DecoratorSequence decoratorSequence,
                               PredicateSet predicateSet,
                               TLXQueryState tlxQueryState,
                               SequenceProfile sequenceProfile) {
        NativeStream source = m_streamFactory.create(decoratorSequence, predicateSet, tlxQueryState, sequenceProfile);
        return m_obfuscationModel.obfuscate(source);
    }
    
}
