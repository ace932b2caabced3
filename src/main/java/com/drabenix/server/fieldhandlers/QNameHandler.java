/*
 * Stores a NodeDefinitionData schema type, a QName, as one string "namespace:localName", and
 * parses it back by splitting at the last colon. getValue builds the string, and setValue rebuilds
 * a QName from it. resetValue clears the schema type to null. Both newInstance overloads build an
 * empty QName.
 */
package com.drabenix.server.fieldhandlers;

import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;

import org.exolab.castor.mapping.AbstractFieldHandler;

public class QNameHandler extends AbstractFieldHandler
{
	/**
	 * @see org.exolab.castor.mapping.FieldHandler#getValue(java.lang.Object)
	 */
	public Object getValue(Object object) throws IllegalStateException
	{
		if (object == null)
		{
			return null;
		}

		// A node with no schema type yields null, not an empty string.
		QName qname = ((NodeDefinitionData) object).getSchemaType();

		if (qname == null)
		{
			return null;
		}

		// UnsyncStringBuffer gathers the parts; the buffer stays local to this call.
		UnsyncStringBuffer buffer = new UnsyncStringBuffer();

		// The colon is written only when there is a namespace, so a QName with only a local name
		// "item" becomes "item".
		if (qname.getNamespaceURI() != null)
		{
			buffer.append(qname.getNamespaceURI());
			buffer.append(':');
		}

		// A null local name adds nothing, so a namespace "urn:x" with no local name becomes
		// "urn:x:".
		if (qname.getLocalName() != null)
		{
			buffer.append(qname.getLocalName());
		}

		// A namespace "urn:x" with local name "item" gives "urn:x:item".
		return buffer.toString();
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object)
	 */
	public Object newInstance(Object parent) throws IllegalStateException
	{
		return new QName();
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object, java.lang.Object[])
	 */
	public Object newInstance(Object parent, Object[] args) throws IllegalStateException
	{
		return new QName();
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#resetValue(java.lang.Object)
	 */
	public void resetValue(Object object) throws IllegalStateException, IllegalArgumentException
	{
		((NodeDefinitionData) object).setSchemaType(null);
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#setValue(java.lang.Object, java.lang.Object)
	 */
	public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException
	{
		// A null value is skipped, so the current schema type is kept.
		if (value == null)
		{
			return;
		}

		String namespace = null;
		String localName = null;

		String fullname = (String) value;

		// The last colon is used so that colons inside the namespace stay there: "urn:x:item"
		// splits into namespace "urn:x" and local name "item".
		int index = fullname.lastIndexOf(':');

		// A leading colon, index 0, gives an empty namespace, so ":item" becomes namespace "" and
		// local name "item".
		if (index >= 0)
		{
			namespace = fullname.substring(0, index);
			localName = fullname.substring(index + 1);
		}
		else
		{
			// With no colon the whole string is the local name and the namespace stays null, which
			// matches how getValue writes a QName that has no namespace.
			localName = fullname;

		}

		((NodeDefinitionData) object).setSchemaType(new QName(namespace, localName));
	}
}
