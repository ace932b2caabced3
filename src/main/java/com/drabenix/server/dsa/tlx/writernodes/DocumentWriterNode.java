/*
 * Element writer that always stores its node with the document element type, 9.
 */
package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.server.dsa.tlx.NodeWriteContext;

public class DocumentWriterNode extends ElementWriterNode
{
	public DocumentWriterNode( NodeWriteContext context )
	{
		super( context, true );
	}

}
