package com.drabenix.server.index;

import com.drabenix.error.tlx.IndexException;
import com.drabenix.error.tlx.IndexNotSupportedException;
import com.drabenix.server.dataobjects.tlx.types.IndexStatusType;
import com.drabenix.server.dataobjects.tlx.types.IndexTypeType;
import com.drabenix.server.dsa.tlx.TLXNodeDefinition;
import com.drabenix.server.names.Id;
import com.drabenix.util.xml.SchemaType;

import java.util.HashMap;
import java.util.Map;

/**
 * Rejects unsupported schema types in every constructor.
 */
public class TLXIndex extends AbstractTLXIndex
{     
    /**
     * Constructs a TLX Index object that supports all index types.
     * 
     * @param collectionId the id of the collection that owns the node to which
     *        this index applies
     * @param nodeDefinition the node desc that defines the node upon
     *        which this index is created.
     * @throws IndexNotSupportedException when the TLX indexing scheme
     *        does not support indexing of this node's type.
     */
    public TLXIndex(Id collectionId, 
                    TLXNodeDefinition nodeDefinition)
        throws IndexNotSupportedException
    {
        // Defaults to not unique, built asynchronously and not deferred.
        this(collectionId, nodeDefinition, false, false, false);        
    }
    
    /**
     * Constructs a TLX Index object that supports all index types.
     * 
     * @param collectionId the id of the collection that owns the node to which
     *        this index applies
     * @param nodeDefinition the node desc that defines the node upon
     *        which this index is created.
     * @param isUnique true for a unique index (enforced by TLX)
     * @param isCreateIndexSync true indicates to build the index synchronously
     * @param isDeferred true if the index build should be deferred
     * @throws IndexNotSupportedException when the TLX indexing scheme
     *        does not support indexing of this node's type.
     */
    public TLXIndex(Id collectionId, 
                    TLXNodeDefinition nodeDefinition, 
                    boolean isUnique,
                    boolean isCreateIndexSync,
                    boolean isDeferred)
      throws IndexNotSupportedException
    {
        super(collectionId, nodeDefinition, isUnique, isCreateIndexSync, isDeferred);
        // The type check can only follow super(), so the superclass constructor has already run
        // when this throws.
        canTypeBeIndexed(nodeDefinition.getSchemaType());
    }
    
    
    /*
     * Constructs a TLX Index object that supports all index types.
     * 
     * @param collectionId the id of the collection that owns the node to which
     *        this index applies
     * @param nodeDescription the nodeDescription that defines the node upon
     *        which this index is created.
     * @param fieldNumber field number for multi-field index
     * @throws IndexNotSupportedException when the TLX indexing scheme
     *        does not support indexing of this node's type.
     */
    public TLXIndex(Id collectionId, 
                    TLXNodeDefinition nodeDescription,
                    int fieldNumber)
      throws IndexNotSupportedException
    {
        super(collectionId, nodeDescription, fieldNumber);
        canTypeBeIndexed(nodeDescription.getSchemaType());
    }
    
    
    /*
     * Constructs a TLX Index object that supports all index types.
     * 
     * @param collectionId the id of the collection that owns the node to which
     *        this index applies
     * @param nodeDescription the nodeDescription that defines the node upon
     *        which this index is created.
     * @param isUnique true for a unique index (enforced by TLX)
     * @param fieldNumber field number for multi-field index
     * @param isCreateIndexSync true indicates to build the index synchronously
     * @param isDeferred true if the index build should be deferred
     * @throws IndexNotSupportedException when the TLX indexing scheme
     *        does not support indexing of this node's type.
     */
    public TLXIndex(Id collectionId, 
                    TLXNodeDefinition nodeDescription, 
                    boolean isUnique,
                    int fieldNumber,
                    boolean isCreateIndexSync,
                    boolean isDeferred)
      throws IndexNotSupportedException
    {
        super(collectionId, nodeDescription, 
              isUnique, 
              fieldNumber,
              isCreateIndexSync,
              isDeferred);
        
        canTypeBeIndexed(nodeDescription.getSchemaType());
    }

    @Override
    protected void updateIndex(boolean create, 
                               IndexTypeType indexType,
                               String tlxIndexScheme) 
      throws IndexException
    {
        // Both flags come from the same index type code and feed the correlation string.
        boolean isCanonicalForm = determineCanonicalForm(indexType);

        String dataTypeCorrelation = 
                getDataTypeCorrelation(tlxIndexScheme, isCanonicalForm, 
                                       isUnsignedType(indexType));

        // Drop must compute the same correlation string as create did, so it needs the same
        // indexType and scheme. A different string names a different native index.
        if(create) {
            createTLXFieldIndex(dataTypeCorrelation);
            setIndexType(indexType);

            // A synchronous build is usable immediately. Otherwise the index stays PENDING.
            if (m_isCreateIndexSync) {
                setIndexStatus(IndexStatusType.AVAILABLE);
            }
            else {
                setIndexStatus(IndexStatusType.PENDING);
            }
        }
        else {
            dropTLXFieldIndex(dataTypeCorrelation);
        }
    }

    private boolean determineCanonicalForm(IndexTypeType indexType)
    {
        boolean isCanonicalForm = false;

        // index type codes that are stored in canonical form
        switch (indexType.getType()) {
        // Codes listed here produce "B" in the correlation string, and every other code produces
        // "S".
        case 2:
        case 3:
        case 4:
        case 5:
        case 7:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 21:
        case 24:
        case 36:
        case 38:
        case 40:
        case 41:
        case 42:
        case 43:
        case 50:
        case 51:
           isCanonicalForm = true;
          break;

        default:
          isCanonicalForm = false;
          break;
        }
        
        return isCanonicalForm;
    }

    private String getDataTypeCorrelation(String tlxIndexScheme,
                                          boolean isCanonicalForm,
                                          boolean isUnsignedType)
    {
        // The correlation depends on the node's data model version and this index's field number.
        IndexCorrelation correlation = 
            new TLXIndexCorrelationImpl(m_tlxNodeDefinition.getDataModelVersion(), 
                                        getFieldNumber());
        
        return correlation.getDataTypeCorrelation(tlxIndexScheme, 
                                                  isCanonicalForm, 
                                                  isUnsignedType,
                                                  m_isUnique);
    }

    private boolean isUnsignedType(IndexTypeType indexType)
    {
        boolean isUnsignedType = false;

        // index type codes of the unsigned integer types
        switch (indexType.getType()) {        
            // Codes 40 to 43 are also canonical, so they get both "U" and "B".
            case 40:
            case 41:
            case 42:
            case 43:
                isUnsignedType = true;
                break;
        }
        
        return isUnsignedType;
    }

    public void canTypeBeIndexed(SchemaType schemaType) 
        throws IndexNotSupportedException {
                
        // Keys and values are the same type, and the value is used only as the message argument.
        // Any type not listed passes.
        SchemaType errorType = (SchemaType)UNSUPPORTED_SCHEMA_TYPES.get(schemaType);
        
        if(errorType != null) {
            IndexNotSupportedException cantBeIndexed = 
                new IndexNotSupportedException();
            cantBeIndexed.setArguments(errorType.toString());
            throw cantBeIndexed;
        }      
    }

    
    private static Map UNSUPPORTED_SCHEMA_TYPES;

    static {
        UNSUPPORTED_SCHEMA_TYPES = new HashMap();
        UNSUPPORTED_SCHEMA_TYPES.put(SchemaType.DURATION, SchemaType.DURATION);
        UNSUPPORTED_SCHEMA_TYPES.put(SchemaType.ID_REFS, SchemaType.ID_REFS);
        UNSUPPORTED_SCHEMA_TYPES.put(SchemaType.NMTOKENS, SchemaType.NMTOKENS);
        UNSUPPORTED_SCHEMA_TYPES.put(SchemaType.QNAME, SchemaType.QNAME);
    }

    public static final String TLXINDEX_HDR = "index-";
    
}
