package com.drabenix.validation.model.particle;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.Element;

/**
 * An element in a content model: its name and, once known, its declaration (a DTD may name elements it
 * does not declare).
 */
public class AtomicParticle extends Particle {

	private final QName m_name;
	private Element m_element;

	public AtomicParticle(QName name, Element element, int minOccurs, int maxOccurs) {
		super(ELEMENT, minOccurs, maxOccurs, null);
		m_name = name;
		m_element = element;
	}

	public QName getName() {
		return m_name;
	}

	public Element getElement() {
		return m_element;
	}

	public void setElement(Element element) {
		m_element = element;
	}

	/** The element name; DTD root detection compares particles and elements by this text. */
	public String toString() {
		return m_name.toString();
	}
}
