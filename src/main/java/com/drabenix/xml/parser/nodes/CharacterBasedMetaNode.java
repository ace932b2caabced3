package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * A node record with character content that may come in parts ({@link #isComplete()} false on all
 * but the last).
 */
public interface CharacterBasedMetaNode extends BaseMetaNode {

	CharArrayReference getValue();

	boolean isComplete();
}
