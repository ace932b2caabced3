package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;

/**
 * Record of an element start: prefix, name, annotation and whether it is known to have no content.
 */
public class ElementMetaNode extends AbstractMetaNode {

	private CharArrayReference m_prefix;
	private QName m_name;
	private boolean m_isNill;

	public CharArrayReference getPrefix() {
		return m_prefix;
	}

	public void setPrefix(CharArrayReference prefix) {
		m_prefix = prefix;
	}

	public QName getQName() {
		return m_name;
	}

	public void setQName(QName name) {
		m_name = name;
	}

	/** Whether the element is known to have no content. */
	public boolean isNill() {
		return m_isNill;
	}

	public void setIsNill(boolean isNill) {
		m_isNill = isNill;
	}

	public ElementAnnotation getTypeAnnotation() {
		return (ElementAnnotation) super.getTypeAnnotation();
	}

	/** Takes an {@link ElementAnnotation}; another annotation is wrapped in one. */
	public void setTypeAnnotation(TypeAnnotation annotation) {
		if (annotation != null && !(annotation instanceof ElementAnnotation)) {
			ElementAnnotation element = new ElementAnnotation();
			element.setSchemaType(annotation.getSchemaType());
			annotation = element;
		}
		super.setTypeAnnotation(annotation);
	}
}
