package com.drabenix.server.xquery.update;

import com.drabenix.util.BitVector;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.TLXQueryEnvironment;

/**
 * Insert attribute parameters.
 *
 */
public class InsertAttributeParameters {


    //
    // Members
    //

    /** target of the insert event for attributes. */
    private final Node      m_target;

    /** set of attribute names to be inserted. */
    private final BitVector m_attributeNameSet;


    /**
     * m_target is created once and kept for the life of this object. retarget() passes the new
     * node to it through assume() and never replaces the reference.
     */
    public InsertAttributeParameters(TLXQueryEnvironment env) {
        // (create node)
        m_target = new Node(env);
        // Clearing the index makes isEmpty() true until a target is set.
        m_target.m_index.clear();

        // Bits are indexed by each QName's unique id.
        m_attributeNameSet = new BitVector();
    } // <init>()


    /**
     * Retargets the insert event for attributes and clears the
     * attribute names.
     *
     * @param target    the new target node.
     */
    public final void retarget(Node target) {

        assert target != null :
            "InsertAttributeParameters::retarget(): target is null.";

        m_target.assume(target);


        // Names gathered for the previous target do not carry over.
        m_attributeNameSet.clear();

    } // retarget()

    /**
     * Sets an attribute name for the insert attribute parameter.
     *
     * @param name      the name of the attribute to add.
     * @return true is a successful set, false if already set.
     */
    public final boolean addAttributeName(QName name) {

        int attrID = name.getUniqueId();

        // A duplicate add returns false and leaves the set unchanged.
        boolean added = !m_attributeNameSet.test(attrID);
        if (added) {
            m_attributeNameSet.set(attrID);
        }
        return added;

    } // addAttributeName():boolean

    /**
     * Unsets an attribute name for the insert attribute parameter.
     *
     * @param name      the name of the attribute to remove.
     * @return true is the remove is a success.
     */
    public final boolean removeAttributeName(QName name) {

        int attr_id = name.getUniqueId();
        // Removing a name that is not present returns false and changes nothing.
        boolean order = m_attributeNameSet.test(attr_id);

        if (order) {
            m_attributeNameSet.unset(attr_id);
        }

        return order;

    } // removeAttributeName(QName):boolean


    /**
     * Returns true if this order of attribute insert state contains
     * the specified attribute name.
     *
     * @param name      the name of the attribute to query.
     * @return true if yes, false otherwise.
     */
    public final boolean hasAttribute(QName name) {

        boolean result;
        int     attr_id = name.getUniqueId();
        result          = m_attributeNameSet.test(attr_id);

        return result;

    } // hasAttribute(QName):boolean


    /**
     * Returns the target node for the insert attribute parameters.
     *
     */
    public final Node getTargetNode() {
        return m_target;
    } // getTargetNode


    /**
     * Returns the node index of the target node for the insert
     * attribute parameters.
     *
     */
    public final NodeIndex getTargetNodeIndex() {
        return m_target.getNodeIndex();
    } // getTargetNodeIndex




    //
    // Node Index helper
    //

    /**
     * Returns true if the target node is equal (index-wise) to the
     * specified unique id.
     *
     * @param index     the unique id to query.
     * @return <code>true</code> if both are equal;
     *         <code>false</code> otherwise.
     */
    public final boolean isTargetEqual(UniqueId index) {

        assert index != null :
            "InsertAttributeParameters::isTargetEqual(): target is null.";

        // The node id held by the unique id is compared, not the unique id itself, which is never
        // equal to a node index.
        return m_target.m_index.equals(index.getUniqueId());

    } // isTargetEqual(UniqueId):boolean

    /**
     * Returns true if the target node is equal (index-wise) to the
     * specified node index.
     *
     * @param index     the node index to query.
     * @return <code>true</code> if both node index are equal;
     *         <code>false</code> otherwise.
     */
    public final boolean isTargetEqual(NodeIndex index) {

        assert index != null :
            "InsertAttributeParameters::isTargetEqual(): target is null.";

        return m_target.m_index.equals(index);

    } // isTargetEqual(NodeIndex):boolean


    /** Releases the target node and clears the attribute names. */
    public final void release() {

        // (release temporary)
        m_target.release();
        // Clearing the index makes isEmpty() true again after release.
        m_target.m_index.clear();

        // (clear attribute names)
        m_attributeNameSet.clear();

    } // release()

    /**
     * Returns true if the target node index is empty,
     * meaning no target node is defined.
     *
     */
    public final boolean isEmpty() {
        // True until retarget(), and again after release().
        return m_target.m_index.isEmpty();
    }


    //
    // Object methods
    //

    /** Returns the string form of the target node. */
    public final String toString() {
        return m_target.toString();
    } // toString()


} // class InsertAttributeParameters
