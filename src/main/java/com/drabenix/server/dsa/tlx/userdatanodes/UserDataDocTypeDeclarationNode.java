package com.drabenix.server.dsa.tlx.userdatanodes;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.DocTypeDeclarationMetaNode;

public class UserDataDocTypeDeclarationNode extends CharacterContentUserDataNode {
    private DocTypeDeclarationMetaNode m_docTypeDeclarationMetaNode = new DocTypeDeclarationMetaNode();
    private static final String DOCTYPE_DECL_OPENER = "<!DOCTYPE";
    private boolean m_nameRetrieved = false;

    protected UserDataDocTypeDeclarationNode() {
    }

    public void chunkCharacterContent(NodeOutputSequence nodeSequence, boolean isLast) throws StoreException {
        // The name is computed from the first chunk only. It is non-empty only if that chunk
        // contains '['.
        if (!m_nameRetrieved) {
            m_docTypeDeclarationMetaNode.setName(retrieveName(m_sharedCharSequence));
        }
        m_nameRetrieved = !isLast;
        // The markup is the raw chunk, including the "<!DOCTYPE" opener.
        m_docTypeDeclarationMetaNode.setMarkup(m_sharedCharSequence);
        m_docTypeDeclarationMetaNode.setDepth(m_nodeDefinition.getDepth() + 1);
        m_docTypeDeclarationMetaNode.setUniqueId(m_readContext.getCurrentUniqueId());
        m_docTypeDeclarationMetaNode.setIsComplete(isLast);
        try {
            nodeSequence.storeDocTypeDeclaration(m_docTypeDeclarationMetaNode);
        } catch (TLException e) {
            throw new StoreException("Unable to store doctype declaration", e);
        }
    }

    /**
     * retrieve a name of a <code>DOCTYPE</code> declaration from <code>CharArraySequence</code>.
     * the name is the text following "&lt;!DOCTYPE " and before <code>'['</code>.
     * If the sequence has no <code>'['</code>, an empty name is returned.
     *
     * @param charSequence the <code>CharArraySequence</code>
     * @return the declaration name as  <code>CharArrayReference</code>
     */
    public CharArrayReference retrieveName( CharArraySequence charSequence)
	{
		// Used as the name when the sequence has no '['.
		CharArrayReference name = new CharString("");
		int indexOfLeftBracket = charSequence.indexOf('[');
		if (indexOfLeftBracket != -1)
		{
		  // Skips the opener plus one separator character. For "<!DOCTYPE doc [" the bracket is at
		  // 14, so the call gets (10, 13).
		  name =
		  charSequence.getSubSequence(DOCTYPE_DECL_OPENER.length()+1, indexOfLeftBracket - 1);
		}
		
		return name; 
	}
}
