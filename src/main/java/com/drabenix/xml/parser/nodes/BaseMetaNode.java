package com.drabenix.xml.parser.nodes;

import com.drabenix.validation.TypeAnnotation;

/**
 * Common view of the node records passed to a {@code NodeOutputSequence}.
 */
public interface BaseMetaNode {

	int getNodeId();

	int getDepth();

	TypeAnnotation getTypeAnnotation();

	void setTypeAnnotation(TypeAnnotation annotation);
}
