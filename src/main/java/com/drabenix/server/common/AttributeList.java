package com.drabenix.server.common;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * We parse documents using SAX 1.0 but the processing of the AttributeReference
 * meta node requires SAX 2.0 to function properly.  This class takes the place
 * of the SAX attribute list.  This allows us to offer both interfaces and that's nice
 * for people who make tags that have attributes.
 *
 *
 */
public class AttributeList implements Attributes, org.xml.sax.AttributeList {
	/**
	 * This is the underlying list of elements.
	 */
	private final List m_realAttributeList;

	/**
	 * The only public constructor.
	 */
	public AttributeList() {
		// Keeps insertion order; every SAX index is the attribute's position in the order of
		// addAttribute calls.
		m_realAttributeList = new ArrayList();
	}

	/**
	 * This allows the SAX 1.0 parser to add new attributes to this attribute
	 * list.
	 *
	 * @param att the new attribute to add.
	 */
	public void addAttribute(Attribute att) {
		m_realAttributeList.add(att);
	}

	/**
	 * Gets the attribute count and returns it.
	 *
	 * @return the count of attributes.
	 */
	public int getLength() {
		return m_realAttributeList.size();
	}

	public String getURI(int index) {
		// An index at or past the end yields null, as SAX expects, instead of an exception.
		if(index < this.getLength()) {
			return ((Attribute) m_realAttributeList.get(index)).getNamespaceURI();
		}

		return null;
	}

	public String getLocalName(int index) {
		if(index < this.getLength()) {
			// Returns the prefixed name ("prefix:local"), not the bare local name; getName returns
			// the same value.
			return ((Attribute) m_realAttributeList.get(index)).getPrefixAndLocalName();
		}

		return null;
	}

	public String getName(int index) {
		return this.getLocalName(index);
	}

	public String getQName(int index) {
		if(index < this.getLength()) {
			return ((Attribute) m_realAttributeList.get(index)).getQName();
		}

		return null;
	}

	public String getType(int index) {
		if(index < this.getLength()) {
			return ((Attribute) m_realAttributeList.get(index)).getType();
		}

		return null;
	}

	public String getValue(int index) {
		if(index < this.getLength()) {
			return ((Attribute) m_realAttributeList.get(index)).getValue();
		}

		return null;
	}

	/**
	 * The SAX 2.0 Standard.
	 */
	public int getIndex(String uri, String localName) {
		// localName is compared with the prefixed name. For example, an attribute xs:type matches
		// only when localName is "xs:type" and the URI is equal.
		int count = this.getLength();
		int index = 0;
		boolean sameName = false;

		while((index < count) && (!sameName)) {
			Attribute aAtt = (Attribute) m_realAttributeList.get(index);
			sameName = ((aAtt.getPrefixAndLocalName().equals(localName)) &&
			(aAtt.getNamespaceURI().equals(uri)));

			++index;
		}

		// the loop has already moved past the match
		if(sameName) {
			// The loop advances past the match before stopping, so subtract one; with duplicates
			// the first match wins.
			return index - 1;
		}

		return -1;
	}

	/**
	 * The SAX 2.0 Standard.
	 */
	public int getIndex(String qName) {
		int count = this.getLength();
		int index = 0;
		boolean sameName = false;

		while((index < count) && (!sameName)) {
			Attribute aAtt = (Attribute) m_realAttributeList.get(index);
			sameName = aAtt.getQName().equals(qName);

			++index;
		}

		// the loop has already moved past the match
		if(sameName) {
			return index - 1;
		}

		return -1;
	}

	/**
	 * The SAX 2.0 Standard.
	 */
	public String getType( String uri, String localName) {
		int index = this.getIndex(uri, localName);

		// getIndex returns -1 when nothing matches, which yields null here.
		if(index > -1) {
			return ((Attribute) m_realAttributeList.get(index)).getType();
		} else {
			return null;
		}
	}

	/**
	 * The SAX 2.0 Standard.
	 */
	public String getType( String qName) {
		// Looks up by the full qualified name from QName.toString, not the prefixed name.
		int index = this.getIndex(qName);

		if(index > -1) {
			return ((Attribute) m_realAttributeList.get(index)).getType();
		} else {
			return null;
		}
	}

	/**
	 * The SAX 2.0 Standard.
	 */
	public String getValue( String uri, String localName) {
		int index = this.getIndex(uri, localName);

		if(index > -1) {
			return ((Attribute) m_realAttributeList.get(index)).getValue();
		} else {
			return null;
		}
	}

	/**
	 * The SAX 2.0 Standard.
	 */
	public String getValue( String qName) {
		int index = this.getIndex(qName);

		if(index > -1) {
			return ((Attribute) m_realAttributeList.get(index)).getValue();
		} else {
			return null;
		}
	}
}
