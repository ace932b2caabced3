package com.drabenix.server.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.update.XQueryUpdate;

/**
    Contains all the data necessary to perform a node update.

    The target that a NodeUpdateParameters represents can be a direct
    target (the node to be updated) or it can be a parent node (the actual
    target is located beneath it and specified by field-index in relation
    to it).
 */
public class NodeUpdateParameters
{
protected int m_operation = -1; ///< one of the XQueryUpdate op types
protected InputItem m_target;
protected TLSMetaNode m_tlsMetaNode;
/**
 * Final, so assign() overwrites it through copy() and release() clears it in place; getUniqueId()
 * always returns this same object.
 */
protected final UniqueId m_uniqueId = new UniqueId();
protected NodeIndex m_nodeIndex;
protected int m_baseDepth;
protected boolean m_isTargetAsParentNode = false;

/**
    @return the update operation, -1 if none is assigned.
*/
public int getOperation() { return m_operation; }

/**
    @return the InputItem representing the actual target.  The target
     may actually be a parent of the node to be updated if
     isTargetAsParentNode() is true.
*/
public final InputItem getTarget() { return m_target; }

public void setNodeIndex(NodeIndex nodeIndex)
{ m_nodeIndex = nodeIndex; }

public final NodeIndex getTargetNodeIndex() { return m_nodeIndex; }

public TLSMetaNode getMetaNode() { return m_tlsMetaNode; }

public void setMetaNode(TLSMetaNode tlsMetaNode)
{ m_tlsMetaNode = tlsMetaNode; }

public UniqueId getUniqueId() { return m_uniqueId; }

/**
    shortcut to the field of the UniqueId within this container.
    @pre the UniqueId must hold a NodeIndex
*/
public int getTargetField() { return m_nodeIndex.getField(); }

/**
    shortcut to the depth the InputItem is bound to.
*/
public int getTargetDepth() { return m_target.getDepth(); }

/**
    the actual depth that is expressed in the update command.

    () for operations 2 and 3 this is the target depth plus 1
    () for operations 0, 1, 5, 6 and 7 this is the target depth
    () otherwise -1
*/
public int getBaseDepth() { return m_baseDepth; }

/**
    @param operation the update operation, a legal XQueryUpdate update type
    @param target the item that represents the target.
    @param targetMetaNode the MetaNode associated with the kind of data that
     will be written.
*/
public void assign(int operation, InputItem target,
   TLSMetaNode targetMetaNode)
{
assert XQueryUpdate.isLegalUpdateType(operation)
   : "NodeUpdateParameters::assign(): operation invalid.";
assert target != null : "NodeUpdateParameters::assign(): target is null.";
assert targetMetaNode != null
   : "NodeUpdateParameters::assign(): targetMetaNode is null.";

m_operation = operation;
m_target = target;
m_tlsMetaNode = targetMetaNode;
// Every assign() resets parent-node mode, so setTargetAsParentNode(true) must be called after
// assign(), not before.
m_isTargetAsParentNode = false;

// convenience
try {
   UniqueId targetId = target.getUniqueId();
   m_uniqueId.copy(targetId);
   // The cast requires the target's id to hold a NodeIndex, otherwise a ClassCastException is
   // thrown; getTargetField() depends on this.
   m_nodeIndex = (NodeIndex) m_uniqueId.getUniqueId();
} catch (TLException e) {
   // With assertions disabled the exception is ignored, and m_uniqueId and m_nodeIndex keep
   // whatever they held before.
   assert false;
}

// Example: a target at depth 4 gives base depth 4 for operations 0, 1, 5, 6 and 7, depth 5 for
// operations 2 and 3, and -1 for any other.
switch (operation) {
case 0:
case 1:
case 5:
case 6:
case 7:
   m_baseDepth = m_target.getDepth();
   break;
case 2:
case 3:
   m_baseDepth = m_target.getDepth() + 1;
   break;
default:
   m_baseDepth = -1;
   break;
}

}  //assign

/**
    prepare instance for a new assign() call.
*/
public void release()
{
m_operation = -1;
m_target = null;
m_tlsMetaNode = null;
m_uniqueId.release();
// m_nodeIndex is only set by assign() or setNodeIndex(), so it may still be null here.
// m_baseDepth and the parent-node flag are set again by the next assign().
if (m_nodeIndex != null) {
   m_nodeIndex.release();
}
m_nodeIndex = null;

}  //release

/**
    @return true if the current target equals the supplied id.
*/
protected boolean isTargetEqual(UniqueId targetId)
{
assert targetId != null
   : "NodeUpdateParameters::isDocumentEqual(): targetId is null.";

return m_uniqueId.equals(targetId);

}  //isTargetEqual

/**
    @return true if the same Document was supplied as target in a former
     assign() call.
*/
public boolean isDocumentEqual(InputItem target)
{
assert target != null
   : "NodeUpdateParameters::isDocumentEqual(): targetId is null.";

try {
   return m_uniqueId.isDocumentEqual(target.getUniqueId());
} catch (TLException e) {
   assert false;
}
// Reached only when the id lookup throws and assertions are disabled.
return false;

}  //isDocumentEqual

/**
    used to indicate if the input describes the actual target or
    a parent-node that an update is to be applied to.

    @param b true if the input is to be used as a parent node,
     false if it is the actual target.
*/
public void setTargetAsParentNode(boolean b)
{ m_isTargetAsParentNode = b; }

public boolean isTargetAsParentNode()
{ return m_isTargetAsParentNode; }

public QName getName()
{ return m_tlsMetaNode.getName(); }

/**
    Display internal state.
*/
public final String toString()
{
// Reads m_target's depth, so this needs an assigned target and throws NullPointerException after
// release().
StringBuffer buf = new StringBuffer();

buf.append(XQueryUpdate.getName(m_operation));
buf.append("[");
buf.append("target(").append(m_target).append(")");
buf.append("unique-id(").append(m_uniqueId).append(")");
buf.append("target-depth(").append(m_target.getDepth()).append(")");
buf.append("base-depth(").append(m_baseDepth).append(")");
buf.append("meta-node(").append(m_tlsMetaNode).append(")");
buf.append("is-target-as-parent-node(").append(m_isTargetAsParentNode)
   .append(")");
buf.append("]");
return buf.toString();

}  //toString

}  //class NodeUpdateParameters
