package com.drabenix.server.dsa.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.database.common.StorageAnnotation;
import com.drabenix.server.dataobjects.tlx.types.IndexTypeType;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.util.xml.SchemaType;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.OutputSequence;

/**
 * This node corresponds to the junk field added to each native file by the native
 * database implementation
 */
public class JunkFieldNodeDefinition extends NodeDefinition {
    /** Level of junk node */
    private static final int DOCUMENT_LEVEL_DEPTH = -1;

    /** The single instance of this node definition */
    private static final JunkFieldNodeDefinition m_instance = new JunkFieldNodeDefinition();

    /** Single instance of StorageAnnotation */
    private static final TLXStorageAnnotation JUNK_FIELD_ANNOTATION =
        new TLXStorageAnnotation(3,
                                 false,
                                 IndexTypeType.NONE);

    /**
     * Private constructor
     */
    private JunkFieldNodeDefinition() {
        // This runs during static initialization, before JUNK_FIELD_ANNOTATION is assigned,
        // because m_instance is declared first. Reading that constant here would see null. The
        // depth passed up matches what getDepth returns.
        super(new QName(), null, DOCUMENT_LEVEL_DEPTH, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StorageAnnotation getStorageAnnotation() {
        // Every caller gets the same shared annotation object. Changing it would affect all junk
        // fields at once.
        return JUNK_FIELD_ANNOTATION;
    }

    /**
     * Returns the single instance of this node definition
     *
     * @return the instance
     */
    public static JunkFieldNodeDefinition getInstance() {
        return m_instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDepth() {
        return DOCUMENT_LEVEL_DEPTH;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeTypeType getNodeType() {
        return NodeTypeType.JUNK;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public QName getSchemaTypeName() {
        // The junk node carries no schema type.
        return SchemaType.NONE_SCHEMA_TYPE.getQName();
    }

    @Override
    protected void outputStorageAnnotation(QNameTable qnameTable,
                                           OutputSequence outputSequence,
                                           ElementAnnotation ea, int flags, int indexType) throws TLException {
        // The cast always holds because getStorageAnnotation returns the TLXStorageAnnotation
        // constant. Changing the annotation type requires changing this cast.
        TLXNodeDefinition.outputStorageAnnotation((TLXStorageAnnotation) getStorageAnnotation(),
                                                  qnameTable, outputSequence, ea, flags, indexType);
    }
}
