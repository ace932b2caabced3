package com.drabenix.xml.parser.nodes;

import com.drabenix.util.CharArrayReference;

/**
 * Record of a processing instruction: target, the white space after it, and the data as value.
 */
public class ProcessingInstructionMetaNode extends AbstractCharacterMetaNode {

	private CharArrayReference m_target;
	private CharArrayReference m_whiteSpace;

	public CharArrayReference getTarget() {
		return m_target;
	}

	public void setTarget(CharArrayReference target) {
		m_target = target;
	}

	public CharArrayReference getWhiteSpace() {
		return m_whiteSpace;
	}

	public void setWhiteSpace(CharArrayReference whiteSpace) {
		m_whiteSpace = whiteSpace;
	}
}
