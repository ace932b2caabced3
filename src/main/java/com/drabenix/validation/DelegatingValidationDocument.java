package com.drabenix.validation;

import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

import java.util.Iterator;
import java.util.Map;

/**
 * A validation document that passes every call to another one, which a subclass sets once it has compiled
 * or found it. Until then the delegate is {@link BasicTypes}.
 */
public class DelegatingValidationDocument implements ValidationDocument {

	private ValidationDocument m_delegate = BasicTypes.getInstance();

	public ValidationDocument getDelegate() {
		return m_delegate;
	}

	public void setDelegate(ValidationDocument delegate) {
		m_delegate = delegate;
	}

	public boolean containsErrors() {
		return m_delegate.containsErrors();
	}

	public Map getAllComponents(int kind) {
		return m_delegate.getAllComponents(kind);
	}

	public Iterator getComponents(int kind, boolean globalsOnly) {
		return m_delegate.getComponents(kind, globalsOnly);
	}

	public QNameTable getQNameTable() {
		return m_delegate.getQNameTable();
	}

	public SchemaComponent getType(QName name) {
		return m_delegate.getType(name);
	}

	public DocumentValidator newValidator() {
		return m_delegate.newValidator();
	}
}
