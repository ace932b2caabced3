package com.drabenix.xml.parser;

import com.drabenix.util.CharArrayReference;

/**
 * One in-scope prefix binding.
 */
public interface MappedNamespace {

	/** The prefix; null for the default namespace. */
	CharArrayReference getPrefix();

	/** The namespace URI; empty when the binding undeclares the default namespace. */
	CharArrayReference getNamespaceURI();
}
