package com.drabenix.server.database;

import com.drabenix.error.TLException;
import com.drabenix.error.server.InvalidUriException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;

public class DatabaseListOutputSequence extends DelegatingOutputSequence
{
	private static final String DATABASE_ID_ATTRIBUTE = "databaseID";
	private String m_databaseID;

	private static final int DATABASE_META_DATA_DEPTH = 1;

	/**
	 * Constructs a DatabaseListOutputSequence with a specified delegate.
	 *
	 * @param delegate The OutputSequence used by this DatabaseListOutputSequence
	 * to handle events.
	 */
	public DatabaseListOutputSequence(OutputSequence delegate)
	{
		super(delegate);
	}

	public void storeDocument(CharArrayReference uri) throws TLException
	{
		// We intentionally ignore any document events because the event from the <databases> element
		// and all its children belong to the same document.
	}

	public void storeElement(int position, CharArrayReference prefix, QName name, int depth, ElementAnnotation elementAnnotation, boolean dataComplete) throws TLException
	{
		// The container element at depth 0 is dropped, and a child at depth 1 is forwarded as
		// depth 0.
		if(depth > 0)
			super.storeElement(position, prefix, name, depth - 1, elementAnnotation, dataComplete);
	}

	public void storeAttribute(int position, CharArrayReference prefix, QName name, CharArrayReference value, int depth, TypeAnnotation typeAnnotation, AttributeMarkup markup, boolean dataComplete) throws TLException
	{
		// The match is on the QName's string form against the plain name "databaseID".
		if(name.toString().equals(DATABASE_ID_ATTRIBUTE))
		{
			setDatabaseId(value);
			callStoreDocumentIfDataIsComplete(dataComplete);
		}
		else
			super.storeAttribute(position, prefix, name, value, depth - 1, typeAnnotation, markup, dataComplete);
	}

	public void storeText(int position, CharArrayReference text, int depth, boolean dataComplete) throws TLException
	{
		// Text at depth 0 or 1 is dropped. Text at depth 2 is forwarded as depth 1.
		if(depth > DATABASE_META_DATA_DEPTH)
			super.storeText(position, text, depth - 1, dataComplete);
	}

	public void storeNamespace(int position, CharArrayReference prefix, CharArrayReference uri, int depth, AttributeMarkup markup, boolean dataComplete) throws TLException
	{
		// Unlike elements and text, namespaces are forwarded at every depth, only shifted down by
		// one.
		super.storeNamespace(position, prefix, uri, depth - 1, markup, dataComplete);
	}

	private void setDatabaseId(CharArrayReference value)
	{
		// Pieces are appended across calls, so "db/s" followed by "ales" yields "db/sales".
		if(m_databaseID == null)
			m_databaseID = value.toString();
		else
			m_databaseID += value.toString();
	}

	private void callStoreDocumentIfDataIsComplete(boolean dataComplete) throws TLException
	{
		// The document event is sent only once the last piece of the id has arrived.
		if(dataComplete && (m_databaseID != null))
			super.storeDocument(buildConglomerateURI());
	}

	private CharArrayReference buildConglomerateURI() throws TLException
	{
		try
		{
			UnsyncStringBuffer buffer = new UnsyncStringBuffer("tig:///");
			buffer.append(m_databaseID.substring(m_databaseID.lastIndexOf("/") + 1));
			//reset
			m_databaseID = null;
			return buffer;
		}
		catch(IndexOutOfBoundsException e)
		{
			InvalidUriException e1 = new InvalidUriException(e);
			e1.setArguments(m_databaseID);
			throw e1;
		}
	}
}
