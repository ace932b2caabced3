package com.drabenix.server.common;

import com.drabenix.error.server.UnmarshalFailedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.parser.nodes.ElementMetaNode;

import org.exolab.castor.xml.UnmarshalHandler;
import org.xml.sax.SAXException;

/**
 * We parse documents using SAX 1.0 but the processing of the AttributeReference
 * meta node requires SAX 2.0 to function properly.  This class holds an
 * element in the ancestor list, so attribute content reference information
 * can be built.
 */
public class Element {
	/**
	 * The depth of this node in the hierarchy.
	 */
	private final int m_depth;
	/**
	 * This element's name.
	 */
	private final String m_elementLocalName;
	/**
	 * This element's attributes.
	 */
	private final AttributeList m_attributeList;
	/**
	 * This element's prefix.
	 */
	private final String m_elementPrefix;
	/**
	 * for start and end tag handling.
	 */
	private boolean m_beenStarted = false;

	/**
	 * The primary constructor.
	 *
	 * @param namespacePrefix the namespace prefix for the element.  Null, if
	 * a non namespace aware parse.
	 * @param qname the qualified name for the element.  If a non namespace
	 * aware parse, the fully qualified name.
	 * @param depth the level in the tree which this node resides.
	 */
	public Element(CharArrayReference namespacePrefix, QName qname,
		int depth) {
		// the depth
		m_depth = depth;

		// the element name
		m_elementLocalName = qname.getLocalName().toString();

		// the attribute list
		m_attributeList = new AttributeList();

		// the element prefix
		if(namespacePrefix != null) {
			// Converted to a String once. Null means a parse that is not namespace aware.
			m_elementPrefix = namespacePrefix.toString();
		} else {
			m_elementPrefix = null;
		}
	}

	/**
	 * Creates the element from a MetaNode that represents the element.
	 *
	 * @param element the ElementMetaNode for the element.
	 */
	public Element(ElementMetaNode element) {
		// call the other constructor to set the fields
		this(element.getPrefix(), element.getQName(), element.getDepth());
	}

	/**
	 * This bakes the element's attributes.
	 *
	 * @param att the next attribute to add to the list of them.
	 */
	public void addAttribute(Attribute att) {
		m_attributeList.addAttribute(att);
	}

	/**
	 * Ends the element on the handler, starting it first if needed.
	 *
	 * @param activityHandler the handler for this operation.
	 * @throws UnmarshalFailedException
	 */
	public void end(UnmarshalHandler activityHandler)
		throws UnmarshalFailedException {
		String localNameAndPrefix;

		try {
			// a single null element may generate just an end tag
			if(hasBeenStarted() == false) {
				// The handler must see a start before the end. An element that produced no start
				// event is therefore started here, with its attributes.
				startElementAndAttributes(activityHandler);
			}

			localNameAndPrefix = this.getPrefixAndLocalName();
			// The end tag uses the same prefixed name as the start tag.
			activityHandler.endElement(localNameAndPrefix);
		} catch(SAXException exc) {
			// SAX failures reach callers only as UnmarshalFailedException.
			throw new UnmarshalFailedException(exc);
		}
	}

	/**
	 * This gets the attributes.
	 *
	 * @return this node's attributes.
	 */
	public AttributeList getAttributes() {
		return m_attributeList;
	}

	/**
	 * This gets the depth.
	 *
	 * @return the depth.
	 */
	public int getDepth() {
		return m_depth;
	}

	/**
	 * This gives you the local name with prefix.  This value is dependent
	 * on whether or not there is a prefix.
	 *
	 * @return the string consisting of the NS prefix + ':' + localName
	 * or if there is no namespace prefix, just the local name.
	 */
	public String getPrefixAndLocalName() {
		String fullyQualifiedName;

		// An empty prefix counts as no prefix. Unlike Attribute, the name is rebuilt on each call.
		if((m_elementPrefix != null) && (m_elementPrefix.length() > 0)) {
			fullyQualifiedName = m_elementPrefix + ':' + m_elementLocalName;
		} else {
			fullyQualifiedName = m_elementLocalName;
		}

		return fullyQualifiedName;
	}

	/**
	 * for start element end element handling.
	 */
	protected boolean hasBeenStarted() {
		return m_beenStarted;
	}
  
	/**
	 * for start element end element handling.
	 */
	protected void markAsStarted() {
		m_beenStarted = true;
	}

	/**
	 * Starts the element with its attributes on the handler, once only.
	 *
	 * @param activityHandler the handler for this operation.
	 * @throws UnmarshalFailedException
	 */
	public void startElementAndAttributes(UnmarshalHandler activityHandler)
		throws UnmarshalFailedException {
		try {
			// The guard makes starting happen once only, so attributes must all be added before
			// the first start.
			if(hasBeenStarted() == false) {
			activityHandler.startElement(this.getPrefixAndLocalName(),
				this.getAttributes());
			// Marked only after the handler returns. If startElement throws, the element stays
			// unstarted and end will try again.
			markAsStarted();
			} 
		} catch(SAXException exc) {
			throw new UnmarshalFailedException(exc);
		}
	}
}
