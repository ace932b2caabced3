package com.drabenix.server.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;

/**
 * We parse documents using SAX 1.0 but the processing of the AttributeReference
 * meta node requires SAX 2.0 to function properly.  This class takes the place
 * of the SAX attribute list.
 *
 *
 */
public class Attribute {
	/**
	 * the type of all attributes is CDATA.
	 */
	private static final String TYPE = "CDATA";
	/**
	 * The qname.
	 */
	private final QName m_qname;
	/**
	 * The attribute value.
	 */
	private StringBuffer m_value;
	/**
	 * The prefix.
	 */
	private final String m_prefixString;
	/**
	 * The local name and prefix
	 */
	private final String m_localNameAndPrefix;

	/**
	 * Creates the attribute.
	 *
	 * @param prefix the attribute's prefix.
	 * @param qname the attribute's qualified name.
	 * @param firstValue the first value of the attribute.
	 */
	public Attribute(CharArrayReference prefix, QName qname,
		CharArrayReference firstValue) {
		// the qualified name
		m_qname = qname;

		// the prefix
		if(prefix != null) {
			// The prefix is turned into a String once; a null prefix stays null.
			m_prefixString = prefix.toString();
		} else {
			m_prefixString = null;
		}

		// now the value

		// create the string buffer
		m_value = new StringBuffer(firstValue.length());

		// append the part that we are sure is all there
		m_value.append(firstValue.getArray(), firstValue.getOffset(),
			firstValue.getLength());

		// do this once only
		m_localNameAndPrefix = buildPrefixAndLocalName();
	}

	/**
	 * Creates the attribute from a MetaNode that represents the attribute.
	 *
	 * @param attribute the DynamicNode for the attribute.
	 */
	protected Attribute(AttributeMetaNode attribute) {
		// the qualified name
		m_qname = attribute.getQName();

		// the prefix
		if(attribute.getPrefix() != null) {
			// Same prefix handling as the other constructor. The value starts empty and is built
			// only through addValue.
			m_prefixString = attribute.getPrefix().toString();
		} else {
			m_prefixString = null;
		}

		// create the value string buffer
		m_value = new StringBuffer();

		// do this once only
		m_localNameAndPrefix = buildPrefixAndLocalName();
	}

	/**
	 * This bakes your attribute value.
	 *
	 * @param nextChunk the next chunk of the attribute value.
	 */
	public void addValue(String nextChunk) {
		// Chunks are appended in the order they arrive, since a value may be delivered in several
		// pieces.
		m_value.append(nextChunk);
	}

	/**
	 * This bakes your attribute value.
	 *
	 * @param nextChunk the next chunk of the attribute value.
	 */
	public void addValue(CharArrayReference nextChunk) {
		// Copies only the referenced range of the array, from the offset for the given length.
		m_value.append(nextChunk.getArray(), nextChunk.getOffset(),
			nextChunk.getLength());
	}

	/**
	 * Used to build the Prefix and local name from the parts.
	 *
	 * @return the constructed string.
	 */
	private String buildPrefixAndLocalName() {
		String localNameAndPrefix;

		// build the prefix:localName
		if ((m_prefixString != null) && (m_prefixString.length() > 0)) {
			// An empty prefix counts as no prefix. For example, "xs" with local name "type" gives
			// "xs:type", while "" gives just "type".
			localNameAndPrefix = m_prefixString + ':' +
				m_qname.getLocalName().toString();
		} else {
			localNameAndPrefix = m_qname.getLocalName().toString();
		}

		return localNameAndPrefix;
	}

	/**
	 * This gives you the local name with prefix.  This value is dependent
	 * on whether or not there is a prefix.
	 *
	 * @return the string consisting of the NS prefix + ':' + localName
	 * or if there is no namespace prefix, just the local name.
	 */
	public String getPrefixAndLocalName() {
		// Computed once in the constructor. The prefix and qname are final, so it stays current
		// while the value grows.
		return m_localNameAndPrefix;
	}

	/**
	 * Gets the namespace URI of this Attribute.
	 *
	 * @return the namespace URI.
	 */
	public String getNamespaceURI() {
		return m_qname.getNamespaceURI().toString();
	}

	/**
	 * Gets the fully qualified name of this Attribute.
	 *
	 * @return the fully qualifed name.
	 */
	public String getQName() {
		return m_qname.toString();
	}

	/**
	 * Gets the type of attribute.
	 *
	 * @return @see com.drabenix.server.common.Attribute#TYPE.
	 */
	public String getType() {
		// Always "CDATA", whatever the attribute holds.
		return TYPE;
	}

	/**
	 * Get's this attribute's value.
	 *
	 * @return this attribute's value.
	 */
	public String getValue() {
		// Builds a new String from the buffer on each call, so it reflects all chunks added so
		// far.
		return m_value.toString();
	}
}
