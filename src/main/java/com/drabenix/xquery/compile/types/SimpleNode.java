/*
 * Holds shared, unnamed KindType instances for the plain node tests, so callers reuse one object
 * per test. Each has a null name, so KindType.matches checks only the node kind.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.util.xml.NodeTypes;

/**
 * The node kind types without a name: node(), element(), attribute(), text(), comment(),
 * processing-instruction() and document-node().
 */
public final class SimpleNode {

	/**
	 * ANY_NODE is negative, so getNodeType reports -1 for node() while matches still accepts every
	 * NodeItem.
	 */
	public static final ItemType NODE = new KindType(KindType.ANY_NODE, null);
	public static final ItemType ELEMENT = new KindType(NodeTypes.ELEMENT, null);
	public static final ItemType ATTRIBUTE = new KindType(NodeTypes.ATTRIBUTE, null);
	public static final ItemType TEXT = new KindType(NodeTypes.TEXT, null);
	public static final ItemType COMMENT = new KindType(NodeTypes.COMMENT, null);
	public static final ItemType PROCESSING_INSTRUCTION = new KindType(NodeTypes.PROCESSING_INSTRUCTION, null);
	public static final ItemType DOCUMENT = new KindType(NodeTypes.DOCUMENT, null);

	private SimpleNode() {
	}
}
