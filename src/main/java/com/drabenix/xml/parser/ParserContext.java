package com.drabenix.xml.parser;

import com.drabenix.util.xml.QNameTable;

/**
 * What the XML parser needs from its environment: the name table names are taken from and the
 * prefixes in scope before the document.
 */
public interface ParserContext {

	QNameTable getNameTable();

	PrefixMapping getPrefixMapping();
}
