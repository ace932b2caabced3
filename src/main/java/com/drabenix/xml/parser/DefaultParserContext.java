package com.drabenix.xml.parser;

import com.drabenix.util.xml.QNameTable;

/**
 * A stand-alone {@link ParserContext}: its own name table and the predeclared prefixes.
 */
public class DefaultParserContext implements ParserContext {

	private final QNameTable m_nameTable = new QNameTable();
	private final PrefixMapping m_prefixMapping = new PrefixMapping();

	public QNameTable getNameTable() {
		return m_nameTable;
	}

	public PrefixMapping getPrefixMapping() {
		return m_prefixMapping;
	}
}
