/*
 * Stores whitespace through the character-based writer, tagging it with character data type 19.
 */
package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.server.dsa.tlx.NodeWriteContext;

public class WhiteSpaceWriterNode extends CharacterBasedWriterNode {
    
    public WhiteSpaceWriterNode(NodeWriteContext context) {
        super(context);
    }
    
    protected int getCharacterDataType() {
        return 19;
    }
}
