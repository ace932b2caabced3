/*
 * Keeps the node definitions of one collection, reachable both by node number through the base
 * list and by native field number in m_nodeDefMap. Field number 3 is filled with the junk pseudo
 * definition at construction and again after each performEmpty. Newly allocated definitions get a
 * field number equal to their data number plus NODE_DELTA_FIELD_NUMBER and start out unindexed.
 * Refresh, allocation, prefix lookup and saving are handed to the associated collection. Between a
 * locking refresh and the next save, a ReloadUpdateCollectionHandler is held so that save can
 * release the lock.
 */
package com.drabenix.server.dsa.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.NodeDefinitionAllocationException;
import com.drabenix.error.server.NodeDefinitionNotFoundException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.ReloadUpdateCollectionHandler;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.NodeStorageAnnotation;
import com.drabenix.server.dataobjects.tlx.TLXNodeStorageAnnotation;
import com.drabenix.server.dataobjects.tlx.types.IndexTypeType;
import com.drabenix.server.nodedefinitions.BasicNodeDefinitionList;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.prefixes.PrefixHandler;

public class TLXNodeDefinitionList extends BasicNodeDefinitionList
{
	//=================================================================
	// Fields
	protected IntObjectMap<NodeDefinition> m_nodeDefMap;
	/**
	 * Can be null, since TLXNodeDefinition handles a missing collection; save checks for null
	 * before using it.
	 */
	private final Collection m_associatedCollection;
	private ReloadUpdateCollectionHandler	m_reloadUpdateHandler;

	//=================================================================
	// Public Static Constants
	public static final int NODE_DELTA_FIELD_NUMBER = 5;

	//=================================================================
	// Constructors
	public TLXNodeDefinitionList(Collection collection)
	{
		super();
		m_associatedCollection = collection;
		m_nodeDefMap = new IntObjectMap<NodeDefinition>();
		addNativePsuedoNodeDefinitions();
		m_reloadUpdateHandler = null;
	}

	//=================================================================
	// Private Methods
	private void addNativePsuedoNodeDefinitions()
	{
		// Junk
		m_nodeDefMap.put(
			3,
			JunkFieldNodeDefinition.getInstance());
	}

	//=================================================================
	// Public Methods
	// Allocation
	public NodeDefinition getNodeDefinitionByNativeFieldNumber(int fieldNumber)
		throws NodeDefinitionNotFoundException
	{
		// A lookup misses for any field number never registered, and the exception then carries
		// "field #N" as its argument, for example "field #7".
		NodeDefinition returnNodeDefinition = m_nodeDefMap.get(fieldNumber);
		if (returnNodeDefinition == null)
		{
			NodeDefinitionNotFoundException nodeDefinitionNotFoundException =
				new NodeDefinitionNotFoundException();
			nodeDefinitionNotFoundException.setArguments("field #"+fieldNumber);
			throw nodeDefinitionNotFoundException;
		}
		return returnNodeDefinition;
	}

	// Creation
	public NodeDefinition performAddNodeDefinition( QueryRuntime queryRuntime,
												NodeDefinitionData nodeDefinitionData)
		throws NodeDefinitionAllocationException
	{
		// Passes -1 as the number; the definition is then registered under whatever getNodeNumber
		// reports and under the field number held in its annotation.
		NodeDefinition nodeDefinition =
			new TLXNodeDefinition(nodeDefinitionData, -1, this);
		put(nodeDefinition.getNodeNumber(), nodeDefinition);
		m_nodeDefMap.put(((TLXStorageAnnotation)nodeDefinition.getStorageAnnotation())
			.getFieldNumber(), nodeDefinition);
		return nodeDefinition;
	}

	public NodeDefinition performAllocateNodeDefinition( QName qName,
									NodeDefinitionData nodeDefinitionData, 
									int nodeNumber, NodeStorageAnnotation storageAnnotation)
		throws NodeDefinitionAllocationException
	{

		TLXNodeStorageAnnotation tlxStorageAnnotation =
			storageAnnotation == null ? new TLXNodeStorageAnnotation():
			(TLXNodeStorageAnnotation)storageAnnotation;

		// Field numbers are offset from the data number, so data number 0 maps to field 5 and data
		// number 1 to field 6.
		tlxStorageAnnotation.setFieldNumber(nodeDefinitionData.getNumber() + NODE_DELTA_FIELD_NUMBER);
		tlxStorageAnnotation.setIndexed(false);
		tlxStorageAnnotation.setIndexType(IndexTypeType.NONE);
		// The annotation is attached before construction because the TLXNodeDefinition constructor
		// builds its own annotation from getRawData().getStorageAnnotation().
		nodeDefinitionData.setStorageAnnotation(tlxStorageAnnotation);

		NodeDefinition nodeDefinition =
			new TLXNodeDefinition(qName, nodeDefinitionData, nodeNumber, this);
		m_nodeDefMap.put(((TLXStorageAnnotation)nodeDefinition.getStorageAnnotation())
			.getFieldNumber(), nodeDefinition);
		put(nodeDefinition.getNodeNumber(), nodeDefinition);
		return nodeDefinition;
	}

	public void performEmpty()
	{
		super.performEmpty();
		// Registering the junk entry again keeps field 3 resolvable after the list is emptied.
		m_nodeDefMap.clear();
		addNativePsuedoNodeDefinitions();
	}

	public Collection getAssociatedCollection() {
		return m_associatedCollection;
	}

	//=================================================================
	// Protected Methods
	protected void refreshNodeDefinitionList(QueryRuntime queryRuntime, boolean refreshLock)
		throws TLException
	{
		if (refreshLock)
		{
			// Created on the first locking refresh and reused until save releases its lock and
			// drops it.
			if (m_reloadUpdateHandler == null)
			{
				m_reloadUpdateHandler =
					new ReloadUpdateCollectionHandler(m_associatedCollection, refreshLock);
			}
			m_reloadUpdateHandler.reloadCollection(queryRuntime);
		}
		else
		{
			m_associatedCollection.refresh(queryRuntime);
		}
	}

	protected PrefixHandler acquirePrefixHandler() throws TLException {
		return m_associatedCollection.getCollectionPrefixHandler();
	}

	protected NodeDefinition addNewNode(QueryRuntime queryRuntime, QName qName,
										NodeDefinitionData nodeDefinitionData, int nodeNumber)
		throws TLException
	{
		return m_associatedCollection.allocateNodeDefinition(queryRuntime, qName,
																nodeDefinitionData, nodeNumber);
	}

	protected void save(boolean releaseLock) throws TLException
	{
		try
		{
			// Nothing is saved when there is no collection or no node has been allocated in it.
			if ((m_associatedCollection != null) && m_associatedCollection.hasNodeAllocated())
			{
				m_associatedCollection.save(ServerRuntime.getInstance());
			}
		}
		finally
		{
			// Runs in finally so the lock is released and the handler cleared even when saving
			// throws; the next locking refresh then builds a new handler.
			if (m_reloadUpdateHandler != null)
			{
				m_reloadUpdateHandler.releaseLock(releaseLock);
				m_reloadUpdateHandler = null;
			}
		}
	}

} // TLXNodeDefinitionList
