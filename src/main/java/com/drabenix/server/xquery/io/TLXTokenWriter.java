/*
 * Sets up the write context and a lazily created token writer node for writing tokens into a
 * native field file. It also forwards field numbers to a FieldSetable supplied separately. The
 * file constructor builds a field type factory that release closes; the no-argument constructor
 * leaves the fields for a subclass to set.
 */
package com.drabenix.server.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.server.dsa.tlx.NativeFieldFile;
import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.server.dsa.tlx.fieldtypes.FieldTypeFactory;
import com.drabenix.server.dsa.tlx.writernodes.TokenWriterNode;
import com.drabenix.server.index.FieldSetable;
import com.drabenix.util.SystemConstants;

public class TLXTokenWriter implements FieldSetable
{
    protected TokenWriterNode   m_tokenWriter;
    protected FieldSetable      m_fieldSetable;
    protected FieldTypeFactory  m_fieldTypeFactory;
    protected NodeWriteContext  m_writeContext;

    // Default constructor for derivation
    public TLXTokenWriter()
    {
        m_fieldTypeFactory = null;
    }

    public TLXTokenWriter( NativeFieldFile fieldFile)
        throws TLException
    {
        // output field file
        m_fieldTypeFactory = new FieldTypeFactory(2,fieldFile,SystemConstants.IS_LITTLE_ENDIAN_SYSTEM);
        // The context and the field type factory both work over the same field file.
        m_writeContext = new NodeWriteContext(fieldFile,new char[ 32766 ], m_fieldTypeFactory);
        m_tokenWriter = null;
        m_fieldSetable = null;
    }

    public TokenWriterNode getTokenWriterNode( boolean isUnique, boolean isStem)
    {
        // Setup token writing
        if (m_tokenWriter == null)
        {
            // Created on the first call and reused afterwards; this version never reads isUnique,
            // and isStem only counts on the first call.
            m_tokenWriter = new TokenWriterNode(m_writeContext,isStem);
        }
        return m_tokenWriter;
    }

    public NodeWriteContext getWriteContext() { return m_writeContext; }

    public void setFieldSetable(FieldSetable fieldSetable)
    {
        m_fieldSetable = fieldSetable;
    }

    /**
     * Requires setFieldSetable to have been called first; otherwise m_fieldSetable is null and
     * this throws NullPointerException.
     */
    public void setFieldNumber(int field_id) { m_fieldSetable.setFieldNumber(field_id);}

    public void release()
    {
        if( m_fieldTypeFactory != null)
        {
            // Any close failure is swallowed; with assertions enabled it fails an assertion
            // carrying the exception's message.
            try { m_fieldTypeFactory.close();} catch(Exception e){ assert false: e.getMessage();}
        }
    }
}
