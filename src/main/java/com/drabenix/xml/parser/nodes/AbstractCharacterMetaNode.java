package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * A node record with character content.
 */
public abstract class AbstractCharacterMetaNode extends AbstractMetaNode implements CharacterBasedMetaNode {

	private CharArrayReference m_value;

	public CharArrayReference getValue() {
		return m_value;
	}

	/** Sets the content (not copied: valid as long as the caller keeps it). */
	public void setValue(CharArrayReference value) {
		m_value = value;
	}
}
