package com.drabenix.server.index;

import com.drabenix.error.tlx.CollectionIndexCreateException;
import com.drabenix.error.tlx.CollectionIndexDeleteException;
import com.drabenix.error.tlx.FieldIndexCreationException;
import com.drabenix.error.tlx.FieldIndexDeletionException;
import com.drabenix.error.tlx.IndexCreationException;
import com.drabenix.error.tlx.IndexDeletionException;
import com.drabenix.error.tlx.IndexException;
import com.drabenix.error.tlx.UnsupportedIndexOperationException;
import com.drabenix.server.dataobjects.tlx.types.IndexStatusType;
import com.drabenix.server.dataobjects.tlx.types.IndexTypeType;
import com.drabenix.server.datasources.tlx.TLXCollection;
import com.drabenix.server.dsa.tlx.TLXNodeDefinition;
import com.drabenix.server.dsa.tlx.TLXStorageAnnotation;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.Id;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.SchemaType;
import com.drabenix.util.xml.SchemaTypeFactory;
import com.drabenix.xquery.Namespaces;

/**
 * Base class responsible for indexing functions specific to TLX.
 */
public abstract class AbstractTLXIndex implements Index 
{
	/** Indicates if canonical value needed */
	private boolean m_isCanonical;

	/** The annotation with information about this index */
	protected TLXStorageAnnotation m_annotation;

	/** The collection id */
	protected InternalEntryId m_collectionInternalEntryId;

	/** The type of the data. */
	protected int m_untypedType;
    
    /** Indicates if insert and data size index modification should occur synchronously */
    protected boolean m_isCreateIndexSync = false;
	
    /** Indicates if the field is to be a unique secondary index */
	protected boolean m_isUnique = false;

	/** The node definition for the rule */
	protected TLXNodeDefinition m_tlxNodeDefinition;

	/**
	 * Executes a transaction language command to update the indexes.
	 * Typically called after the collection created.
	 *
	 * @param isCreate - true to create the index, false to destroy it
	 * @param schemaTypeName - the index type. Used for creation only
	 * @param untypedInternalType - the untyped internal type. Used for destruction only.
	 */
	protected abstract void updateIndex(boolean isCreate, IndexTypeType schemaType, String untypedInternalType) throws IndexException;

	/**
	 * Default Constructor.
	 */
	protected AbstractTLXIndex()
	{
		// This constructor leaves m_annotation and m_tlxNodeDefinition null. Any getter, create or
		// drop needs a subclass to set them first.
		this.m_isCreateIndexSync = false;
		this.m_isUnique = false;
	}

	/**
	 * Constructor, sets initial values.
	 * Deals with fields.
     * 
     * @param id The collection id.
	 * @param tlxNodeDefinition The TLXNodeDefinition to work with.
	 * @param isCanonical true, if we're dealing with a canonical expression.  false if we're dealing with a join.
	 * @param isCreateIndexSync indicates if the the secondary index structures should be created synchronously =, defaults to false.
	 * @param isUnique indicates if the the secondary index structures should uniqueness constraints and be created synchronously = created alone, defaults to false.
	 */
	protected AbstractTLXIndex(Id id, TLXNodeDefinition tlxNodeDefinition, boolean isCanonical, boolean isCreateIndexSync, boolean isUnique)
	{
		// Defaults the shredded type to STRING, so schema types absent from the map fall back to
		// TX_STRING and IndexTypeType.STRING.
		this(id, tlxNodeDefinition, isCanonical, SchemaType.STRING.getIntValue(), isCreateIndexSync, isUnique);
	}

	/**
	 * Constructor, sets initial values.
	 * Deals with fields.
	 * @param id The collection id.
	 * @param tlxNodeDefinition The TLXNodeDefinition to work with.
	 * @param isCanonical true, if we're dealing with a canonical expression.  false if we're dealing with a join.
	 * @param shreddedType the shredded type of the node
	 * @param isCreateIndexSync indicates if the the secondary index structures should be created synchronously =, defaults to false.
	 * @param isUnique indicates if the the secondary index structures should uniqueness constraints and be created synchronously = created alone, defaults to false.
	 */
	protected AbstractTLXIndex(Id id, TLXNodeDefinition tlxNodeDefinition, boolean isCanonical, int shreddedType, boolean isCreateIndexSync, boolean isUnique)
	{
		// These checks run only with assertions enabled; otherwise a null id fails inside
		// setCollectionId.
		assert (null != id);
		assert (null != tlxNodeDefinition);

		this.m_collectionInternalEntryId = new InternalEntryId();
		this.m_collectionInternalEntryId.setCollectionId(id);

		this.m_tlxNodeDefinition = tlxNodeDefinition;
		// The cast requires the node's storage annotation to be a TLXStorageAnnotation; any other
		// kind throws ClassCastException.
		this.m_annotation = (TLXStorageAnnotation) m_tlxNodeDefinition.getStorageAnnotation();
		this.m_isCanonical = isCanonical;
		this.m_untypedType = shreddedType;
		this.m_isCreateIndexSync = isCreateIndexSync;
		this.m_isUnique = isUnique;
	}

    /**
	 * Constructor, sets initial values.
	 * @param id The collection id.
	 * @param tlxNodeDefinition The TLXNodeDefinition to work with.
	 */
	protected AbstractTLXIndex(Id id, TLXNodeDefinition tlxNodeDefinition, int shreddedType)
	{
		// This constructor also rejects Id.NO_ID.
		assert (null != id);
        assert(!Id.NO_ID.equals(id));
		assert (null != tlxNodeDefinition);

		this.m_collectionInternalEntryId = new InternalEntryId();
		this.m_collectionInternalEntryId.setCollectionId(id);

		this.m_tlxNodeDefinition = tlxNodeDefinition;
		this.m_annotation = (TLXStorageAnnotation) tlxNodeDefinition.getStorageAnnotation();
		this.m_untypedType = shreddedType;
		this.m_isCreateIndexSync = false;
		this.m_isUnique = false;
	}

	/**
	 * @see com.drabenix.server.index.Index#create(com.drabenix.util.xml.QName)
	 */
	public void create( QName declaredType ) throws IndexException
	{
		// The one-argument create always validates; only recreateIndex skips validation.
		create( declaredType, true );
	}

    /**
     * When copy collection, newly created index must be synchronous and the indexer
     * is called with SYNC TRAN commit.
     */
    public void recreateIndexForCopyCollection() throws IndexException
    {
        boolean wasCreateIndexSync = m_isCreateIndexSync;
        try
        {
            recreateIndex(true);
        }
        finally
        {
            m_isCreateIndexSync = wasCreateIndexSync;
        }
    }

    /**
     * Recreates index for the node.
     */
    public void recreateIndex(boolean isCreateIndexSync) throws IndexException
    {
        // The new sync flag stays on this object and also affects later createTLXFieldIndex calls.
        m_isCreateIndexSync = isCreateIndexSync;
        // Validation is skipped because the annotation may still mark the field as indexed, and
        // validation would then throw.
        create( m_tlxNodeDefinition.getSchemaTypeName(), false);
    }

	/**
	 * @see com.drabenix.server.index.Index#create(com.drabenix.util.xml.QName, boolean)
	 */	
	public void create( QName declaredType, boolean validate ) throws IndexException
	{
		if( validate )
		{
		    validateNonExistentIndexBeforeCreate();
		}

		// The native update runs before any annotation flag changes, so a failed update leaves the
		// annotation as it was.
		updateIndex( true, getExternalIndexType( declaredType ), getInternalIndexType( declaredType ) );

		setIndexed( true );
        
		// Reapplies the uniqueness given at construction; create never clears it.
		setIsUnique(m_isUnique);
	}

	/**
	 * @see com.drabenix.server.index.Index#drop()
	 */	
	public void drop() throws IndexException
	{
        validateExistentIndexBeforeDrop();
        
		// This must read the current type before setIndexType(NONE) below.
		// getInternalIndexTypeToDrop also reads the annotation.
		updateIndex( false, getIndexType(), getInternalIndexTypeToDrop());

		// Now change the value of the annotation
		setIndexType( IndexTypeType.NONE );
		// These resets run only after updateIndex succeeded, leaving the annotation in the same
		// state a never-indexed field has.
		setWordListDocumentName( null );
		setIndexed( false );
		setIsUnique(false);
		setIndexStatus(IndexStatusType.UNAVAILABLE);
	}

	/**
	 *
	 * @see Index#getIndexType()
	 */
	public IndexTypeType getIndexType()
	{
		return m_annotation.getIndexType();
	}

	/**
	 * @see Index#getWordListDocumentName()
	 */
	public String getWordListDocumentName()
	{
		return m_annotation.getWordListDocumentName();
	}

	/**
	 * @see com.drabenix.server.index.Index#getFieldNumber()
	 */
	public int getFieldNumber()
	{
		return m_annotation.getFieldNumber();
	}

	/**
	 *
	 * @see com.drabenix.server.index.Index#isIndexed()
	 */
	public boolean isIndexed()
	{
		return m_annotation.isIndexed();
	}

	/**
	 * Retrieves the contents of the word list associated with this index.
	 * @return the word list contents.
	 * @throws IndexException if unable to obtain the contents.
	 */
	public String getWordList() throws IndexException
	{
		// Always throws here, with the current index type as the argument. Subclasses with a word
		// list must override.
		UnsupportedIndexOperationException e = new UnsupportedIndexOperationException();
		e.setArguments(getIndexType().toString());

        throw e;
	}

	/**
	 * Determines if the word list associated with this index is case sensitive.
	 * @return true if the word list associated with this field is case sensitive; false otherwise.
	 * @throws IndexException if unable to obtain this information
	 */
	public boolean isWordListCaseSensitive() throws IndexException
	{
		UnsupportedIndexOperationException e = new UnsupportedIndexOperationException();
		e.setArguments(getIndexType().toString());

		throw e;
	}

	/**
	 * @see com.drabenix.server.index.Index#getIndexStatus()
	 */
	public IndexStatusType getIndexStatus()
	{
		return m_annotation.getIndexStatus();
	}

	/**
	 * @see com.drabenix.server.index.Index#isUnique()
	 */
	public boolean isUnique()
	{
		return m_annotation.isUnique();
	}

	/**
	 * Not supported.
	 * @throws UnsupportedOperationException always.
	 */
	protected boolean isCanonicalForm()
	{
		throw new UnsupportedOperationException("This method is not supported.");
	}

	/**
	 * Flag the the annotation as being indexed or not indexed as the given value.
	 * @param isIndexed true to flag the annotation as indexed.
	 */
	protected void setIndexed( boolean isIndexed )
	{
		m_annotation.setIsIndexed( isIndexed );
	}

	/**
	 * Sets the index status of this index.
	 * @param indexStatus the index status to state.
	 */
	protected void setIndexStatus( IndexStatusType indexStatus )
	{
		m_annotation.setIndexStatus( indexStatus );
	}

	/**
	 * Sets the type of this collection index.
	 * @param indexType the index type.
	 */
	protected void setIndexType( IndexTypeType indexType )
	{
		m_annotation.setIndexType( indexType );
	}

	/**
	 * Sets the word list document uri.
	 * @param wordListDocumentName the document uri to set.
	 */
	protected void setWordListDocumentName( String wordListDocumentName )
	{
		m_annotation.setWordListDocumentName( wordListDocumentName );
	}

	/**
	 * Sets the isUnique flag.
	 * @param isUnique the value of the isUnique flag.
	 */
	protected void setIsUnique( boolean isUnique )
	{
		m_annotation.setIsUnique( isUnique );
	}

	/**
	 * Defines a TLX index for the given field given in the given collection using the 
     * given index name.
	 * @param indexName the name of this index.
	 * @exception IndexException if there ia error defining the index in TLX.
	 */
	protected void createTLXFieldIndex( String indexName ) throws IndexException
	{
		try
		{
            // Any CollectionIndexCreateException is rethrown as FieldIndexCreationException
            // carrying the field number. The current sync and unique flags are passed through.
            new TLXCollection( getInternalEntryId() ).createCollectionIndex( indexName, true, getFieldNumber(), m_isCreateIndexSync, m_isUnique );
		} 
		catch( CollectionIndexCreateException e )
		{
			FieldIndexCreationException e2 = new FieldIndexCreationException( e );
			e2.setArguments( String.valueOf( getFieldNumber() ) );

			throw e2;
		}
	}

	/**
	 * Undefines a TLX index for the given field within the given collection using the 
     * given index name.
     * @param indexName the name of this index.
	 * @exception IndexException if there ia error undefining the index in TLX.
	 */
	protected void dropTLXFieldIndex( String indexName ) throws IndexException
	{
		try
		{
			// Failures are rethrown with the field number, matching createTLXFieldIndex.
			new TLXCollection( getInternalEntryId() ).deleteCollectionIndex( indexName );
		} 		
		catch( CollectionIndexDeleteException e )
		{
			FieldIndexDeletionException e2 = new FieldIndexDeletionException( e );
			e2.setArguments( String.valueOf( getFieldNumber() ) );

			throw e2;
		}
	}

	/**
	 * Retrieves the intarnal entry id to be used for the given rule.
	 * @return the internal entry id.
	 * @throws IndexException if unable to retrieve the internal entry id.
	 */
	protected InternalEntryId getInternalEntryId() throws IndexException
	{
		// Returns the shared instance held by this index, so changing it changes this index's
		// collection id.
		InternalEntryId id = m_collectionInternalEntryId;

		return id;
	}

	/**
	 * Makes sure that there isn't already an index on this field.  If there is then
	 * an IndexExaception is thrown.
	 * @throws IndexException if there is already an index on this field.
	 */
	private void validateNonExistentIndexBeforeCreate() throws IndexException
	{
		//If we already have an index then raise an exception unless the type to be
		//created is none.
		if( !isIndexed() && IndexTypeType.NONE.equals( getIndexType() ) )
		{
			// Creation is allowed only when the field is both unflagged and typed NONE.
			return;
		}

		// The exception arguments are, in order: indexed flag, current type, field number, full
		// node path.
		IndexCreationException e = new IndexCreationException();
		e.setArguments( Boolean.toString( isIndexed() ), getIndexType().toString(), String.valueOf( getFieldNumber() ), m_tlxNodeDefinition.getFullPath() );

		throw e;
	}


	/**
	 * Makes sure that there is an index on this field.  If not then
	 * an IndexExaception is thrown.
	 * @throws IndexException if there is no index on this field.
	 */
	protected void validateExistentIndexBeforeDrop() throws IndexException
	{
		//If we have an index with a non-none index type then drop...
		if( isIndexed() && !IndexTypeType.NONE.equals( getIndexType() ) )
		{
			return;
		}

		//Otherwise there isn't an index to drop or the one that exists is a none type.
		IndexDeletionException e = new IndexDeletionException();
		// Reached when the field is unflagged or still typed NONE. The exception carries no
		// arguments.
		throw e;
	}

	/**
	 * Invoked by drop to obtain the internal index type to drop an index with.
	 * @return internal index type string
	 */
	protected String getInternalIndexTypeToDrop()
	{
		// For every other code, the type's name is rebuilt into a QName and resolved as at
		// creation. Names outside the schema map then fall back on m_untypedType.
		IndexTypeType indexType = m_annotation.getIndexType();
		String internalIndexType = indexType.toString();
        
        // Index type codes 44 and 45 are dropped by their external name
        if (44 != indexType.getType() &&
            45 != indexType.getType())
        {
            QName index;
            // Codes 50 and 51 build the QName in the XDT namespace; all other codes use XS.
            if (50 == indexType.getType() ||
                51 == indexType.getType())
            {
                index = new QName(Namespaces.XDT_URI, new CharString(indexType.toString()));
            }
            else
            {
                index = new QName(Namespaces.XS_URI, new CharString(indexType.toString()));
            }
            
            internalIndexType = getInternalIndexType(index); 
        }

		return internalIndexType;
	}

	/**
	 * Resolves the given schema type name to the corresponding internal index key type.
	 * Used to determine the internal type name to be sent to the index structure.
	 *
	 * @param declaredType The schema name type for this field.
	 * @return The index type to be used by the index structure.
	 */
	protected String getInternalIndexType(QName declaredType)
	{
		assert (null != declaredType);

		// Mapped schema types use their map value. Unmapped ones depend on the shredded type:
		// FLOAT or DECIMAL gives TX_FLOAT ("TP"); anything else gives TX_STRING ("TR").
		SchemaType schemaType = SchemaTypeFactory.getInstance().getSchemaTypeFromQName(declaredType);

		String internalIndexType;

		if(IndexTypes.INDEX_TYPED_MAP.containsKey(schemaType))
		{
			internalIndexType = (String) IndexTypes.INDEX_TYPED_MAP.get(schemaType);
		}
		else
		{
			if(SchemaType.FLOAT.getIntValue() == m_untypedType ||
				SchemaType.DECIMAL.getIntValue() == m_untypedType)
			{
				internalIndexType = IndexTypes.TX_FLOAT;
			}
			else
			{
				internalIndexType = IndexTypes.TX_STRING;
			}
		}

		return internalIndexType;
	}

	/**
	 * Resolves the given schema type name to the corresponding external index type.
	 * Used to determine the index type as expected by the transaction language consumer (e.g. XTransaction)
	 *
	 * @param declaredType The schema name type for this field.
	 * @return The external index type.
	 */
	protected IndexTypeType getExternalIndexType(QName declaredType)
	{
		// An IllegalArgumentException from resolving the QName, or from valueOf on its local name,
		// ends in the ANYTYPE fallback below.
		IndexTypeType indexType = null;

		try
		{
			SchemaType schemaType = SchemaTypeFactory.getInstance().getSchemaTypeFromQName(declaredType);

			if(IndexTypes.INDEX_TYPED_MAP.containsKey(schemaType))
			{
				// For mapped types the external type is the constant named by the QName's local
				// name.
				indexType = IndexTypeType.valueOf(declaredType.getLocalName().toString());
			}
			else
			{
				// Untyped FLOAT and DECIMAL map to separate external types, although
				// getInternalIndexType gives both TX_FLOAT.
				if(SchemaType.FLOAT.getIntValue() == m_untypedType)
				{
					indexType = IndexTypeType.FLOAT;
				}
				else if(SchemaType.DECIMAL.getIntValue() == m_untypedType)
				{
					indexType = IndexTypeType.DECIMAL;
				}
				else
				{
					indexType = IndexTypeType.STRING;
				}
			}
		
		}
		catch (IllegalArgumentException e)
		{
			//Types that cannot be resolved are indexed as anyType.
			indexType = IndexTypeType.ANYTYPE;
		
		}

		return indexType;
	}

}
