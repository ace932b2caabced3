package com.drabenix.validation;

import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

import java.util.Iterator;
import java.util.Map;

/**
 * A compiled XML Schema or DTD: its components by kind and name, and the validators that check documents
 * against it. Component kinds are the class ids of {@link SchemaComponent} (1 elements, 2 attributes,
 * 3 complex types, 8 simple types).
 */
public interface ValidationDocument {

	/** Whether compiling reported errors; such a document must not be used to validate. */
	boolean containsErrors();

	/** The global components of a kind, keyed by their names. */
	Map getAllComponents(int kind);

	/** The components of a kind: only the global ones, or the local ones too. */
	Iterator getComponents(int kind, boolean globalsOnly);

	/** The table the components' names come from. */
	QNameTable getQNameTable();

	/** The type definition with the given name, the built-in types included; null if there is none. */
	SchemaComponent getType(QName name);

	/** A validator for one document; it refuses the first part of the document that breaks the rules. */
	DocumentValidator newValidator();
}
