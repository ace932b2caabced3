package com.drabenix.server.collections;

import com.drabenix.error.TLException;
import com.drabenix.error.server.InvalidUriException;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;

/**
 * This class is to filter the collection list optimized XML into collection list by calling
 * some (but not all) methods in its delegate output sequence.
 *
 */
public class CollectionListOutputSequence extends DelegatingOutputSequence
{
	private String m_collectionID;
	private String m_parentDatabase;
	private static final String COLLECTION_ID_ATTRIBUTE = "collectionID";
	private static final String PARENT_DB_ATTRIBUTE = "parentDB";
	/**
	 * Depth of the metadata level; text at or above it is dropped, and deeper text is shifted up
	 * by it.
	 */
	private static final int COLLECTION_META_DATA_DEPTH = 1;

	public CollectionListOutputSequence(OutputSequence seq)
	{
		super(seq);
	}

	/**
	 * Incoming document events are dropped; the delegate receives document events only as the
	 * built URI.
	 */
	public void storeDocument(CharArrayReference docuri) throws TLException
	{
	}

	public void storeElement(int startoffset, CharArrayReference data, QName Element, int depth, ElementAnnotation elementAnnotation, boolean lastFragment_p) throws TLException
	{
		// Depth-0 elements are dropped, so an element at depth 1 reaches the delegate at depth 0.
		if (depth > 0)
			super.storeElement(startoffset, data, Element, depth - 1, elementAnnotation, lastFragment_p);
	}

	public void storeAttribute(int startoffset, CharArrayReference data, QName Attr_name, CharArrayReference av, int depth, TypeAnnotation typeAnnotation, AttributeMarkup attributeMarkup, boolean complete) throws TLException
	{
		// Attribute values may arrive in fragments; the complete flag marks the last one, and only
		// then is a URI built.
		if (Attr_name.toString().equals(COLLECTION_ID_ATTRIBUTE))
		{
			setCollectionId(av);
			callStoreDocumentIfDataIsComplete(complete);
		}
		else if (Attr_name.toString().equals(PARENT_DB_ATTRIBUTE))
		{
			setDatabaseId(av);
			callStoreDocumentIfDataIsComplete(complete);
		}
		else
			super.storeAttribute(startoffset, data, Attr_name, av, depth - 1, typeAnnotation, attributeMarkup, complete);
	}

	/**
	 * Use database id to as an index to retrieve its associated name. then append associated
	 * name and the collection name together.
	 * @throws TLException
	 */
	private CharArrayReference buildConglomerateURI() throws TLException
	{
		String relativeURI;
		try
		{
			String conglomerateURI = m_collectionID;
			relativeURI = "tig:///";
			UnsyncStringBuffer buffer = new UnsyncStringBuffer(relativeURI);

			buffer.append(new DatabaseId(m_parentDatabase).getAssociatedName().getName());
			buffer.append("/");
			buffer.append(conglomerateURI.substring(conglomerateURI.lastIndexOf("/") + 1));
			// Clearing both buffers lets the next entry's attribute fragments start fresh.
			m_collectionID = null;
			m_parentDatabase = null;
			return buffer;
		}
		catch (IndexOutOfBoundsException e)
		{
			InvalidUriException ne = new InvalidUriException(e);
			ne.setArguments(m_collectionID);
			throw ne;
		}
	}

	public void storeText(int startoffset, CharArrayReference data, int depth, boolean lastFragment_p) throws TLException
	{
		// Text at depth 1 or less is dropped; text at depth 3 reaches the delegate at depth 2.
		if (depth > COLLECTION_META_DATA_DEPTH)
			super.storeText(startoffset, data, depth - COLLECTION_META_DATA_DEPTH, lastFragment_p);
	}

	public void storeNamespace(int startoffset, CharArrayReference prefix, CharArrayReference namespaceURI, int depth, AttributeMarkup attributeMarkup, boolean lastFragment_p) throws TLException
	{
		super.storeNamespace(startoffset, prefix, namespaceURI, depth - 1, attributeMarkup, lastFragment_p);
	}

	private void setDatabaseId(CharArrayReference parentDatabase)
	{
		// Later fragments are appended to what earlier fragments stored.
		if (m_parentDatabase == null)
			m_parentDatabase = parentDatabase.toString();
		else
			m_parentDatabase = (m_parentDatabase + parentDatabase.toString());
	}

	private void setCollectionId(CharArrayReference collectionId)
	{
		if (m_collectionID == null)
			m_collectionID = collectionId.toString();
		else
			m_collectionID = (m_collectionID + collectionId.toString());
	}

	private void callStoreDocumentIfDataIsComplete(boolean complete) throws TLException
	{
		if (complete)
		{
			if (m_collectionID!=null && m_parentDatabase!=null)
				super.storeDocument(buildConglomerateURI());
		}
	}
}
