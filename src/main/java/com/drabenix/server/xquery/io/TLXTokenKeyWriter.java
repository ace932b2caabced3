/*
 * Writes token keys by handing out one cached writer node over a token write context. When the
 * token.random feature is supported it uses the plain key writer; otherwise it uses the sorted key
 * writer or its stem variant. No field type factory is created, so release has nothing to close.
 */
package com.drabenix.server.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.dsa.tlx.NativeFieldFile;
import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.server.dsa.tlx.TokenNodeWriteContext;
import com.drabenix.server.dsa.tlx.writernodes.SortedTokenKeyStemWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.SortedTokenKeyWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.TokenKeyWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.TokenWriterNode;

/**
 * TLXTokenKeyWriter is the writer of token keys
 *
 */
public class TLXTokenKeyWriter extends TLXTokenWriter
{
    /**
     * The field setable stays null until setFieldSetable is called, which setFieldNumber depends
     * on.
     */
    public TLXTokenKeyWriter(NativeFieldFile fieldFile) throws TLException
    {
        m_writeContext = new TokenNodeWriteContext(fieldFile);
        m_fieldTypeFactory = null;
        m_tokenWriter = null;
        m_fieldSetable = null;
    }

    /**
     * The node is built on the first call only; later isUnique and isStem arguments have no
     * effect.
     */
    public TokenWriterNode getTokenWriterNode( boolean isUnique, boolean isStem)
    {
        // Setup token writing
        if (m_tokenWriter == null)
        {
            // The feature check comes first, so isStem is ignored whenever token.random is
            // supported.
            if (Server.isFeatureSupport("token.random"))
            {
                m_tokenWriter = new TokenKeyWriterNode(m_writeContext, isUnique);
            }
            else
            if(isStem)
                m_tokenWriter = new SortedTokenKeyStemWriterNode(m_writeContext,isUnique);
            else
            m_tokenWriter = new SortedTokenKeyWriterNode(m_writeContext,isUnique);
        }
        return m_tokenWriter;
    }

    public NodeWriteContext getWriteContext(){ return m_writeContext;}
}
