package com.drabenix.server.dsa.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.dsa.tlx.writernodes.TokenWriterNode;
import com.drabenix.server.index.FieldSetable;

/**
 * This interface is implemented by any type of metaNode that needs to
 * generate a token writer node
 */
public interface TokenWritable
{
  /**
   * Sets the FieldSetable object that should handle field numbering information
   * @param fieldSetable the field setable to use
   */
  public void setFieldSetable(FieldSetable fieldSetable);
  
  /**
   * Returns the TokenWriterNode for this metaNode
   * @param openNodeIsEmpty true if the open node had no children of its own
   * @param isDataNode true if we are creating a datanode   
   * @return the TokenWriterNode corresponding to this metaNode
   * @throws TLException if the TokenWriterNode cannot be created
   */
  public TokenWriterNode getTokenWriterNode(boolean openNodeIsEmpty, boolean isDataNode) throws TLException;
}
