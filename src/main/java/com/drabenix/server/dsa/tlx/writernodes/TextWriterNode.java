/*
 * Character-based writer node that differs from its base only by the data type code it reports.
 */
package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.server.dsa.tlx.NodeWriteContext;

public class TextWriterNode extends CharacterBasedWriterNode
{

	public TextWriterNode(NodeWriteContext writeContext)
	{
		super(writeContext);
	}

	@Override
	protected int getCharacterDataType()
	{
		// text value type
		return 3;
	}

}
