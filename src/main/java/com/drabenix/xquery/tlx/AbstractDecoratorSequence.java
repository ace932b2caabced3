package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.AbstractInputSequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.NodeIterator;
import com.drabenix.xquery.io.RawOutputSequence;
import com.drabenix.xquery.io.cursor.UniqueIdSet;
import com.drabenix.xquery.io.pushdown.BinaryRestriction;
import com.drabenix.xquery.io.pushdown.ExistentialRestriction;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.io.pushdown.PropertyRestriction;
import com.drabenix.xquery.io.pushdown.SimpleRestriction;
import com.drabenix.xquery.tlx.canonical.CanonicalData;
import com.drabenix.xquery.tlx.canonical.MixedCanonicalForm;
import com.drabenix.xquery.tlx.containment.AllContainment;
import com.drabenix.xquery.tlx.containment.ContainmentTest;
import com.drabenix.xquery.tlx.datamodel.DataModel;
import com.drabenix.xquery.tlx.filter.FilterSelector;
import com.drabenix.xquery.tlx.filter.FilteredNativeStream;
import com.drabenix.xquery.tlx.jni.JXQuery;
import com.drabenix.xquery.tlx.predicate.BasicPredicateSet;
import com.drabenix.xquery.tlx.predicate.ExpandedPredicateSet;
import com.drabenix.xquery.tlx.predicate.PredicateSet;
import com.drabenix.xquery.tlx.streaming.NativeStream;
import com.drabenix.xquery.tlx.streaming.RandomAccessNativeStream;
import com.drabenix.xquery.tlx.streaming.StreamWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sets the common properties of all decorator sequences such as iterating over
 * and storing a sequence. Its subclasses like
 * <code>TLXInputSequence</code> serve as the
 * entry points for the TLXQuery system.
 * <p>
 */
public abstract class AbstractDecoratorSequence extends AbstractInputSequence implements DecoratorSequence
{
    //
    // read-only references shared by all sequences in the query
    //

    /** sequence factory */
    protected final TLXQueryState m_tlxQueryState;

    /** data model factory */
    protected final DataModel m_dataModel;

    /** join state object */
    protected JoinSequence m_joinSequence;

    /** canonical data instance */
    protected CanonicalData m_canonicalData;

    /** node containment test */
    protected ContainmentTest m_containmentTest;

    //
    // sequence member variables
    //

    /** parent of this object */
    protected final DecoratorSequence m_parent;

    /** profile data shared by all subsequences created from this one */
    protected final SequenceProfile m_sequenceProfile;

    /** axis of the node test */
    protected int m_axis;

    /** native streams delivering node data */
    protected NativeStream m_stream;

    /** object passed around representing the "context" node I'm on */
    protected final Node m_contextNode;

    /** during peeks this references the node that results */
    protected Node m_peekNode;

    /** root node index value (static) */
    protected final NodeIndex m_rootNodeIndex;

    /** UniqueIDs */
    protected UniqueId m_uniqueId;

    /** if true on entry to next() then the stream is at the next node */
    protected boolean m_nextIsValid;

    /** predicate operations on this sequence */
    private PredicateSet m_predicateSet;

    //
    // status members
    //

    /** if true then the sequence is known to be empty */
    private boolean m_isEmpty;
    
    /** if true then iteration was requested on the object */
    protected boolean m_isIterated;
    
    /** if true then the content stream has been advanced past the context node */
    protected boolean m_isContentAdvanced;
    
    /** lexical string value */
    protected final String m_lexical;
    
    /** if true, i am restricted in the targeting of my document set */
    private boolean m_isDocumentRestricted;
    
    //
    // Constructors
    //

    /**
     * All decorator sequences take a query state, parent sequence, input mode
     * and axis.
     * @param tlxQueryState associated query state
     * @param parent calling sequence
     * @param inputMode input mode of the sequence profile
     * @param axis axis of the select
     * @param lexical  lexical value
     */
    AbstractDecoratorSequence(
            final TLXQueryState tlxQueryState,
            final DecoratorSequence parent,
            final int inputMode,
            final int axis,
            final String lexical)
    {
        assert (tlxQueryState != null) : "AbstractDecoratorSequence(): tlxQueryState is null." ;

        m_tlxQueryState = tlxQueryState ;
        m_dataModel = tlxQueryState.getDataModel();

        // A null parent marks a top-level sequence: its containment test stays AllContainment and
        // reset() falls back to the root node index.
        m_parent = parent;
        m_axis = axis;
        m_lexical = lexical;

        // create the sequence profile.
        m_sequenceProfile = new SequenceProfile(tlxQueryState, axis, inputMode, m_lexical) ;

        // note the first node index and a blank canonical form
        m_rootNodeIndex = m_dataModel.getFirstNodeIndex();
        m_canonicalData = MixedCanonicalForm.getInstance();

        // prepare the containment test
        m_containmentTest = AllContainment.getInstance();

        // prepare the node
        m_contextNode  = new Node(m_tlxQueryState);

        // register this object with the query state
        m_tlxQueryState.register(this);
    }
    
    
    //
    // Public Instance Methods
    //

    /**
     * Returns the axis of the select itself.

     @return int representation of the axis
     */
    public final int getAxis()
    {
        return m_axis;
    }


    /**
     * Returns true if the sequence is along a reverse axis
     * @return true if reverse axis
     */
    public final boolean isReverseAxis()
    {
        return AxisTypes.isReverseAxis(m_axis) ;
    }


    /**
     * Returns the node index of the node at the current position.
     *
     * @return the node index of the context node
     */
    public final NodeIndex getNodeIndex()
    {
        return m_contextNode.m_index;
    }


    /**
     * Returns the node index of the next node in the stream if it has the same
     * field number as the current node, otherwise NodeIndex.MAX.
     *
     * @return the next node index or NodeIndex.MAX
     */
    public final NodeIndex getNextNodeIndex()
    {
        try
        {
            // Any TLException raised while peeking is swallowed and treated as having no next
            // node, so callers see NodeIndex.MAX rather than an error.
            if (m_stream.peekContext(loadPeek()))
            {
                // A next node in a different field ends the run. If the peek and context nodes
                // share a field number, the peek index is returned; otherwise the result is MAX.
                return m_peekNode.getFieldNumber() == m_contextNode.getFieldNumber() ?
                        m_peekNode.m_index : NodeIndex.MAX ;
            }
        }
        catch (TLException tlE)
        {
            // eat any exceptions
        }

        return NodeIndex.MAX ;
    }


    /**
     * Returns true if the nodeIndex passed in is contained by the current node.
     *
     * @param       nodeIndex
     * @return  true if the current node contains the parm node
     */
    public final boolean contains(
            final NodeIndex nodeIndex)
    {
        return m_contextNode.contains(nodeIndex);
    }


    /**
     * Returns the depth of the current node.
     *
     * @return  depth of the current node
     */
    public final int getDepth()
    {
        return m_contextNode.m_depth;
    }


    //
    // Implementation of the DecoratorSequence interface.
    //

    /**
     * Removes duplicate node index values.
     *
     * @exception TLException
     */
    public final void distinct()
            throws TLException
    {
        getPredicateSet().distinct() ;
    }


    /**
     * Adds an existential restriction to the predicate set at the specified
     * step.
     *
     * @param               step position in TLX step to apply same-step
     *                              restriction at
     * @param               expr existential restriction
     * @exception   TLException complain about it and stop processing
     */
    public void exists(
            final int step,
            final ExistentialRestriction expr)
            throws TLException
    {
        getPredicateSet().exists(step, expr) ;
    }
    
    
    /**
     * Adds an emptiness restriction to the predicate set at the specified
     * step.
     *
     * @param               step position in TLX step to apply same-step
     *                              restriction at
     * @param               expr existential restriction
     * @exception   TLException complain about it and stop processing
     */
    public void empty(
            final int step,
            final ExistentialRestriction expr)
            throws TLException
    {
        getPredicateSet().empty(step, expr) ;
    }
    
 
    /**
     * Creates a restriction record to be used in the analysis and selection of
     * nodes.
     *
     * @param               step position in TLX step to apply same-step
     *                              restriction at
     * @param               simpleExpression SimpleRestriction object
     * @exception   TLException complain about it and stop processing
     */
    public void restrict(
            final int step, 
            final SimpleRestriction simpleExpression)
            throws TLException
    {
        getPredicateSet().restrict(step, simpleExpression) ;
    }

    
    /**
     * Creates a restriction record to be used in the analysis and selection of
     * nodes.
     *
     * @param               step position in TLX step to apply same-step
     *                              restriction at
     * @param               propertyExpression property or attribute value expression 
     * @exception   TLException complain about it and stop processing
     */
    public void restrict(
            final int step,
            final PropertyRestriction propertyExpression)
            throws TLException
    {
        getPredicateSet().restrict(step, propertyExpression) ;
    }

    
    /**
     * Creates a join restriction record to be used in the analysis and
     * selection of nodes. The master sequence is taken from the join
     * restriction and unwrapped if it is not a decorator sequence.
     *
     * @param               step position in TLX step to apply same-step
     *                              restriction at
     * @param               leftSequence the left hand select
     * @param               joinExpression binary join expression
     * @exception   TLException complain about it and stop processing
     */
    public void restrict(
            final int step,
            final InputSequence leftSequence,
            final JoinRestriction joinExpression)
            throws TLException
    {
        // if the master is a decorator sequence then we use it as-is,
        // otherwise we use the sequence it wraps.
        InputSequence masterSequence = joinExpression.getMasterSequence() ;
        // A master that is not a DecoratorSequence must be a TLXInputSequence, or the cast throws
        // ClassCastException. Its wrapped sequence then takes its place.
        if (!(masterSequence instanceof DecoratorSequence))
        {
            masterSequence = ((TLXInputSequence)masterSequence).getWrapped() ;
        }

        getPredicateSet().restrict(step, masterSequence, leftSequence, joinExpression) ;
    }

    
    /**
     * Creates a restriction record from a binary expression.
     *
     * @param               step position in TLX step to apply same-step
     *                              restriction at
     * @param               binaryExpression operator and a small query tree
     * @exception   TLException complain about it and stop processing
     */
    public final void restrict(
            final int step, 
            final BinaryRestriction binaryExpression)
            throws TLException
    {
        getPredicateSet().restrict(step, binaryExpression) ;
    }

    
    /**
     * Creates a join restriction record with this sequence as the left hand
     * sequence.
     *
     * @param               step position in TLX step to apply same-step
     *                              restriction at
     * @param               joinRestriction
     * @exception   TLException complain about it and stop processing
     */
    public void joinRestrict(
            final int step,
            final JoinRestriction joinRestriction)
            throws TLException
    {
        // there better be a joinSequence or this will fail.
        assert (m_joinSequence != null) : "AbstractDecoratorSequence::joinRestrict(): no join state associated." ;

        // This sequence is passed as the left-hand sequence; the master still comes from the join
        // restriction.
        restrict(step, this, joinRestriction) ;
    }

    
    /**
     * Creates a restriction record to be used in the analysis and selection of
     * nodes. The restriction is created by checking to see if the pushdown
     * operation is supported. If it is then the step index is returned and if
     * it is not then -1 is returned.
     *
     * @param               step position in TLX step to apply same-step
     *                              restriction at
     * @param               simpleExpression SimpleRestriction object
     * @return              step restricted index or -1 on failure
     * @exception   TLException complain about it and stop processing
     */
    public int restrictDynamic(
            final int step,
            final SimpleRestriction simpleExpression)
            throws TLException
    {
        assert (simpleExpression != null) : "AbstractDecoratorSequence::restrictDynamic(): simpleRestriction is null" ;
        
        return getPredicateSet().restrictDynamic(step, simpleExpression) ;
    }

    
    /**
     * Sets the restriction on the node to null so as not to filter anymore.
     *
     * @param               step TLX step number
     * @exception   TLException query processing has failed
     */
    public void resetRestriction(
            final int step)
            throws TLException
    {
        getPredicateSet().resetRestriction(step);
    }


    /**
     * Create a restriction on a field identified by the step. The step
     * specifies the field within it to be restricted with the value v. This
     * operation is done with filters.
     * <p>
     * Note that step here is actually the relative field index within the
     * step, not the step itself. This is how it is set from an XPath step
     * context that is a child or attribute such as "p(text = 'value')".
     *
     * @param step      relative field within the step as if expanded
     * @param field     field slot position in a step to set
     * @param value     value of the field to restrict
     * @throws TLException
     */
    public void defineRestriction(
            final int step,
            final int field,
            final TypedValue value)
            throws TLException
    {
        assert (value != null) : "AbstractDecoratorSequence::defineRestriction(): typedValue is null" ;
        
        getPredicateSet().defineRestriction(step, field, value) ;
    }
 
    
    /**
     * Marks the sequence as iterated. The parameter is ignored; the flag is
     * always set.
     *
     * @param iterated ignored
     */
    public void useIteration(
            final boolean iterated)
            throws TLException
    {
        // The argument is ignored. Both overloads only ever set the flag, and nothing in this
        // class clears it.
        m_isIterated = true ;
    }


    /**
     * Marks the sequence as iterated.
     */
    public final void useIteration()
    {
        m_isIterated = true ;
    }

    
    /**
     * Returns a new NodeIterator over the contents of the current node.
     */
    public NodeIterator getIterator()
    {
        return new TLXNodeIterator() ;
    }
    
    
    /**
     * Returns true if the stream has been advanced through to completion.
     *
     * @return true if there wasn't anything in the sequence 
     */
    public final boolean isEmpty()
    {
        // This is false until next() first returns false; after that it follows the result of the
        // last next() call.
        return m_isEmpty;
    }    
    

    /**
     * Get a property of the current node. The document unique id is only
     * provided for document nodes; all other properties are asked of the
     * query state.
     * @param result reference to xdm object passed in
     * @param name being requested
     * @exception TLException 
     */
    public void getProperty(
            final TypedValue result,
            final QName name)
            throws TLException
    {
        assert (result != null) : "AbstractDecoratorSequence::getProperty(): result is null." ;
        assert (name != null) : "AbstractDecoratorSequence::getProperty(): name is null." ;
        
        // Names are compared by reference, so only the InputSequenceProperties constant itself
        // selects the document unique id.
        if (name == InputSequenceProperties.DOCUMENT_UNIQUE_ID)
        {
            // document node
            if (m_contextNode.m_nodeType == NodeTypes.DOCUMENT)
            {
                result.attach(m_tlxQueryState.getDocumentUniqueId());
            }
            else
            {
                result.makeEmpty();
            }
        }
        else if (!m_tlxQueryState.getProperty(m_contextNode, result, name))
        {
           // A property the query state does not supply comes back empty rather than left
           // unchanged.
           result.makeEmpty();
        }
    }
    
    
    /**
     * Get the document URI of the current node. Only document nodes have a
     * document URI.
     *
     * @param uri used to return the URI
     * @exception TLException
     */
    public void getDocumentURI(
            final XSString uri)
            throws TLException
    {
        // document node
        if (m_contextNode.m_nodeType == NodeTypes.DOCUMENT)
        {
            uri.attach(m_tlxQueryState.getDocumentURI(true));
        }
        else
        {
            uri.makeEmpty();
        }
    }

    
    /**
     * Gets the node kind of the current node. See the definitions listed in
     * com.drabenix.xquery.common.NodeKind.
     *
     * @param kind used to return the node kind
     * @exception TLException
     */
    public void getNodeKind(
            final XSString kind)
            throws TLException
    {
        NodeKind.attach(m_contextNode.m_nodeType, kind) ;
    }

    
    /**
     * Gets the node name of the current node.
     *
     * @param name used to return the node name
     * @exception TLException
     */
    public void getNodeName(
            final XSQName name)
            throws TLException
    {
        switch (m_contextNode.m_nodeType)
        {
            // named node kinds
            case NodeTypes.ELEMENT :
            case NodeTypes.ATTRIBUTE :
            case NodeTypes.DOCUMENT :
            // A named node without a name leaves the result untouched rather than making it empty.
            if (m_contextNode.m_name != null)
            {
                name.attach(m_contextNode.getPrefix(), m_contextNode.m_name);
            }
            break ;

            // processing instruction
            case NodeTypes.PROCESSING_INSTRUCTION :
            m_contextNode.extractPITarget(name) ;
            break ;

            default :
            name.makeEmpty();
            break ;
        }
    }


    /**
     * Includes a meta node in the sequence profile. A root index of zero
     * includes the schema root.
     *
     * @param metaNodeIndex index of the meta node being included against
     * @param rootIndex index of the meta node to include, zero for the root
     * @throws TLException
     */
    public void includeMetaNode(
            final int metaNodeIndex,
            final int rootIndex)
            throws TLException
    {
        assert (rootIndex >= 0) : "AbstractDecoratorSequence::includeMetaNode(): index is invalid." ;

        final boolean fullyRoundTripped = m_sequenceProfile.isFullyRoundTripped() ;
        MetaNode metaNode ;
        // Root index 0 selects the schema root; a fully round-tripped profile then includes
        // everything.
        if (rootIndex == 0)
        {
            metaNode = m_tlxQueryState.getSchemaDefinition().getRoot() ;
            if (fullyRoundTripped)
            {
                m_tlxQueryState.includeAll() ;
            }
        }
        else
        {
            metaNode = m_tlxQueryState.getMetaNode(rootIndex) ;
            assert (metaNode != null) : "AbstractDecoratorSequence::includeMetaNode(): metaNode is null." ;
            // A non-root meta node is included whole when the profile is fully round-tripped, and
            // otherwise only by its field number. The cast requires the meta node to be a
            // TLXMetaNode.
            if (fullyRoundTripped)
            {
                m_tlxQueryState.include(rootIndex) ;
            }
            else
            {
                m_tlxQueryState.includeField(((TLXMetaNode)metaNode).getFieldNumber()) ;
            }
        }
        // The profile is updated before the containment test is chosen, because that choice is
        // made only after a meta node has been included.
        m_sequenceProfile.include(m_tlxQueryState.getMetaNode(metaNodeIndex), metaNode) ;
        determineContainmentTest() ;
    }


    /**
     * Returns true if the next node in the stream is contained by this
     * sequence.
     *
     * @return true if there is a next node
     * @throws TLException
     */
    public boolean hasNext()
            throws TLException
    {
        boolean hasNext = false ;
        if (m_stream.peekContext(loadPeek()))
        {
            // The candidate is read into the peek node, so the context node is left as it was; the
            // containment test decides whether the candidate belongs to this sequence.
            hasNext = m_containmentTest.contains(m_peekNode, this) ;
        }
        return hasNext ;
    }


    /**
     * Advances the context node to the next node contained by this sequence.
     *
     * @return true if the sequence was advanced
     * @throws TLException
     */
    public boolean next()
            throws TLException
    {
        // When m_nextIsValid is false the context node is released and refilled from the stream;
        // when it is true, the node kept by a previous call is tested again without reading.
        // Running off the end of the stream always leaves the sequence marked empty.
        if (!m_nextIsValid)
        {
            m_contextNode.release() ;
            if (!m_stream.nextContext(m_contextNode))
            {
                m_isEmpty = true ;
                return false ;
            }
        }
        else
        {
            // The kept node is consumed here, so the following call reads from the stream unless
            // this call keeps another node.
            m_nextIsValid = false ;
        }
        // A newly positioned context node has had none of its content read, so the iterator does
        // not need to rewind the content stream for it.
        m_isContentAdvanced = false ;

        if (m_containmentTest.contains(m_contextNode, this))
        {
            m_isEmpty = false ;
            return true ;
        }

        // skip the nodes before the contained range
        while (m_containmentTest.before(this))
        {
            // Each skipped node is released before the stream refills it; reaching the end while
            // still before the range means the sequence has no further node.
            m_contextNode.release() ;
            if (!m_stream.nextContext(m_contextNode))
            {
                m_isEmpty = true ;
                return false ;
            }
        }

        // a node past the contained range is kept for the next call
        m_nextIsValid = !m_containmentTest.contains(m_contextNode, this) ;
        // When save() returns true the node is not kept here: the call reports no node, marks the
        // sequence empty and clears the flag, so the next call reads from the stream again. When
        // save() returns false, the node stays in m_contextNode with m_nextIsValid set and is
        // tested again on the next call instead of being read past.
        if (m_nextIsValid && m_stream.save(m_contextNode))
        {
            m_nextIsValid = false ;
            m_isEmpty = true ;
            return false ;
        }
        // After the loop the node is either contained, giving true with the sequence not empty, or
        // kept past the range, giving false with the sequence marked empty.
        m_isEmpty = m_nextIsValid ;
        return !m_nextIsValid ;
    }


    /**
     * Not supported.
     */
    public void storeAll(
            final OutputSequence sequence,
            final int depth)
            throws TLException
    {
        throw new UnsupportedOperationException("AbstractDecoratorSequence::storeAll()");
    }


    /**
     * Creates and initializes the native stream for this sequence.
     *
     * @throws TLException
     */
    public void start()
            throws TLException
    {
        if (m_predicateSet != null)
        {
            // A predicate set created earlier is told its context is stale before a new stream is
            // built on it. No set is created here if there is none yet.
            m_predicateSet.invalidateContext() ;
        }

        m_stream = m_tlxQueryState.getStreamFactory()
                .create(m_parent, m_predicateSet, m_tlxQueryState, m_sequenceProfile) ;
        assert (m_stream != null) : "AbstractDecoratorSequence::start(): NativeStreamFactory did not provide a stream implementation." ;

        // wrap the stream in a filter when filtering is active
        if (m_tlxQueryState.isFiltered())
        {
            // The filter wraps the factory stream, so create(), initialize() and associate() below
            // act on the filtered stream.
            m_stream = new FilteredNativeStream(m_sequenceProfile, m_stream, m_tlxQueryState.getFilterSelector()) ;
        }

        // The order is create, then initialize with the context node, then associate the current
        // canonical form. setCanonicalForm() repeats only the association when the form changes
        // after this point.
        m_stream.create() ;
        m_stream.initialize(m_tlxQueryState.getQueryRuntime(), m_contextNode) ;
        m_stream.associate(m_canonicalData) ;
    }


    /**
     * Releases the context node and closes the native stream.
     */
    public void end()
    {
        // The context node is released even when no stream exists. The stream is then nulled, so
        // calls that use it need start() to run again first.
        m_contextNode.release() ;
        if (m_stream != null)
        {
            m_stream.close() ;
            m_stream = null ;
        }
    }


    /**
     * Not supported.
     */
    public final void create(
            final String lexical,
            final int axis,
            final int inputMode,
            final boolean flag)
    {
        throw new UnsupportedOperationException("AbstractDecoratorSequence::create");
    }


    /**
     * Not supported.
     */
    public TypedValue getTypedValue()
            throws TLException
    {
        throw new UnsupportedOperationException("AbstractDecoratorSequence::getTypedValue");
    }


    /**
     * The items are the nodes of documents.
     */
    @Override
    public boolean isAtomic()
    {
        return false;
    }


    /**
     * Stores the current item, as storeAll does.
     */
    @Override
    public void store(final int baseDepth, final OutputSequence output, final int documentDepth)
            throws TLException
    {
        storeAll(output, baseDepth);
    }


    /**
     * Stores the sequence into the raw output sequence at its depth.
     */
    public final void storeAsBinary(
            final RawOutputSequence sequence)
            throws TLException
    {
        // storeAll() throws in this class, so this works only in a subclass that overrides it.
        storeAll(sequence, sequence.getDepth()) ;
    }


    /**
     * Returns true if the document set of this sequence is restricted.
     */
    public final boolean isDocumentRestricted()
    {
        return m_isDocumentRestricted ;
    }


    /**
     * Resets the native stream to the root node index.
     */
    public void resetStream()
    {
        assert (m_stream != null) : "AbstractDecoratorSequence::resetContentStream(): m_stream is null." ;
        try
        {
            // The peek node is reused only to carry the root node index into the stream reset, and
            // its peeked contents are overwritten.
            m_peekNode = loadPeek() ;
            m_peekNode.m_index.assume(m_rootNodeIndex) ;
            m_stream.reset(m_peekNode) ;
        }
        catch (TLException tlE)
        {
            // A TLException here only trips the assertion. With assertions disabled it is ignored,
            // and the flag below is still cleared.
            assert false ;
        }
        m_nextIsValid = false ;
    }


    /**
     * Replaces the native stream with the one provided by the wrapper.
     * @param wrapper decorates the current stream
     */
    public void decorateStream(
            final StreamWrapper wrapper)
    {
        assert (m_stream != null) : "AbstractDecoratorSequence::decorateStream(): m_stream is null." ;
        // A peek node made earlier keeps its initialization from the previous stream; loadPeek()
        // initializes only a newly created node.
        m_stream = wrapper.decorate(m_stream) ;
    }


    /**
     * Resets the content stream to the context node.
     * @throws TLException
     */
    public void resetContentStream()
            throws TLException
    {
        assert (m_stream != null) : "AbstractDecoratorSequence::resetContentStream(): m_stream is null." ;
        m_isContentAdvanced = false ;
        m_stream.resetContent(m_contextNode) ;
    }


    /**
     * Resets the content stream to the node passed in.
     * @param node node to reset the content to
     * @throws TLException
     */
    public void resetContentStream(
            final Node node)
            throws TLException
    {
        assert (m_stream != null) : "AbstractDecoratorSequence::resetContentStream(): m_stream is null." ;
        m_isContentAdvanced = false ;
        m_stream.resetContent(node) ;
    }


    /**
     * Resets the sequence to the parent's context node, or to the root node
     * index when there is no parent or stream.
     * @throws TLException
     */
    public void reset()
            throws TLException
    {
        if (m_stream != null)
        {
            // With a parent, this sequence restarts within the parent's current node: both the
            // parent's node index and its next node index are copied before the stream is reset.
            if (m_parent != null)
            {
                final Node contextNode = m_parent.getContextNode() ;
                m_contextNode.setNodeIndex(contextNode.getNodeIndex()) ;
                m_contextNode.setNextNodeIndex(contextNode.getNextNodeIndex()) ;
            }
            else
            {
                m_contextNode.setNodeIndex(m_rootNodeIndex) ;
            }
            m_stream.reset(m_contextNode) ;
        }
        else
        {
            // Without a stream only the index is set; start() still has to run before next() can
            // read.
            m_contextNode.setNodeIndex(m_rootNodeIndex) ;
        }
        m_nextIsValid = false ;
    }


    /**
     * Returns the unique id of the context node.
     * @return UniqueId of the current node
     * @throws TLException
     */
    public final UniqueId getUniqueId()
            throws TLException
    {
        // The UniqueId is created once, with the document URI current at the first call. The same
        // instance is returned and overwritten on every later call, and refresh() updates its
        // document id.
        if (m_uniqueId == null)
        {
            m_uniqueId = new UniqueId(m_tlxQueryState.getDocumentURI(false)) ;
        }
        // The depth is set on the index before the index is passed to setUniqueId(), so the unique
        // id sees the current node's depth.
        m_contextNode.m_index.setDepth(m_contextNode.m_depth) ;
        m_uniqueId.setUniqueId(m_contextNode.m_index) ;
        return m_uniqueId ;
    }


    /**
     * Returns the item type of the profile if it differs from the context
     * node's data type, otherwise the context node's item type.
     * @throws TLException
     */
    public ItemType getItemType()
            throws TLException
    {
        final ItemType itemType = m_sequenceProfile.getItemType() ;
        // The profile's type wins only when its basic type differs from the node's data type. A
        // null profile type always falls back to the node.
        if (itemType != null && itemType.getBasicType() != m_contextNode.m_dataType)
        {
            return itemType ;
        }
        return m_contextNode.getItemType() ;
    }


    /**
     * Positions are not tracked.
     * @return -1
     */
    public int getPosition()
    {
        return -1 ;
    }


    /**
     * Creates a subsequence of this sequence and associates it with the join
     * state if there is one.
     * @throws TLException
     */
    public InputSequence load(
            final String lexical,
            final int axis,
            final int inputMode,
            final boolean flag,
            final boolean otherFlag)
            throws TLException
    {
        final DecoratorSequence sequence = TLXInputSequence.createSubSequence(m_tlxQueryState, this, inputMode, axis, lexical) ;
        // The sub-sequence shares this sequence's join state, if any. Note that createSubSequence
        // takes inputMode before axis, the reverse of this method's parameters.
        if (m_joinSequence != null)
        {
            sequence.associateJoin(m_joinSequence) ;
        }
        return sequence ;
    }

    
    /**
     * Not supported.
     * @throws TLException
     */
    public void order(
            final FieldSet fieldSet,
        boolean ascending,
        boolean preserve,
        boolean unique)
            throws TLException
    {
        throw new UnsupportedOperationException("AbstractDecoratorSequence::order()");
    }

    
    /**
     * Restricts the document set of the query to the named document and resets
     * the query.
     *
     * @param name URI of the document to keep for this sequence
     * @throws TLException
     */
    public final void targetDocument(
            final CharArrayReference name)
            throws TLException
    {
        final JXQuery jxQuery = m_tlxQueryState.getQuery() ;
        // A one-element array with start 0 and count 1 narrows the document set to this single URI
        // before the query is reset.
        jxQuery.restrictDocumentSet(new Object[] {name.toString()}, 0, 1) ;
        jxQuery.reset();
    }

    
    /**
     * Opens a cursor on this sequence.
     *
     * @throws TLException
     */
    public void openCursor()
            throws TLException
    {
        // replace the normal node stream with a random access stream that
        // supports the same interface.
        decorateStream(new RandomAccessNativeStream(m_sequenceProfile)) ;
    }


    /**
     * Resets the cursor of the query and marks this sequence as document
     * restricted.
     *
     * @throws TLException
     */
    public void resetCursor()
            throws TLException
    {
        // The flag is set before the cursor reset. Sub-sequences read it in target() and then skip
        // restricting the document set again.
        m_isDocumentRestricted = true;
        m_tlxQueryState.getQuery().resetCursor();
     }

  
    /**
     * Returns the query state.
     */
    public final TLXQueryState getQueryState()
    {
        return m_tlxQueryState;
    }
    
    
    /**
     * Returns the associated join sequence.
     */
    public final JoinSequence getJoinSequence()
    {
        return m_joinSequence;
    }
    

    /**
     * Returns the parent sequence.
     */
    public final DecoratorSequence getParent()
    {
        return m_parent;
    }
    
    

    //
    // Public Instance Methods -- TLXQueryInternal interface
    //

    /**
     * Targets the cursor on the given unique ids. Unless the parent is already
     * document restricted, the document set of the query is restricted to the
     * documents of those ids.
     *
     * @param docIDCollection set of IDs turned into target statements
     * @exception TLException
     */
    public void target(
            final UniqueIdSet docIDCollection)
            throws TLException
    {
        ((RandomAccessNativeStream)m_stream).target(docIDCollection);

        // if this is not a sub-sequence then restrict
        if (m_parent == null || !m_parent.isDocumentRestricted())
        {
            // A sub-sequence of a document-restricted parent keeps the parent's document set and
            // leaves its own flag unchanged.
            m_isDocumentRestricted = true;

            // URIs are added in iteration order, one per entry, so several ids from one document
            // repeat its URI. An empty set gives a count of 0.
            final List<String> uriList = new ArrayList<>() ;
            Iterator iterator = docIDCollection.iterator() ;
            while (iterator.hasNext())
            {
                final UniqueIdSet.Entry docIDEntry = (UniqueIdSet.Entry)iterator.next();
                uriList.add(docIDEntry.getDocumentURI().toString());
            }
            // Unlike target(String[], int, int), no query reset follows the restriction here.
            m_tlxQueryState.getQuery().restrictDocumentSet(uriList.toArray(), 0, uriList.size());
        }
    }


    /**
     * TLX version of restrict document method.
     * @param docNames
     * @param startAt
     * @param findCount
     * @throws TLException 
     */
    public void target(
            final String[] docNames,
            final int startAt,
            final int findCount)
            throws TLException
    {
        final JXQuery jxQuery = m_tlxQueryState.getQuery() ;
        jxQuery.restrictDocumentSet(docNames, startAt, findCount) ;

        // redo the restriction so the new document set propagates through
        jxQuery.reset();
    }


    /**
     * Refreshes the native stream and the document id of the unique id.
     *
     * @throws TLException
     */
    public void refresh()
            throws TLException
    {
        assert (m_stream != null) : "AbstractDecoratorSequence::refresh(): m_stream is null." ;

        m_stream.refresh();
        if (m_uniqueId != null)
        {
            m_uniqueId.setDocumentId(m_tlxQueryState.getDocumentURI(false));
        }

        // Any node kept by next() is dropped, and the context index returns to 0.
        m_nextIsValid = false ;
        m_contextNode.m_index.setIndex(0);
    }


    /**
     * Reads the next node of the stream into the buffer.
     * @param buffer passed in to receive nodes
     * @param required if true then a node is expected
     * @return true for successful read
     * @throws TLException
     */
    public boolean loadNextNode(
            final Node buffer,
            final boolean required)
            throws TLException
    {
        // The buffer is released before each read, whether or not a node follows.
        buffer.release();
        final boolean exists = m_stream.nextNode(buffer);
        // With required true, a missing node only trips the assertion; with assertions off, false
        // is still returned.
        assert (!required || exists) : "AbstractDecoratorSequence::loadNextNode(): node expected but not found." ;
        return exists ;
    }

     
    
    //
    // Canonical Form and Profile Methods
    //

    /**
     * Sets the canonical form that will be used for all future comparisons and
     * hashes from here on out.
     * @param canonicalData canonical data form
     */
    public final void setCanonicalForm(
            final CanonicalData canonicalData)
    {
        m_canonicalData = canonicalData;

        // if the stream is already there then associate.
        if (m_stream != null)
        {
            // Without a stream the form is only stored, and start() associates it when the stream
            // is created.
            m_stream.associate(m_canonicalData);
        }
    }

    
    /**
     * Attaches the canonical form of the reference to the typed value.
     */
    public final void attachCanonical(
            final TypedValue typedValue,
            final CharArrayReference result)
    {
        assert (typedValue != null) : "AbstractDecoratorSequence::attachCanonical(): typedValue is null." ;
        m_canonicalData.attach(typedValue, result) ;
    }
    

    /**
     * Returns true if the document node is included in the results
     */
    public final boolean isDocumentNodeIncluded()
    {
        return m_sequenceProfile.isDocumentRootIncluded();
    }


    /**
     * This method causes this object to force the input mode to parmInputMode.
     */
    public final void forceInputMode(
            final int parmInputMode)
    {
        m_sequenceProfile.forceInputMode(parmInputMode) ;
    }

    
    /**
     * Returns true if the sequence profile describes a one-to-many sequence.
     *
     * @return true if this stream is one-to-many
     */
    public final boolean isMany()
    {
        return m_sequenceProfile.isMany() ;
    }


    /**
     * returns the context node
     * @return Node object
     */
    public final Node getContextNode()
    {
        return m_contextNode;
    }

    
    /**
     * This method returns the iterator over the included schema nodes.
     * @return SchemaIterator
     */
    public final SchemaIterator getNodes()
    {
        return m_sequenceProfile.getNodes();
    }


    /**
     * This method returns the sequence profile to objects that share it
     * @return SequenceProfile
     */
    public final SequenceProfile getSequenceProfile()
    {
        return m_sequenceProfile;
    }

    
    /**
     * associates the active join sequence with this one. This provides access to
     * the join state for the sequence.
     * @param joinSequence ref to a join sequence
     */
    public void associateJoin(
            final JoinSequence joinSequence)
    {
        m_joinSequence = joinSequence ;
    }

        
    //
    // Private Methods
    //

    /**
     * Assigns a replacement ContainmentTest for this sequence relative to its
     * parent. Called after a meta node has been included in the
     * SequenceProfile.
     */
    private void determineContainmentTest()
    {
        // if i have a parent and i have not yet decided on a test
        if (m_parent != null && m_containmentTest == AllContainment.getInstance())
        {
            // This runs only while the test is still the shared AllContainment instance. The first
            // included meta node therefore fixes the test, unless the factory itself returns
            // AllContainment. A sequence without a parent always keeps AllContainment.
            m_containmentTest = m_dataModel.getContainmentFactory().create(m_parent, m_axis,
                    m_parent.getSequenceProfile().getInputMode(), m_parent.getAxis());
        }
    }
    

    /**
     * Returns the index of the step in the predicate set that has field within
     * it as one of its own fields.
     * @param field contained in one of the returned indices
     * @return index containing the specified field
     */
    public final int getStepIndex(
            final int field)
    {
        // With no predicate set yet the answer is -1, and no set is created.
        return m_predicateSet != null ? m_predicateSet.getStepIndex(field) : -1 ;
    }
    

    /**
     * Returns the index of the step in the predicate set that has field within
     * it as one of its own fields.  This method asks the parent to do it.
     * @param field contained in one of the returned indices
     * @return index containing the specified field
     */
    public final int getParentStepIndex(
            final int field)
    {
        // The answer is -1 when there is no parent.
        return m_parent != null ? m_parent.getStepIndex(field) : -1 ;
    }
    

    /**
     * Returns the peek node, creating and initializing it on first call.
     * @return Node peeked to
     */
    protected final Node loadPeek()
    {
        // The peek node is made on first use and initialized against the stream that exists then,
        // so start() must have run before the first peek.
        if (m_peekNode == null)
        {
            assert (m_stream != null) : "AbstractDecoratorSequence::loadPeek(): m_stream is null." ;
            
            m_peekNode = new Node(m_tlxQueryState);
            m_stream.initialize(m_tlxQueryState.getQueryRuntime(), m_peekNode);
        }
        return m_peekNode ;
    }
    
    
    /**
     * Returns the predicate set used to manipulate the stream or create
     * restrictions.  This method creates the PredicateSet instance on first
     * call.
     * @return PredicateSet instance
     */
    public final PredicateSet getPredicateSet()
    {
        // The choice between expanded and basic is made once, from isMany() at first use. A later
        // change to the profile does not replace the set already created.
        if (m_predicateSet == null)
        {
            // grab a local reference to the filter selector
            final FilterSelector filterSelector = m_tlxQueryState.getFilterSelector() ;
            
            // pick the expanded or basic version of the predicate set
            // depending on whether the sequence is many.
            m_predicateSet = isMany() ? 
                            new ExpandedPredicateSet(m_tlxQueryState, this, filterSelector) :
                            new BasicPredicateSet(m_tlxQueryState, this, filterSelector) ;    
        }
        return m_predicateSet ;
    }
    
    
    //
    // Object Method Overrides
    //

    /**
     * Returns a string representation of the object.
     * @return  String object based on the buffer
     * @see     Object#toString()
     */
    @Override
    public String toString()
    {
        final UnsyncStringBuffer buffer = new UnsyncStringBuffer();

        // describe the node
        buffer.append("node[" + m_contextNode.toString() + "] ");

        // if there is a peek node then describe it
        if (m_peekNode != null)
        {
            buffer.append("peek-node[" + m_peekNode.m_index + "] ");
        }

        // append sequence data
        buffer.append("profile[").append(m_sequenceProfile.toString()).append("]");

        return buffer.toString() ;
    }
    
    
    
    //
    // Inner Classes
    //


    /**
     * Iterates over the context node and its content, storing each node into
     * an output sequence.
     */
    protected final class TLXNodeIterator implements NodeIterator
    {
        //
        // Member and Sequence Data
        //

        /** work node for transferring data in and out of the sequence stream */
        private final Node m_node;

        /** output depth of the last element stored */
        private int m_lastElementDepth;

        /** iterator position level change */
        private int m_outputDepthDelta;

        /** current document ID */
        private int m_documentIndex;

        /** beginning node index of the iteration */
        private final NodeIndex m_index;

        /** current position of the iterator */
        private final NodeIndex m_position;

        
        //
        // Public Instance Methods
        //
    
        /**
         * Default constructor.
         */
        public TLXNodeIterator()
        {
            // create a before first value of the iterator
            m_documentIndex = -1;

            // index is where the context had pointed to
            m_index = new NodeIndex(-1);

            // work node for reading the content of the context node
            m_node = new Node(m_tlxQueryState);

            // position of the last node delivered
            m_position = new NodeIndex(-1);
        }

        
        /**
         * Stores the next node into the output sequence. The first call for a
         * context node stores the context node itself; later calls store the
         * nodes of its content.
         *
         * @param sequence to deliver data content into
         * @return true if a node was stored
         * @throws TLException
         */
        @Override
        public boolean nextNode(
                final OutputSequence sequence)
                throws TLException
        {
            // release any node current state of the node
            m_node.release();

            // restart the iteration when the document or the context node has
            // changed since the last call
            final int documentId = m_tlxQueryState.getDocumentId() ;
            // The iteration restarts when the query has moved to another document, or when the
            // stored start index lies before the context node's index, meaning the context node
            // has moved forward since this iteration began.
            if (m_documentIndex != documentId ||
                    m_index.isBefore(m_contextNode.getNodeIndex()))
            {
                m_documentIndex = documentId ;

                // the index is assumed
                m_index.assume(m_contextNode.m_index) ;

                // set up the iterator for a very new position of current node
                m_position.assume(m_contextNode.m_index) ;

                // pre-process the header data
                m_lastElementDepth = -1 ;
                // Adding minus the context depth makes the context node come out at depth 0. For
                // example, with context depth 3 the delta is -3, so a child at depth 4 is stored
                // at depth 1. A negative context depth leaves all depths unshifted.
                m_outputDepthDelta = m_contextNode.m_depth < 0 ? 0 : -m_contextNode.m_depth ;

                // initial pass
                m_contextNode.store(m_outputDepthDelta, sequence, m_lastElementDepth) ;

                // if the context node was only partially complete then we need
                // to copy the header here.
                if (!m_contextNode.m_isComplete)
                {
                    m_contextNode.copyHeader(m_node);
                }

                // force a resetContentStream()
                if (m_isContentAdvanced)
                {
                    // An earlier pass over this context node left the content stream past its
                    // start. Rewinding here makes the content reads that follow begin at the
                    // context node again.
                    resetContentStream() ;
                }

                // A restarting call delivers only the context node itself; its content comes from
                // the calls that follow.
                return true ;
            }

            // nothing more to read when the context node is incomplete but the
            // work node is complete
            boolean exists = false;
            // When the context node is complete the stream is always read; otherwise the work
            // node's own completeness decides.
            if (m_contextNode.m_isComplete || !m_node.m_isComplete)
            {
                exists = m_stream.nextNode(m_node);
            }

            if (exists)
            {
                // one node has been transferred. So advance the iterator.
                m_position.assume(m_node.m_index) ;

                // The content stream is now past the context node, so a restart on the same
                // context node rewinds it first; next() clears this for each new context node.
                m_isContentAdvanced = true ;

                // output the node
                m_node.store(m_outputDepthDelta, sequence, m_lastElementDepth) ;

                // element node: track its output depth
                if (m_node.m_nodeType == NodeTypes.ELEMENT)
                {
                    // For example, an element at depth 5 with a delta of -3 is recorded at output
                    // depth 2, and later stores receive that value as the last element depth.
                    m_lastElementDepth = m_node.m_depth + m_outputDepthDelta ;
                }
            }

            return exists ;
        }


        /**
         * The position of the iterator on the last call to next.
         * @return NodeIndex reference to the position node based on next
         */
        @Override
        public NodeId getPosition()
        {
            // The same NodeIndex instance is returned on every call and changes as nodes are
            // delivered; callers that need an earlier position must copy it.
            return m_position;
        }

        
        /**
         * Used to reset this object so that it can be used in a new loop.
         * @throws TLException
         */
        @Override
        public void resetSequence()
                throws TLException
        {
            // reset the current index
            m_index.clear();

            // keep position on beginning of sequence
            m_position.assume(m_contextNode.m_index);

            // going over the context again
            resetContentStream(m_contextNode);
        }
    }
}
