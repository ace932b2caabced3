/*
 * Makes processing-instruction(target) a named KindType: the target becomes a no-namespace QName
 * that KindType.matches compares with the node's name.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;

/**
 * The type processing-instruction(target).
 */
public class ProcessingInstruction extends KindType {

	public ProcessingInstruction(CharArrayReference target) {
		super(NodeTypes.PROCESSING_INSTRUCTION, new QName(null, target));
	}
}
