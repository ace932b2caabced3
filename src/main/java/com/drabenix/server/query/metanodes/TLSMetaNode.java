/*
 * Adapts a NodeDefinition to the TLX metanode interface, reading every answer from the wrapped
 * definition at call time instead of caching it. Index questions cast the definition to
 * TLXNodeDefinition through retrieveIndex and inspect the returned Index; an IndexException is
 * logged and turned into a false, null or -1 result. The three setters throw instead of changing
 * anything. Equality compares handle, depth, name, node type and data type, and the hash code is
 * the handle.
 */
package com.drabenix.server.query.metanodes;

import com.drabenix.error.tlx.IndexException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.common.StorageAnnotation;
import com.drabenix.server.dataobjects.tlx.TLXNodeStorageAnnotation;
import com.drabenix.server.dataobjects.tlx.types.IndexStatusType;
import com.drabenix.server.dataobjects.tlx.types.IndexTypeType;
import com.drabenix.server.dsa.tlx.TLXNodeDefinition;
import com.drabenix.server.dsa.tlx.TLXStorageAnnotation;
import com.drabenix.server.index.Index;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.SchemaTypeFactory;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.tlx.TLXMetaNode;

public class TLSMetaNode implements TLXMetaNode {

	/**
	 * Single source for every answer this metanode gives; it is final, so one instance always
	 * describes the same definition.
	 */
	private final NodeDefinition m_backingNodeDefinition;
	private static final String TOSTRING_VALUE_SEPARATOR = 
		":";


	public TLSMetaNode (final NodeDefinition backingNodeDefinition ) {
		m_backingNodeDefinition = backingNodeDefinition;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.common.MetaNode#getName()
	 */
	public QName getName ( ) {
		return m_backingNodeDefinition.getName();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.common.MetaNode#getDepth()
	 */
	public int getDepth ( ) {
		return m_backingNodeDefinition.getDepth();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.common.MetaNode#getContentType()
	 */
	public CharArrayReference getContentType ( ) {
		final String contentTypeObject = m_backingNodeDefinition.getContentType();
		// A definition without a content type yields null rather than an empty CharString, so
		// callers must check for null.
		return (contentTypeObject != null) ? 
				new CharString(contentTypeObject) : null;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.common.MetaNode#isComplex()
	 */
	public boolean isComplex ( ) {
		// Complexity comes from the schema itself: a node is complex exactly when its definition
		// has at least one immediate child definition, which setComplex cannot change.
		return hasAnyChildNodeDefinitions();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.common.MetaNode#setComplex(boolean)
	 */
	public void setComplex ( boolean complex ) {
		throw new UnsupportedOperationException(
			"TLSMetaNode fields may not be modified." );
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.common.MetaNode#getNodeType()
	 */
	public int getNodeType ( ) {
		return m_backingNodeDefinition.getXMLNodeType();
	}

	/**
	 * Returns the data type of this metanode.
	 *
	 * @return Returns the data type of this metanode.
	 */
	public int getDataType ( ) {
		return m_backingNodeDefinition.getSchemaType().getIntValue();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.common.MetaNode#getHandle()
	 */
	public int getHandle ( ) {
		// The handle is the definition's node number, the same value getNodeNumber returns; equals
		// and hashCode both rely on it.
		return m_backingNodeDefinition.getNodeNumber();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.common.MetaNode#setHandle(int)
	 */
	public void setHandle ( int handle ) {
		throw new UnsupportedOperationException(
			"TLSMetaNode fields may not be modified." );
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.common.MetaNode#getParent()
	 */
	public MetaNode getParent ( ) {
		// A root definition has no parent definition, so the shared PSEUDO_ROOT sentinel stands
		// in; any other node returns the metanode of its parent definition.
		if (m_backingNodeDefinition.isRootNode()) {
			return SchemaDefinition.PSEUDO_ROOT;
		} else {
			return m_backingNodeDefinition.getParentNodeDefinition().getMetaNode();
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.common.MetaNode#setParent(com.drabenix.xquery.common.MetaNode)
	 */
	public void setParent ( MetaNode parent ) {
		throw new UnsupportedOperationException(
			"TLSMetaNode fields may not be modified." );
	}

	/**
	 * Returns the field number from the backing TLX storage annotation.
	 */
	public int getFieldNumber() {
		// Assumes a TLXStorageAnnotation; any other annotation type throws ClassCastException
		// here, and toString inherits that because it calls this method.
		return ((TLXStorageAnnotation) m_backingNodeDefinition.getStorageAnnotation())
			.getFieldNumber();
	}

	/**
	 * Returns the node number for this metanode.
	 */
	public int getNodeNumber() {
		return m_backingNodeDefinition.getNodeNumber();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.common.MetaNode#isIndexed()
	 */
	public boolean isIndexed() {
		// True only for a usable value index: it must be marked indexed, must not be a word index,
		// and must have AVAILABLE status.
		try {
			Index index = retrieveIndex();
			return index.isIndexed()	&&
				!isWordIndexed()		&&
				IndexStatusType.AVAILABLE.equals(index.getIndexStatus());
		} catch (IndexException e) {
			TraceLogMessage.error(e);
		}
		return false;
	}

	public boolean isWordIndexed() {
		try {
			Index index = retrieveIndex();
			// Both checks are needed: a WORD type alone does not count unless the index is also
			// marked indexed.
			return IndexTypeType.WORD.equals(index.getIndexType()) && index.isIndexed();
		} catch (IndexException e) {
			TraceLogMessage.error(e);
		}
		return false;
	}

	public boolean isFullTextIndexed() {
		try {
			// Raw annotation data of another class throws ClassCastException, which is caught and
			// reported as not full-text indexed.
			return ((TLXNodeStorageAnnotation) m_backingNodeDefinition
					.getStorageAnnotation().getRawData()).getFullText() != null;
		} catch (ClassCastException e) {
			return false;
		}
	}

	public int getIndexType() {
		// Stays -1 when index retrieval fails, so -1 covers both these two type codes and errors.
		int indexType = -1;
		try {
			IndexTypeType indexTypeType = retrieveIndex().getIndexType();
			if (
					44 == indexTypeType.getType() ||
					45 == indexTypeType.getType()
				) {

				indexType = -1;
			} else {
				// The index type's string form becomes the local name of a QName that
				// SchemaTypeFactory resolves to a schema type's int value.
				final QName indexTypeQName = buildQNameFromIndexType(indexTypeType);
				indexType = SchemaTypeFactory.getInstance().getSchemaTypeFromQName(indexTypeQName).getIntValue();
			}
		} catch (IndexException e) {
			TraceLogMessage.error(e);
		}
		return indexType;
	}

	public boolean isWordListCaseSensitive() {
		try {
			// Only word indexes are asked about case sensitivity; everything else reports false.
			// The index is fetched twice, once inside isWordIndexed.
			return (isWordIndexed()) ? retrieveIndex().isWordListCaseSensitive() :
				false;
		} catch (IndexException e) {
			TraceLogMessage.error(e);
		}
		return false;
	}

	private static QName buildQNameFromIndexType(IndexTypeType indexTypeType) {
		final CharString localName = new CharString(indexTypeType.toString());
		// Type codes 50 and 51 take the XDT namespace; every other code is placed in the XS
		// namespace.
		return (50 == indexTypeType.getType() || 51 == indexTypeType.getType()) ?
				new QName(Namespaces.XDT_URI, localName)
				: new QName(Namespaces.XS_URI, localName);
	}

	public String toString() {
		// Field number then separator then name, e.g. field number 7 gives "7:" followed by
		// getName()'s string form.
		return new StringBuffer().append(getFieldNumber())
			.append(TOSTRING_VALUE_SEPARATOR)
			.append(getName()).toString();
	}

	public String getIndex() {
		String fieldIndex = null;
		try {
			Index sourceIndex = retrieveIndex();
			final IndexTypeType indexType = sourceIndex.getIndexType();
			// Returns null for NONE and WORD types; any other type gives "index-" plus the index's
			// own field number, e.g. 12 gives "index-12".
			if (	!(IndexTypeType.NONE.equals(indexType)) &&
					!(IndexTypeType.WORD.equals(indexType))
				) {
				fieldIndex = new StringBuffer("index-")
					.append(sourceIndex.getFieldNumber())
					.toString();
			}
		} catch ( IndexException e ) {
			TraceLogMessage.error( e );
		}
		return fieldIndex;
	}

	public String getWordIndex() {
		String wordIndex = null;
		try {
			Index sourceIndex = retrieveIndex();
			final IndexTypeType indexType = sourceIndex.getIndexType();
			// Mirror of getIndex: the same "index-" naming, but produced only for WORD indexes, so
			// at most one of the two methods returns a name.
			if (IndexTypeType.WORD.equals( indexType ))
				wordIndex = new StringBuffer("index-")
					.append(sourceIndex.getFieldNumber()).toString();
		} catch ( IndexException e ) {
			TraceLogMessage.error( e );
		}
		return wordIndex;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.common.MetaNode#childNotification(int, com.drabenix.xquery.common.MetaNode)
	 */
	public void childNotification(final int index, final MetaNode child) {
		//no-op w/ tlx
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.common.MetaNode#attributeNotification(int, com.drabenix.xquery.common.MetaNode)
	 */
	public void attributeNotification(final int index, final MetaNode attr) {
		//no-op w/ tlx
	}

	/**
	 * Accepts any MetaNode implementation, not only this class; objects that are not MetaNodes
	 * return false through the caught cast.
	 */
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
	
		try {
			final MetaNode compareMetaNode = (MetaNode) obj;
			return (getHandle() == compareMetaNode.getHandle()) 	&&
					(getDepth() == compareMetaNode.getDepth()) 		&&
					(getName().equals(compareMetaNode.getName())) 	&&
					(getNodeType() == compareMetaNode.getNodeType()) &&
					(getDataType() == compareMetaNode.getDataType())
					;
		} catch (ClassCastException ignored) {
			return false;
		}
	}

	public int hashCode() {
		// Equal metanodes share a handle, so using the handle keeps hashCode consistent with
		// equals.
		return getHandle();
	}


	private boolean hasAnyChildNodeDefinitions() {
		return !(m_backingNodeDefinition.getImmediateChildNodeDefinitions().isEmpty());
	}

	private Index retrieveIndex() throws IndexException {
		// Cast assumes a TLXNodeDefinition; another definition class throws ClassCastException,
		// which the IndexException handlers do not catch.
		return ((TLXNodeDefinition) m_backingNodeDefinition).getIndex();
	}

	public StorageAnnotation getStorageAnnotation() {
		return  m_backingNodeDefinition.getStorageAnnotation();
	}

	public boolean isUniqueConstraint() {
		try {
			Index index = retrieveIndex();
			// Same conditions as isIndexed, plus the index must be unique.
			return  index.isIndexed()	&&
				!isWordIndexed()		&&
				IndexStatusType.AVAILABLE.equals(index.getIndexStatus()) &&
				index.isUnique() ;
		} catch (IndexException e) {
			TraceLogMessage.error(e);
		}
		return false;
	}


	public NodeDefinition getNodeDefinition() {
		return this.m_backingNodeDefinition;
	}

	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.common.MetaNode#getDataModelVersion()
	 */
	public int getDataModelVersion() {
		return this.m_backingNodeDefinition.getDataModelVersion();
	}
	 
}
