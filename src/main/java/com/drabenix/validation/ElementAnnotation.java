package com.drabenix.validation;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;

/**
 * The type annotation of an element: besides the type, the element's xsi:type and xsi:nil.
 */
public class ElementAnnotation extends TypeAnnotation {

	private QName m_xsiType;
	private boolean m_xsiNil;

	public void setXSIType(QName xsiType) {
		m_xsiType = xsiType;
	}

	public void setXSINil(boolean nil) {
		m_xsiNil = nil;
	}

	protected int getUntypedBasicType() {
		return DataTypes.ANY_TYPE;
	}
}
