/*
 * Specialises a node definition for native field storage by attaching a TLXStorageAnnotation that
 * holds its field number, index flag, index type and index status. Construction first sets the
 * data model version from the containing list's collection and then wraps the raw data's storage
 * annotation, so the parent list must be a TLXNodeDefinitionList. getIndex builds an Index object
 * from the annotation. createIndex and dropIndex run the index operation and then copy the index's
 * resulting state back into the annotation. outputStorageAnnotation writes the annotation's four
 * values as elements into an OutputSequence.
 */
package com.drabenix.server.dsa.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.tlx.IndexException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.database.common.StorageAnnotation;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.NodeStorageAnnotation;
import com.drabenix.server.dataobjects.tlx.types.IndexStatusType;
import com.drabenix.server.index.Index;
import com.drabenix.server.index.TLXIndex;
import com.drabenix.server.index.TLXNoIndex;
import com.drabenix.server.names.Id;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;

public class TLXNodeDefinition extends NodeDefinition
{

	//=================================================================
	// Fields
	protected TLXStorageAnnotation m_storageAnnotation;

	//=================================================================
	// Constructors
	public TLXNodeDefinition(NodeDefinitionData nodeDefData, int number, NodeDefinitionList parent)
	{
		this(new QName(nodeDefData.getNamespaceUri(),nodeDefData.getLocalName()), nodeDefData,
				number, parent);
	}

	public TLXNodeDefinition(QName name, NodeDefinitionData nodeDefData, int number, NodeDefinitionList parent)
	{
		super(name, nodeDefData, number, parent);
		// Both steps run after the superclass constructor has taken the name, data, number and
		// parent; the data model version is set before the annotation is wrapped.
		initDataModelVersion();
		initStorageAnnotation(getRawData().getStorageAnnotation());
	}

	//=================================================================
	// Protected Methods
	protected void initStorageAnnotation(NodeStorageAnnotation storageAnnotation)
	{
		m_storageAnnotation = new TLXStorageAnnotation(storageAnnotation);
	}

	//=================================================================
	// Public Methods
	public final int getFieldNumber()
	{
		return m_storageAnnotation.getFieldNumber();
	}

	public StorageAnnotation getStorageAnnotation()
	{
		return m_storageAnnotation;
	}

	public void createIndex(Index index) throws IndexException
	{
		assert index != null;
		index.create(getSchemaTypeName());
		// The annotation is updated only after create returns, so if create throws IndexException
		// the annotation keeps its old index flag, type and word-list document name.
		updateStorageAnnotation(index);
	}

	public void dropIndex() throws IndexException
	{
		Index index = getIndex();
		// When the annotation is not indexed, getIndex returns a TLXNoIndex, so dropping an
		// unindexed definition calls drop on that object.
		index.drop();
		updateStorageAnnotation(index);
	}

	public Index getIndex() throws IndexException
	{
		Index index;
		// Three cases: not indexed yields a TLXNoIndex with Id.NO_ID and no collection lookup;
		// index type 44 yields a TLXNoIndex tied to the collection's id; any other type yields a
		// TLXIndex carrying the annotation's unique flag.
		if (!m_storageAnnotation.isIndexed())
		{
			index = new TLXNoIndex(Id.NO_ID, this);
		}
		else
		{
			switch (m_storageAnnotation.getIndexType().getType())
			{
				case 44 : {
					index = new TLXNoIndex(getAssociatedCollectionId(), this);
					break;
				}
				default : {
					index = new TLXIndex(getAssociatedCollectionId(), this, false, false,
											m_storageAnnotation.isUnique());
					break;
				}
			}

		}
		return index;
	}

	public boolean updateIndexStatus(IndexStatusType status)
	{
		boolean updated = false;
		// Only the status types are compared, so a status of the same type returns false and
		// leaves the annotation untouched, while a different type replaces it and returns true.
		if (status.getType() != m_storageAnnotation.getIndexStatus().getType())
		{
			m_storageAnnotation.setIndexStatus(status);
			updated = true;
		}
		return updated;
	}

	//=================================================================
	// Class Methods
	public static void outputStorageAnnotation(
			TLXStorageAnnotation storageAnnotation,
			QNameTable qNameTable, OutputSequence outputSequence,
			ElementAnnotation sampleElementAnnotation, int indent, int docPos)
		throws TLException
	{

		XSInteger xsInteger = new XSInteger();
		XSString xsString = new XSString();
		sampleElementAnnotation.setSchemaType(BasicTypes.XS_INTEGER);
		// Writes four element/text pairs, field-number, indexed, index-type and index-status, each
		// text one indent deeper than its element; docPos is a local copy, so the eight positions
		// used here (docPos through docPos+7) are not passed back to the caller.
		outputSequence.storeElement(
				docPos++, 
				Namespaces.TIG_PREFIX,
				qNameTable.get(NodeDefinition.TIG_URI, "field-number"), 
				indent, 
				sampleElementAnnotation,
				false);
		xsInteger.attachInteger(storageAnnotation.getFieldNumber());
		outputSequence.storeText(docPos++, xsInteger, indent + 1, true);
		sampleElementAnnotation.setSchemaType(BasicTypes.XS_BOOLEAN);
		outputSequence.storeElement(docPos++, Namespaces.TIG_PREFIX,
				qNameTable.get(NodeDefinition.TIG_URI, "indexed"), indent,
				sampleElementAnnotation, false);
		outputSequence.storeText(docPos++, 
				XSBoolean.getBoolean(storageAnnotation.isIndexed()), 
				indent + 1, 
				true);
		sampleElementAnnotation.setSchemaType(BasicTypes.XS_STRING);
		outputSequence.storeElement(docPos++, Namespaces.TIG_PREFIX,
				qNameTable.get(NodeDefinition.TIG_URI, "index-type"), indent,
				sampleElementAnnotation, false);
		xsString.attach(storageAnnotation.getIndexType().toString());
		outputSequence.storeText(docPos++, xsString, indent + 1, true);
		// No new schema type is set, so index-status goes out with the XS_STRING type set just
		// before for index-type.
		outputSequence.storeElement(docPos++, Namespaces.TIG_PREFIX,
				qNameTable.get(NodeDefinition.TIG_URI, "index-status"), indent,
				sampleElementAnnotation, false);
		xsString.attach(storageAnnotation.getIndexStatus().toString());
		outputSequence.storeText(docPos++, xsString, indent + 1, true);
	}

	//=================================================================
	// Private Methods
	private void updateStorageAnnotation(Index index)
	{
		// These three values are all that createIndex and dropIndex copy from the Index; the index
		// status and unique flag keep their previous values.
		m_storageAnnotation.setIsIndexed(index.isIndexed());
		m_storageAnnotation.setIndexType(index.getIndexType());
		m_storageAnnotation.setWordListDocumentName(index.getWordListDocumentName());
	}

	//-----------------------------------------------------------------
	// Utility Methods
	private Id getAssociatedCollectionId() throws IndexException
	{
		try
		{
			// The cast requires the containing list to be a TLXNodeDefinitionList.
			return ((TLXNodeDefinitionList)getContainingNodeDefinitionList())
				.getAssociatedCollection().getCollectionId();
		}
		catch (IdLookupException e)
		{
			// A failed lookup reaches the caller of getIndex with the lookup's error code.
			throw new IndexException(null, null, e);
		}
	}

	private void initDataModelVersion()
	{
		Collection collection = 
			((TLXNodeDefinitionList)getContainingNodeDefinitionList())
				.getAssociatedCollection();
		
		//if the collection is not available getAssociatedCollection returns null.
		//In this case we simply set the data model version to 2.
		m_dataModelVersion = (collection != null) ? collection.getDataModelVersion() : 
			TLXConstants.DATA_MODEL_V2;
	}

	protected void outputStorageAnnotation(QNameTable qNameTable,
			OutputSequence outputSequence, ElementAnnotation sampleElementAnnotation,
			int indent, int docPos)
		throws TLException
	{
		// The cast holds because getStorageAnnotation returns m_storageAnnotation, which
		// initStorageAnnotation here sets to a TLXStorageAnnotation.
		outputStorageAnnotation((TLXStorageAnnotation)getStorageAnnotation(),
			qNameTable, outputSequence, sampleElementAnnotation, indent, docPos);
	}

}
