package com.drabenix.xquery.tlx;

import com.drabenix.util.BitVector;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.compile.MetaReferenceSet;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.ItemTypeFactory;

import java.util.Iterator;

/**
  * Static profile of a sequence produced by a query step: its axis,
  * input mode and the meta nodes it may contain.
  */
public class SequenceProfile
{
    private final TLXQueryState m_tlxQueryState;

    /**
     * Constant indicating the data model via which items
     * entered the sub-sequence.
     */
    private int m_inputMode;

    /**
     * Indicates the axis via which we're navigating, if any, to produce
     * this sequence.
     */
    private final int m_axis;

    /**
     * The raw arrangement of steps described in a query.
     */
    private final String m_lexical;
    /**
     * Set once a node with handle 0 is included and never cleared.
     */
    private boolean m_isDocumentRootIncluded;





    /**
     * The meta nodes included in this sequence.
     */
    protected final SchemaIterator m_included;

    /**
     * The cached result of a static type analysis of the contents
     * of this sequence
     */
    protected ItemType m_sequenceType;

    /**
     * If non-null, cached behavior of this sequence
     */
    protected Boolean m_hasChildren;

    /**
     * References of the included meta nodes to their parents.
     */
    private final MetaReferenceSet m_metaReferenceSet;



    /**
     * The parent recorded on the first inclusion for axis 3.
     */
    private MetaNode m_parentNode;


    /**
     * Set once child sequences have been marked.
     */
    private boolean m_hasChildSequences;


    /**
     * Set when children are bound to a separate child node iterator.
     */
    private boolean m_isMany;


    /**
     *  An iterator to maintain all the children of a matched
     *  parent node, once the sequence already includes a node.
     */
    private SchemaIterator m_childNodeIterator;







    public SequenceProfile(final TLXQueryState tlxQueryState,
                           final int axis,
                           final int mode,
                           final String lexical)
    {

        assert (tlxQueryState != null):
            "SequenceProfile(): tlxQueryState is null.";
        m_tlxQueryState = tlxQueryState;
        m_inputMode = mode;
        m_axis = axis;
        // A null lexical becomes the empty string, so toString() never prints null.
        m_lexical = lexical != null ? lexical : "";

        m_included = new SchemaIterator();
        m_metaReferenceSet = new MetaReferenceSet();

        //the target is always the query state's schema
        m_included.target(m_tlxQueryState.getSchemaDefinition());
    }

    /**
     * Creates a new view of an existing sequence that will contain only the
     * given node.
     */
    private SequenceProfile(final SequenceProfile basedOn,
                            final MetaNode metaNode)
    {
        assert (basedOn != null):
            "SequenceProfile(): basedOn is null.";

        this.m_tlxQueryState = basedOn.m_tlxQueryState;
        this.m_inputMode = basedOn.m_inputMode;
        this.m_axis = basedOn.m_axis;
        this.m_lexical = basedOn.m_lexical;

        // Only the node set derives from basedOn. The reference set, parent, cached type and flags
        // all start fresh.
        this.m_included = basedOn.m_included.restrictViewTo(metaNode);

        this.m_metaReferenceSet = new MetaReferenceSet();
    }

    /**
     * Creates a sequence based on another one, over the given
     * meta nodes.
     */
    public SequenceProfile(final SequenceProfile basedOn,
                           final SchemaIterator metaNodes)
    {
        assert (basedOn != null):
            "SequenceProfile(): basedOn is null.";
        assert (metaNodes != null):
            "SequenceProfile(): metaNodes is null.";

        this.m_tlxQueryState = basedOn.m_tlxQueryState;
        this.m_inputMode = basedOn.m_inputMode;
        this.m_axis = basedOn.m_axis;
        this.m_lexical = basedOn.m_lexical;

        // Stored by reference, not copied, so getNodes() resets this same iterator for every
        // holder.
        this.m_included = metaNodes;

        this.m_metaReferenceSet = new MetaReferenceSet();
    }



    /**
     * Exposes our internal context to process-wide context operations.
     *
     */
    public final TLXQueryState getQueryState() {
        return m_tlxQueryState;
    }

    /**
     * @return true if this operates using a reverse axis.
     */
    public final boolean isReverseAxis() {
        return AxisTypes.isReverseAxis(this.m_axis);
    }

    /**
     * True once child sequences have been marked.
     */
    public final boolean hasChildSequences() {
        return m_hasChildSequences;
    }



    final void markHasChildSequences() {
        m_hasChildSequences = true;
    }



    public final Iterator<MetaReference> getIncludedNodes() {
        // Lists only the references recorded by include(); views made by restrictTo start with
        // none.
        return m_metaReferenceSet.orderedIterator();
    }



    public final int getInputMode() {
        return m_inputMode;
    }



    /**
     * The axis via which this sequence is navigated.
     */
    public final int getAxis() {
        return m_axis;
    }

    /**
     * Overrides the input mode of this sequence.
     */
    public final void forceInputMode(final int newModeFocus) {
        this.m_inputMode = newModeFocus;
    }



    /**
     * True only for input modes 0, 8 and 11.
     */
    public final boolean isFullyRoundTripped() {
        return
            m_inputMode == 0 ||
            m_inputMode == 11 ||
            m_inputMode == 8;
    }

    public final boolean isDocumentRootIncluded() {
        return m_isDocumentRootIncluded;
    }


    /**
     Null unless children were bound to a separate iterator on inclusion.
      */
    public SchemaIterator getChildNodeIterator() {
        return m_childNodeIterator;
    }

    /**
     * True if this sequence may hold more than one node.
     */
    public boolean isMany() {
        // Children sent to the separate iterator do not raise the count of m_included, so m_isMany
        // is what covers them.
        return
            //children were bound to a separate iterator
            m_isMany ||

            //more than one node is included
            m_included.getCount() > 1;
    }

    /**
     * Returns the included nodes, reset to the start.
     */
    public SchemaIterator getNodes() {
        // Resets the shared iterator, so any caller partway through iterating it loses its
        // position.
        m_included.reset();
        return m_included;
    }



    /**
     * @return the statically determinable data that describes the
     *          collection flowing through this sequence.
     */
    public ItemType getItemType() {
        //null if more than one node was included
        return m_sequenceType;
    }

    /**
     * The parent recorded on inclusion, or null.
     */
    public MetaNode getParent() {
        return m_parentNode;
    }


    /**
     * Includes a node together with its parent.
     * The parent is for building the relationship between.
     */
    public void include(final MetaNode parentNode, final MetaNode metaNode) {

        // The parent is recorded only on the child axis, only the first time, and never for the root
        // (handle 0). parentNode must be non-null, since its handle is read unconditionally.
        if (m_axis == AxisTypes.CHILD &&
            this.m_parentNode == null &&
            parentNode.getHandle() != 0)
        {
            this.m_parentNode = parentNode;
        }

        // When the node is its own non-root parent under child-on-child navigation, the first
        // inclusion goes to m_included. Later ones go only to the child iterator and get no
        // MetaReference.
        if (parentNode.getHandle() != 0 && metaNode == parentNode) {
            if (isChildNavigateChidlren() && this.m_included.getCount() > 0) {
                //if already has one child, then add all the following ones to
                // a separate child iterator
                if( m_childNodeIterator == null ){
                    m_isMany = true;
                    m_childNodeIterator = new SchemaIterator();
                    m_childNodeIterator.target( m_tlxQueryState.getSchemaDefinition() );
                }
                m_childNodeIterator.include(metaNode.getHandle());
            } else {
                this.m_included.include(metaNode.getHandle());
                this.m_metaReferenceSet.add(
                        new MetaReference(
                            new MetaReference(
                                parentNode), metaNode));
            }
        } else {
            this.m_included.include(metaNode.getHandle());
            this.m_metaReferenceSet.add(
                    new MetaReference(
                        new MetaReference(
                            parentNode), metaNode));
        }



        // Sticky: later non-root inclusions cannot clear it.
        if (!m_isDocumentRootIncluded) {
            m_isDocumentRootIncluded =
                //the root node has a handle of zero.
                metaNode.getHandle() == 0;
        }

        //cache (if applicable) the static type analysis data
        determineStaticSequenceType(metaNode);


        //the included set changed, so the cached value must be recomputed
        if (this.m_hasChildren != null) {
            // Invalidate the cache so hasChildren() recomputes over the new set.
            this.m_hasChildren = null;
        }
    }

    /**
     * True if any included element node has child nodes in the schema.
     */
    public boolean hasChildren() {
        if (m_hasChildren == null) {
            //re-check upon inclusion
            this.m_hasChildren = Boolean.FALSE;

            final SchemaIterator children =
                new SchemaIterator();

            final SchemaDefinition schemaDefinition =
                m_tlxQueryState.getSchemaDefinition();

            m_included.reset();
            while (m_included.hasNext()) {
                final MetaNode metaNode =
                    m_included.next();
                // Only xs:anyType entries are examined.
                if (metaNode.getDataType() != DataTypes.ANY_TYPE) {
                    // other data types lack children
                    continue;
                }
                schemaDefinition.getChildNodes(children,
                                               SchemaDefinition.ANY,
                                               null,
                                               metaNode);
                if (children.hasNext()) {
                    m_hasChildren = Boolean.TRUE;
                    break;
                }
            }
            // Leaves the iterator reset whether or not the loop broke early.
            m_included.reset();
        }
        return m_hasChildren.booleanValue();
    }


    //Child nodes of the given node, including its binary nodes of type 3.
    public final SchemaIterator getChildren(final MetaNode nodeEntry) {
        final SchemaIterator children =
            new SchemaIterator();

        final SchemaIterator childTextNodes = new SchemaIterator();
        final SchemaDefinition schemaDefinition =
            m_tlxQueryState.getSchemaDefinition();

        schemaDefinition.getChildNodes(children,
                                       SchemaDefinition.ANY,
                                       null,
                                       nodeEntry);
        schemaDefinition.getBinaryMetaNodes(childTextNodes, 3,
                                                               null,
                                                               nodeEntry);
        // Ordinary child nodes come first, then binary meta nodes of type 3.
        children.include(childTextNodes);
        return children;
    }

    public final SchemaIterator getBinaryChildren(final MetaNode nodeEntry) {
        final SchemaIterator children =
            new SchemaIterator();

        final SchemaDefinition schemaDefinition =
            m_tlxQueryState.getSchemaDefinition();

        schemaDefinition.getBinaryMetaNodes(children, 3,
                                                              null,
                                                              nodeEntry);
        return children;
    }

    /**
     * True if all included nodes are element nodes.
     */
    public boolean isElement() {
        // An empty set yields true. The shared iterator is left wherever the scan stopped.
        this.m_included.reset();
        while (this.m_included.hasNext()) {
            final MetaNode entry =
                this.m_included.next();
            if (entry.getNodeType() != NodeTypes.ELEMENT) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if all included nodes are element or document nodes.
     */
    public boolean isElementOrDocument() {
        // Element and document nodes pass; an empty set yields true.
        this.m_included.reset();
        while (this.m_included.hasNext()) {
            final int nodeType =
                this.m_included.next().getNodeType();
            if (nodeType != NodeTypes.ELEMENT &&
                nodeType != NodeTypes.DOCUMENT)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Outputs a restricted-focus form of this sequence holding only
     * the given node.
     */
    public final SequenceProfile restrictTo(final MetaNode nodeEntry) {
        // The restricted view is bound to this profile and shares its query state, axis, mode and
        // lexical form.
        return new RestrictedProfile(nodeEntry);
    }

    public final SequenceProfile restrictTo(final SchemaIterator nodeEntries) {
        // Shares nodeEntries rather than copying it.
        return new SequenceProfile(this, nodeEntries);
    }



    public final MetaNode getSingleField() {
        this.m_included.reset();
        final MetaNode result =
            this.m_included.next();
        // With assertions off, extra nodes are ignored and the first is returned.
        assert !this.m_included.hasNext():
            "SequenceProfile::getSingleField(): set is not singular.";
        return result;
    }



    public final void includeOnly(final BitVector set) {
        this.m_included.keepOnly(set);
    }



    /**
     * Determines if we are dealing with a child navigation on
     * a child
     */
    private boolean isChildNavigateChidlren() {
        // True only for the child axis with input mode 11.
        return AxisTypes.CHILD == this.m_axis &&
               11 == m_inputMode;
    }



    /**
     * Caches static sequence type data. The type is only kept while
     * a single node is included.
     *
     * @param metaNode the node being included.
     */
    private void determineStaticSequenceType(final MetaNode metaNode) {
        assert (metaNode != null):
            "TLXSubSequence::determineStaticSequenceType(): metaNode is null.";

        if (this.m_included.getCount() == 1 && !m_isMany) {
            this.m_sequenceType =
                ItemTypeFactory.getItemType(metaNode.getNodeType(),
                                            metaNode.getDataType(),
                                            metaNode.getName());
        } else {
            this.m_sequenceType = null;
        }
    }

    /**
     * Returns a debugging representation of this profile.
     */
    public String toString() {
        final UnsyncStringBuffer buf = new UnsyncStringBuffer();
        buf.append("axis(" + m_axis + ")");
        buf.append("mode(").append(m_inputMode).append(")");
        buf.append("path<" + m_lexical + ">");
        return buf.toString();
    }


    /**
     * A restricted-focus view of a sequence holding a single node.
     */
    private final class RestrictedProfile
        extends SequenceProfile
    {
        private RestrictedProfile(final MetaNode metaNode) {
            super(SequenceProfile.this, metaNode);
        }



        /**
         * A restricted profile never holds more than one node.
         */
        public final boolean isMany() {
            // Reports a single node regardless of m_isMany or the iterator's count.
            return false;
        }



        /**
         * @return the included node, reset to the start.
         */
        public final SchemaIterator getNodes() {
            this.m_included.reset();
            return this.m_included;
        }

        /**
         * @return the cached static type.
         */
        public final ItemType getItemType() {
            return m_sequenceType;
        }

        /**
         * Restricted profiles do not accept nodes.
         */
        public final void include(final MetaNode metaNode) {
            throw new UnsupportedOperationException(
                "nodes cannot be included on restricted profiles");
        }

        /**
         * @return true if the included node has children.
         */
        public final boolean hasChildren() {
            // Only the first included node is checked.
            if (m_hasChildren == null) {
                this.m_hasChildren = Boolean.FALSE;
                this.m_included.reset();

                final SchemaIterator children =
                    new SchemaIterator();
                final SchemaDefinition schemaDefinition =
                    SequenceProfile.this.m_tlxQueryState.getSchemaDefinition();

                final MetaNode metaNode =
                    this.m_included.next();
                assert metaNode != null:
                    "RestrictedProfile::hasChildren(): no included nodes.";
                if (metaNode.getDataType() == DataTypes.ANY_TYPE) {
                    schemaDefinition.getChildNodes(children,
                                                   SchemaDefinition.ANY,
                                                   null,
                                                   metaNode);
                    if (children.hasNext()) {
                        m_hasChildren = Boolean.TRUE;
                    }
                }
            }
            return m_hasChildren.booleanValue();
        }



        /**
         * True if the included node is an element node.
         */
        public final boolean isElement() {
            this.m_included.reset();
            // Reads only the first node; the view is expected to hold exactly one.
            return this.m_included.next().getNodeType() == NodeTypes.ELEMENT;
        }
    }
} // end public class SequenceProfile
