/*
 * Context stream for TLXMetaNode contexts that adds nothing to AbstractContextStream; only its
 * constructor narrows the meta node type it accepts.
 */
package com.drabenix.xquery.tlx.streaming.context;

import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXMetaNode;

public class BinaryContextStream extends AbstractContextStream
{

    /**
     * Creates a new BinaryContextStream object.
     */
    public BinaryContextStream( final SequenceProfile sequenceProfile,
                                final TLXMetaNode     tlxMetaNode )
    {
        super( sequenceProfile, tlxMetaNode );
    }
}
