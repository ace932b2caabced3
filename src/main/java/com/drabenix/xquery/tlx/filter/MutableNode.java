/*
 * The view of a node that FilterSelector.filter receives, through which a filter can read the node
 * and rewrite its value or name.
 */
package com.drabenix.xquery.tlx.filter;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.tlx.NodeIndex;

public interface MutableNode
{
  int getFieldNumber();
  NodeIndex getNodeIndex();

  QName getName();

  CharArrayReference getValue();
  void setValue(CharArrayReference value);
  void setName(CharArrayReference prefix, QName name);
}
