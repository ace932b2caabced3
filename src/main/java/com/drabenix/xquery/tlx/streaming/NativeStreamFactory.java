/*
 * Picks and builds the NativeStream that reads input for a SequenceProfile. The public create()
 * tests its cases in a fixed order: document-root access, a multi-field parent, a reverse axis
 * over many fields, a predicate set with steps, and otherwise a standalone single or multi-field
 * profile. Each case hands off to a private builder that switches on the profile's input mode and,
 * where it matters, on the node type or axis. The composite builders call create() or the
 * single-field builders once per field and collect the results in a MUXStream, ReverseMUXStream or
 * StepMUXStream. With query logging on, each stream that create() returns is wrapped in a
 * NativeStreamTracer; the factory keeps no state beyond its singleton.
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.MetaReference;
import com.drabenix.xquery.tlx.DecoratorSequence;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXMetaNode;
import com.drabenix.xquery.tlx.TLXQueryState;
import com.drabenix.xquery.tlx.predicate.PredicateSet;
import com.drabenix.xquery.tlx.streaming.binary.BinarySingleStepStream;
import com.drabenix.xquery.tlx.streaming.binary.BinarySingleStream;
import com.drabenix.xquery.tlx.streaming.binary.BinaryStream;
import com.drabenix.xquery.tlx.streaming.character.DocumentAllStream;
import com.drabenix.xquery.tlx.streaming.character.DocumentAtomizeStream;
import com.drabenix.xquery.tlx.streaming.character.DocumentPrologStream;
import com.drabenix.xquery.tlx.streaming.character.multi.MultiAllStream;
import com.drabenix.xquery.tlx.streaming.character.multi.MultiChildContextStream;
import com.drabenix.xquery.tlx.streaming.character.multi.MultiContentStream;
import com.drabenix.xquery.tlx.streaming.character.multi.MultiContextStream;
import com.drabenix.xquery.tlx.streaming.character.multi.MultiDescendantStream;
import com.drabenix.xquery.tlx.streaming.character.multi.MultiFilteredStream;
import com.drabenix.xquery.tlx.streaming.character.single.AtomizeStream;
import com.drabenix.xquery.tlx.streaming.character.single.AttributeAllStream;
import com.drabenix.xquery.tlx.streaming.character.single.ChildStream;
import com.drabenix.xquery.tlx.streaming.character.single.ContentStream;
import com.drabenix.xquery.tlx.streaming.character.single.ElementContentStream;
import com.drabenix.xquery.tlx.streaming.character.single.SingleFilteredStream;
import com.drabenix.xquery.tlx.streaming.character.singlestep.AllStepStream;
import com.drabenix.xquery.tlx.streaming.character.singlestep.ContextStepStream;
import com.drabenix.xquery.tlx.streaming.character.singlestep.SingleFilteredStepStream;
import com.drabenix.xquery.tlx.streaming.context.BinaryContextStream;
import com.drabenix.xquery.tlx.streaming.context.DocumentContextStream;
import com.drabenix.xquery.tlx.streaming.context.ElementContextStream;
import com.drabenix.xquery.tlx.streaming.manytomany.MUXStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides methods to create NativeStream instances.
 */
public final class NativeStreamFactory
implements StreamFactory
{
    /**
     * The single instance.
     */
    private static final NativeStreamFactory INSTANCE = new NativeStreamFactory();
    
    /**
     * Creates a NativeStreamFactory (hidden constructor).
     */
    private NativeStreamFactory()
    {
        // The constructor is private, so getInstance() is the only way to reach the factory.
        super();
    }
    
    /**
     * Returns the StreamFactory instance.
     * @return
     * the StreamFactory instance.
     */
    public static NativeStreamFactory getInstance()
    {
        // INSTANCE is built once when the class is initialized, so every caller shares the same
        // object without any locking.
        return INSTANCE;
    }
    
    /**
     * Creates a NativeStream for the input data described
     * by the supplied DecoratorSequence instance.
     * @param parent
     * the parent DecoratorSequence instance.
     * @param predicateSet
     * the PredicateSet instance associated with the supplied parent.
     * @param queryState
     * the TLXQueryState instance with which to associate the new
     * stream instance(s).
     * @param sequenceProfile
     * the SequenceProfile instance by which to describe and
     * initialize this stream.
     * @return
     * the NativeStream instance.
     */
    public NativeStream create(final DecoratorSequence parent,
                               final PredicateSet predicateSet,
                               final TLXQueryState queryState,
                               final SequenceProfile sequenceProfile)
    {
        // The assertion only runs with assertions enabled; without it, a null profile fails at the
        // getInputMode() call below.
        assert sequenceProfile != null
            : "NativeStreamFactory::create(): sequenceProfile is null.";
        
        // These three profile flags decide the branch below, and the branches overlap, so their
        // order matters: a profile with root access that is also many skips the document branch
        // and may reach the MUX or reverse-axis branch.
        final int inputMode = sequenceProfile.getInputMode();
        final boolean isMany = sequenceProfile.isMany();
        final boolean rootAccess = sequenceProfile.isDocumentRootIncluded();

        // Every branch below assigns this; it stays null only when a builder's switch falls to its
        // default case.
        NativeStream nativeStream = null;

        // decide whether the requested stream originates at
        // the document pseudo root or somewhere else.
        if (inputMode != 11 &&
            rootAccess &&
            !isMany)
        {
            // since document-root access is never multimatched,
            // no need to check for multimatched parent here.

            nativeStream = createDocumentStream(sequenceProfile);
        }
        // if our parent is a MUX, we must match its profile.
        else if (parent != null && parent.isMany())
        {
            // Taken whenever the parent yields many fields, whatever the profile's own isMany
            // says, unless the document-root branch matched first. The new MUX must match the
            // parent's field layout.
            nativeStream = createMUX(parent,
                                     predicateSet,
                                     queryState,
                                     sequenceProfile);
        }
        else if (isMany && AxisTypes.isReverseAxis(sequenceProfile.getAxis()))
        {
            // Reached only when the parent is absent or single-field. The predicate set may be
            // null here; createReverseMUX handles that by building standalone streams.
            nativeStream = createReverseMUX(parent,
                                            predicateSet,
                                            sequenceProfile);
        }
        else if (predicateSet != null &&
                 predicateSet.getStepCount() > 0 &&
                 !predicateSet.isAllFullText())
        {
            // Only a predicate set with at least one step that is not made up entirely of
            // full-text predicates gets here; a full-text-only set falls through to the standalone
            // builders.
            if (isMany)
            {
                // Many fields: one step-based stream per field, gathered into a StepMUXStream.
                nativeStream = createMultiStepBased(parent,
                                                    predicateSet,
                                                    sequenceProfile);
            }
            else
            {
                // Single field: the profile's single field is the node whose step index is looked
                // up.
                nativeStream = createSingleStepBased(predicateSet,
                                                     sequenceProfile,
                                                     sequenceProfile.getSingleField());
            }
        }
        else
        {
            // create based on the context of the sequenceProfile.
            if (isMany)
            {
                // No usable predicates and many fields: the builder switches on the input mode
                // over the whole node set.
                nativeStream = createMultiStandalone(sequenceProfile);
            }
            else
            {
                // No usable predicates and a single field: the builder switches on the input mode
                // and the node's type.
                nativeStream = createSingleStandalone(sequenceProfile);
            }
        }

        // Decided on each call. Because createMUX calls create() again for every child stream,
        // with logging on both the MUX and each of its children get their own tracer.
        final NativeStream returnValue;
        
        // wrap the NativeStream with a NativeStreamTracer if logging is enabled
        if (!queryState.isLoggingEnabled())
        {
            // Logging off: the built stream is returned unwrapped.
            returnValue = nativeStream;
        }
        else
        {
            // The tracer receives the same profile as the stream it wraps.
            returnValue = new NativeStreamTracer(sequenceProfile, nativeStream);
        }

        // Callers get null only when a builder met an input mode it has no case for and logging is
        // off.
        return returnValue;
    }
    
    /**
     * Creates a MUXStream for the supplied DecoratorSequence instance.
     * Only called where the parent decorator sequence is a MUX.
     * @param parent
     * the parent decorator sequence.
     * @param predicateSet
     * the PredicateSet instance.
     * @param queryState
     * the TLXQueryState instance with which to associate the new
     * stream instance(s).
     * @param sequenceProfile
     * the SequenceProfile instance.
     * @return
     * the MUXStream instance.
     */
    private NativeStream createMUX(final DecoratorSequence parent,
                                   final PredicateSet predicateSet,
                                   final TLXQueryState queryState,
                                   final SequenceProfile sequenceProfile)
    {
        // Only create() calls this, and only after checking that parent is non-null and yields
        // many fields.
        assert parent != null
            : "NativeStreamFactory::create(): parent is null.";
            
        assert sequenceProfile != null
            : "NativeStreamFactory::create(): sequenceProfile is null.";
                
        // The MUX is tied to the parent's context node, so it can route each context to the child
        // stream for that context's field.
        final MUXStream muxStream = new MUXStream(sequenceProfile,
                                                  parent.getContextNode());
        
        // Maps each parent MetaNode to a SchemaIterator of the included nodes found under it; this
        // groups the profile's nodes by their parents.
        final Map selectedNodes = new HashMap();

        // group the included nodes by their parent node
        for (final Iterator nodes = sequenceProfile.getIncludedNodes();
             nodes.hasNext();)
        {
            // Each included node is handled through its MetaReference, whose parent reference
            // gives the grouping key.
            final MetaReference source = (MetaReference)nodes.next();
            // Two included nodes with the same parent MetaNode land in the same group.
            final MetaNode parentNode = source.getParent().getMetaNode();
            SchemaIterator target =
                (SchemaIterator)selectedNodes.get(parentNode);

            // The first node seen under a parent creates that parent's iterator; later nodes under
            // the same parent reuse it.
            if (target == null)
            {
                // The iterator is targeted at the query's schema definition before any handle is
                // included.
                target = new SchemaIterator();
                target.target(queryState.getSchemaDefinition());
                // Stored under its parent so the next node with the same parent finds it.
                selectedNodes.put(parentNode, target);
            }

            // Only the node's handle is recorded; the restricted profile built below is limited to
            // these handles.
            target.include(source.getMetaNode().getHandle());
        }

        // for each relevant parent, limit the sequence profile
        // to the nodes we've actually selected.
        for (final Iterator entries = selectedNodes.entrySet().iterator();
             entries.hasNext();)
        {
            // Each entry pairs one parent with the nodes selected beneath it.
            final Map.Entry entry = (Map.Entry)entries.next();
            final MetaNode parentNode = (MetaNode)entry.getKey();
            // nodes holds the handles gathered in the first loop for this parent.
            final SchemaIterator nodes = (SchemaIterator)entry.getValue();
            // The MUX key is 0 for the node with handle 0; any other parent is cast to TLXMetaNode
            // and keyed by its field number. For example, a parent with field number 5 routes to
            // key 5. The same rule is used for the empty streams below.
            final int muxKey = parentNode.getHandle() == 0 ? 0 : ((TLXMetaNode)parentNode).getFieldNumber();

            // A parent with a non-empty selection gets a full stream for just those nodes. Passing
            // a null parent to create() means the recursive call cannot reach the MUX branch
            // again.
            if (nodes.getCount() > 0)
            {
                // no parent sequence is passed for the restricted profile.
                muxStream.add(muxKey, 
                              create(null,
                                     predicateSet,
                                     queryState,
                                     sequenceProfile.restrictTo(nodes)));
            }
            else
            {
                // we have excluded from consideration all children
                // contained by this parent.
                muxStream.add(muxKey, NullStream.getInstance());
            }
        }

        // add empty streams for the parent's nodes that weren't selected
        for (final Iterator nodes = parent.getSequenceProfile().getIncludedNodes();
             nodes.hasNext();)
        {
            // Here each node the parent itself yields is treated as a possible parent key for this
            // stream's contexts.
            final MetaNode parentNode = ((MetaReference)nodes.next()).getMetaNode();
            
            // Any of the parent's fields with no selected child still gets an entry, so the MUX
            // has a stream, here an empty one, for every field the parent can yield.
            if (!selectedNodes.containsKey(parentNode))
            {
                // Uses the same handle-0-or-field-number key as the loop above.
                muxStream.add(parentNode.getHandle() == 0 ? 0 : ((TLXMetaNode)parentNode).getFieldNumber(),
                              NullStream.getInstance());
            }
        }

        // The MUX now holds one stream for each selected parent and one NullStream for each
        // unselected field of the parent.
        return muxStream;
    }
    
    /**
     * Builds one single-field stream per node of the profile and gathers them in a
     * ReverseMUXStream keyed by node depth, which is then ordered.
     */
    private static NativeStream createReverseMUX(final DecoratorSequence parent,
                                                 final PredicateSet predicates,
                                                 final SequenceProfile sequenceProfile)
    {
        // A multi-field parent would have taken the MUX branch in create() first, so it cannot
        // reach here.
        assert parent == null || !parent.isMany()
            : "NativeStreamFactory::createReverseMUX(): multi-field parent shouldn't be possible.";
            
        assert sequenceProfile != null
            : "NativeStreamFactory::createReverseMUX(): sequenceProfile is null.";
        
        // Final local; it is assigned once, after the ReverseMUXStream has been ordered.
        final NativeStream stream;
        // The count is read before iterating, so the ReverseMUXStream is sized for every node the
        // loop will add.
        final SchemaIterator nodes = sequenceProfile.getNodes();
        final int count = nodes.getCount();
        // Sized with the node count read just above.
        final ReverseMUXStream reverseMUX = new ReverseMUXStream(sequenceProfile, count);
        
        // Consumes the profile's node iterator; each node adds exactly one stream.
        while (nodes.hasNext())
        {
            // The current node; both its stream and its depth key come from it.
            final MetaNode node = nodes.next();
            // Assigned in one of the two branches below.
            final NativeStream nodeStream;
            
            // Unlike create(), this does not check the step count or full-text status; any
            // non-null predicate set leads to step-based streams.
            if (predicates != null)
            {
                // A field that no step references comes back as a NullStream but is still added,
                // so every node keeps a slot.
                nodeStream = createSingleStepBased(predicates, sequenceProfile, node);
            }
            else
            {
                // Without predicates, the profile is narrowed to this one node so the single-field
                // builder sees exactly one field.
                nodeStream = createSingleStandalone(sequenceProfile.restrictTo(node));
            }
            
            // The node's depth is the key the ReverseMUXStream uses when ordering its streams.
            reverseMUX.add(node.getDepth(), nodeStream);
        }
        
        // order() is called only after every stream has been added, and before the stream is
        // handed back.
        reverseMUX.order();
        // The ordered ReverseMUXStream is what create() returns, or wraps when logging is on.
        stream = reverseMUX;
        
        // Returns the ordered ReverseMUXStream; this path never produces null.
        return stream;
    }
    
    /**
     * Creates a stream that streams out the document pseudo-root.
     * @param sequenceProfile
     * the SequenceProfile instance.
     * @return
     * the NativeStream instance.
     */
    private static NativeStream createDocumentStream(final SequenceProfile sequenceProfile)
    {
        // Declared as AbstractNativeStream because each case builds a concrete subclass.
        final AbstractNativeStream documentStream;
        
        // Selects the document-root stream by input mode alone; the node type plays no part here.
        switch (sequenceProfile.getInputMode())
        {
            // Modes 0 and 11 share the all-content stream.
            case 0:
            // Shares mode 0's stream; create() never sends mode 11 here, but other callers of this
            // builder could.
            case 11:
            {
                // streams all document content
                documentStream = new DocumentAllStream(sequenceProfile);
                break;
            }
            // Modes 1 and 8 both atomize the document root.
            case 1:
            // Shares the atomize stream of mode 1.
            case 8:
            {
                // atomizes the document root
                documentStream = new DocumentAtomizeStream(sequenceProfile);
                break;
            }
            // Prolog stream filtered to comments.
            case 3:
            {
                // The second argument is the node type the prolog stream is limited to.
                documentStream = new DocumentPrologStream(sequenceProfile, NodeTypes.COMMENT);
                break;
            }
            // Context stream rooted at the document.
            case 4:
            {
                // Yields the document as a context rather than its content.
                documentStream = new DocumentContextStream(sequenceProfile);
                break;
            }
            // Prolog stream filtered to processing instructions.
            case 5:
            {
                // Prolog stream limited to processing instructions.
                documentStream = new DocumentPrologStream(sequenceProfile, NodeTypes.PROCESSING_INSTRUCTION);
                break;
            }
            // Prolog stream filtered to text nodes.
            case 6:
            {
                // Prolog stream limited to text nodes.
                documentStream = new DocumentPrologStream(sequenceProfile, NodeTypes.TEXT);
                break;
            }
            // Binary content of the document: the binary children of the pseudo root.
            case 7:
            {
                // Binary children are taken from the pseudo root, not from any field of the
                // profile.
                documentStream = new BinaryStream(sequenceProfile,
                                                  sequenceProfile.getBinaryChildren(SchemaDefinition.PSEUDO_ROOT));
                break;
            }
            // Any other input mode yields null.
            default:
            {
                // The null goes back through create() to the caller.
                documentStream = null;
                
                // Only the default case reaches here with null.
                break;
            }
        }
        
        // Holds the stream chosen by the switch, or null from the default case.
        return documentStream;
    }
    
    /**
     * Creates the single-field NativeStream instances
     * that are based on the supplied PredicateSet.
     * @param predicateSet
     * the PredicateSet describing this operation.
     * @param sequenceProfile
     * the SequenceProfile describing this operation.
     * @param singleNode
     * the single MetaNode node describing this stream.
     * @return
     * the NativeStream instance.
     */
    private static NativeStream createSingleStepBased(final PredicateSet predicateSet,
                                                      final SequenceProfile sequenceProfile,
                                                      final MetaNode singleNode)
    {
        // Active only with assertions on; the caller's branch already ensures a non-null set.
        assert predicateSet != null
            : "NativeStreamFactory::createSingleStepBased(): predicateSet is null.";
            
        // The node is the profile's single field, or one node from a multi-field or reverse
        // iteration.
        assert singleNode != null
            : "NativeStreamFactory::createSingleStepBased(): singleNode is null.";
            
        // The query state maps the node to the field number used by the predicate set.
        final TLXQueryState queryState = sequenceProfile.getQueryState();
        // Read once; the switch below branches on it.
        final int inputMode = sequenceProfile.getInputMode();
        // A negative step index means no predicate step refers to this node's field.
        final int stepIndex = predicateSet.getStepIndex(queryState.getFieldNumber(singleNode));
        // Read once; several modes test it to pick an attribute or element stream.
        final int nodeType = singleNode.getNodeType();
        // Final local, assigned exactly once in each branch.
        final NativeStream nativeStream;
        
        // Returning the shared NullStream, instead of null, lets the multi-field callers add one
        // entry for every field, even unreferenced ones.
        if (stepIndex < 0)
        {
            // no step references this node/field.
            nativeStream = NullStream.getInstance();
        }
        else
        {
            // Each case wraps the step index in a stream suited to the input mode.
            switch (inputMode)
            {
                // Attributes are streamed filtered; any other node type streams all content of the
                // step.
                case 0:
                {
                    // Attribute nodes need the attribute filter in mode 0.
                    if (nodeType == NodeTypes.ATTRIBUTE)
                    {
                        // Filters the step's output down to attributes.
                        nativeStream = new SingleFilteredStepStream(stepIndex, sequenceProfile, singleNode, NodeTypes.ATTRIBUTE);
                    }
                    else
                    {
                        // Element and other node types stream every node the step yields.
                        nativeStream = new AllStepStream(stepIndex, sequenceProfile, singleNode);
                    }
                    
                    // Ends mode 0.
                    break;
                }
                // Attributes filter to attributes; every other node type filters to text nodes.
                case 1:
                {
                    // Attribute nodes keep attributes; all others keep text.
                    if(nodeType == NodeTypes.ATTRIBUTE)
                    {
                        // Attribute filter for attribute nodes.
                        nativeStream = new SingleFilteredStepStream(stepIndex, sequenceProfile, singleNode, NodeTypes.ATTRIBUTE);
                    }
                    else
                    {
                        // Text filter for every non-attribute node.
                        nativeStream = new SingleFilteredStepStream(stepIndex, sequenceProfile, singleNode, NodeTypes.TEXT);
                    }
                    
                    // Ends mode 1.
                    break;
                }
                // Binary access: the node is expected to be a binary node.
                case 7:
                {
                    // Checked only with assertions enabled.
                    assert nodeType == NodeTypes.BINARY
                        : "NativeStreamFactory::createSingleStepBased(): binary access of non-binary node.";
                        
                    // Note the argument order: the step index comes last for the binary stream.
                    nativeStream = new BinarySingleStepStream(sequenceProfile, singleNode, stepIndex);
                    
                    // Ends mode 7.
                    break;
                }
                // Atomization wraps a context stream of the step, which is expected to hold
                // elements.
                case 8:
                {
                    // Checked only with assertions enabled.
                    assert nodeType == NodeTypes.ELEMENT
                        : "NativeStreamFactory::createSingleStepBased(): atomization of non-element content.";
                    
                    // The context stream yields the step's elements and AtomizeStream reads their
                    // content.
                    nativeStream = new AtomizeStream(sequenceProfile,
                                                     new ContextStepStream(stepIndex,
                                                                           sequenceProfile,
                                                                           singleNode));
                    
                    // Ends mode 8.
                    break;
                }
                // Step output filtered to comments.
                case 3:
                {
                    // Filter type is COMMENT.
                    nativeStream = new SingleFilteredStepStream(stepIndex, sequenceProfile, singleNode, NodeTypes.COMMENT);
                    
                    // Ends mode 3.
                    break;
                }
                // Step output filtered to processing instructions.
                case 5:
                {
                    // Filter type is PROCESSING_INSTRUCTION.
                    nativeStream = new SingleFilteredStepStream(stepIndex, sequenceProfile, singleNode, NodeTypes.PROCESSING_INSTRUCTION);
                    
                    // Ends mode 5.
                    break;
                }
                // Step output filtered to text nodes.
                case 6:
                {
                    // Filter type is TEXT.
                    nativeStream = new SingleFilteredStepStream(stepIndex, sequenceProfile, singleNode, NodeTypes.TEXT);
                    
                    // Ends mode 6.
                    break;
                }
                // Namespaces: each context the step yields is passed to a NamespaceStream, which
                // emits the namespaces in scope for it.
                case 9:
                {
                    // The NamespaceStream wraps the step's context stream.
                    nativeStream = new NamespaceStream(sequenceProfile,
                                                       new ContextStepStream(stepIndex,
                                                                             sequenceProfile,
                                                                             singleNode));
                    
                    // Ends mode 9.
                    break;
                }
                // Mode 11 case; the rule for attributes is given below.
                case 11:
                {
                    // Under mode 11 an attribute node yields nothing, whereas mode 0 streams it
                    // filtered.
                    if (nodeType == NodeTypes.ATTRIBUTE)
                    {
                        // Empty stream for attribute nodes.
                        nativeStream = NullStream.getInstance();
                    }
                    else
                    {
                        // Same all-content step stream as mode 0 for non-attributes.
                        nativeStream = new AllStepStream(stepIndex, sequenceProfile, singleNode);
                    }
                    
                    // Ends mode 11.
                    break;
                }
                // Context mode: elements become a context step stream; any other node type is
                // filtered to attributes.
                case 4:
                {
                    // Reads the node type again instead of using nodeType; the result is the same.
                    if (singleNode.getNodeType() == NodeTypes.ELEMENT)
                    {
                        // Element nodes give a context step stream.
                        nativeStream = new ContextStepStream(stepIndex, sequenceProfile, singleNode);
                    }
                    else
                    {
                        // Non-element nodes give an attribute filter of the step.
                        nativeStream = new SingleFilteredStepStream(stepIndex, sequenceProfile, singleNode, NodeTypes.ATTRIBUTE);
                    }
                    
                    // Ends mode 4.
                    break;
                }
                // An input mode with no case yields null here, not a NullStream.
                default:
                {
                    // Null for an unrecognized mode.
                    nativeStream = null;
                    
                    // Ends the default case.
                    break;
                }
            }
        }
        
        // Null only from the default case; an unreferenced field gives NullStream instead.
        return nativeStream;
    }
    
    /**
     * Creates a single-field NativeStream instance
     * that is not based on a predicate.  Such a stream
     * produces things like the results of child::[node]
     * or attribute::a.
     * @param sequenceProfile
     * the SequenceProfile describing the context of this method call.
     * @return
     * the NativeStream instance.
     */
    private static NativeStream createSingleStandalone(final SequenceProfile sequenceProfile)
    {
        // Active only with assertions on.
        assert sequenceProfile != null
            : "NativeStreamFactory::createSingleStandalone(): sequenceProfile is null.";
        
        // create() only calls this when isMany() is false.
        assert !sequenceProfile.isMany()
            : "NativeStreamFactory::createSingleStandalone(): stream not single.";

        // Read once; the switch below branches on it.
        final int inputMode = sequenceProfile.getInputMode();
        // Only mode 11 uses the axis, to pick between the profile's nodes and the node's children.
        final int axis = sequenceProfile.getAxis();
        // Takes the first node of the iterator; a single-field profile is expected to hold exactly
        // one.
        final MetaNode singleNodeTemp = sequenceProfile.getNodes().next();
        // The type of that first node drives the per-mode choices below.
        final int singleNodeType = singleNodeTemp.getNodeType();
        // A node without a parent is the document root and is stored as null; any other node is
        // cast to TLXMetaNode for the stream constructors.
        final TLXMetaNode singleNode = singleNodeTemp.getParent() == null ?
                    // doc root
                    null : (TLXMetaNode)singleNodeTemp;
        // Final local, assigned once in each case.
        final NativeStream retval;

        // Each case uses both singleNode (null at the root) and singleNodeType.
        switch (inputMode)
        {
            // The document root streams all document content; otherwise attributes and other nodes
            // get different all-content streams.
            case 0:
            {
                // Null marks the document root here.
                if (singleNode == null)
                {
                    // Document root: all document content.
                    retval = new DocumentAllStream(sequenceProfile);
                }
                else
                {
                    // Attribute nodes get their own all-content stream.
                    if (singleNodeType == NodeTypes.ATTRIBUTE)
                    {
                        // Takes the node type as an extra argument.
                        retval = new AttributeAllStream(sequenceProfile, singleNode, singleNodeType);
                    }
                    else
                    {
                        // Any other node type streams all of its content.
                        retval = new AllStream(sequenceProfile, singleNode);
                    }
                }
                // Ends mode 0.
                break;
            }
            // Attributes filter to attributes; other nodes read element content, directly or
            // through atomization when child sequences exist.
            case 1:
            {
                // Attribute nodes keep attributes only.
                if (singleNodeType == NodeTypes.ATTRIBUTE)
                {
                    // Attribute filter.
                    retval = new SingleFilteredStream(sequenceProfile,
                                                      singleNode,
                                                      NodeTypes.ATTRIBUTE);
                }
                else
                {
                    // Without child sequences the element content is read directly; with them the
                    // element is first exposed as a context and then atomized.
                    if (!sequenceProfile.hasChildSequences())
                    {
                        // Direct content of the element.
                        retval = new ElementContentStream(sequenceProfile, singleNode);
                    }
                    else
                    {
                        // return the element content for further processing.
                        retval = new AtomizeStream(sequenceProfile,
                                                   new ElementContextStream(sequenceProfile,
                                                                            singleNode));
                    }
                }
                // Ends mode 1.
                break;
            }
            // Binary access of one binary field.
            case 7:
            {
                // Checked only with assertions enabled.
                assert singleNodeType == NodeTypes.BINARY
                    : "NativeStreamFactory::createSingleStandalone(): binary access of non-binary node.";
                    
                // One binary field.
                retval = new BinarySingleStream(sequenceProfile, singleNode);
  
                // Ends mode 7.
                break;
            }
            // Atomization; the node is expected to be an element.
            case 8:
            {
                // Checked only with assertions enabled.
                assert singleNodeType == NodeTypes.ELEMENT
                    : "NativeStreamFactory::createSingleStandalone(): atomization of non-element content.";
                
                // An element with neither children nor child sequences is atomized by filtering
                // its text nodes; in any other case it is read through an element context.
                if (!sequenceProfile.hasChildren() && !sequenceProfile.hasChildSequences())
                {
                    // Text filter for an element with no children or child sequences.
                    retval = new SingleFilteredStream(sequenceProfile,
                    								  singleNode,
                    								  NodeTypes.TEXT);
                }
                else
                {
                    // The element context feeds AtomizeStream.
                    retval = new AtomizeStream(sequenceProfile,
                                               new ElementContextStream(sequenceProfile, singleNode));
                }
                
                // Ends mode 8.
                break;
            }
            // Comments of the single field.
            case 3:
            {
                // Filter type is COMMENT.
                retval = new SingleFilteredStream(sequenceProfile,
                                                  singleNode,
                                                  NodeTypes.COMMENT);
                // Ends mode 3.
                break;
            }
            // Namespaces in scope for each element context of the field.
            case 9:
            {
                // NamespaceStream over the element's context stream.
                retval = new NamespaceStream(sequenceProfile,
                                             new ElementContextStream(sequenceProfile, singleNode));
                // Ends mode 9.
                break;
            }
            // Mode 11 case; attribute and binary nodes are handled in the else branch below.
            case 11:
            {
                // Only non-attribute, non-binary nodes build content streams.
                if (singleNodeType != NodeTypes.ATTRIBUTE && singleNodeType != NodeTypes.BINARY)
                {
                    // The profile's parent is used if set; otherwise the node's own parent stands
                    // in.
                    MetaNode parent = sequenceProfile.getParent();
                    
                    // Falls back when the profile names no parent.
                    if (parent == null)
                    {
                        // The node's own parent; for the document root this stays null.
                        parent = singleNodeTemp.getParent();
                    }
                    
                    // Declared as AbstractCharacterStream so ChildStream below can take either
                    // choice.
                    final AbstractCharacterStream contentStream;
                    
                    // A non-root node whose parent is not the pseudo root reads its own content;
                    // the root, or a child of the pseudo root, reads the document prolog with -1
                    // as the type argument.
                    if (singleNode != null && parent != SchemaDefinition.PSEUDO_ROOT)
                    {
                        // Content of the node itself; this uses singleNodeTemp.
                        contentStream = new ContentStream(sequenceProfile, singleNodeTemp);
                    }
                    else
                    {
                        // Prolog stream with type argument -1.
                        contentStream = new DocumentPrologStream(sequenceProfile, -1);
                    }
                    
                    // Binary children are checked first: if the node has any, only the first
                    // binary child is streamed and contentStream is not part of the result.
                    final SchemaIterator binaryChildren = sequenceProfile.getBinaryChildren(singleNodeTemp);
                    
                    // Any binary child means the binary stream is returned.
                    if (binaryChildren.getCount() > 0)
                    {
                        // Only the first binary child returned by the iterator is used.
                        retval = new BinarySingleStream(sequenceProfile, binaryChildren.next());
                    }
                    else
                    {
                        // On a self axis the node set is the profile's own nodes; on other axes it
                        // is the node's children.
                        final SchemaIterator children = AxisTypes.isSelfAxis(axis) ?
                                    sequenceProfile.getNodes() : sequenceProfile.getChildren(singleNodeTemp);
                        
                        // With no nodes to merge, the content stream is returned on its own.
                        if (children.getCount() == 0)
                        {
                            // The content stream alone.
                            retval = contentStream;
                        }
                        else
                        {
                            // ChildStream combines the node's content stream with an all-content
                            // stream over its children.
                            retval = new ChildStream(sequenceProfile,
                                                     contentStream,
                                                     new MultiAllStream(sequenceProfile, children));
                        }
                    }
                }
                else
                {
                    // Attribute and binary nodes produce nothing under mode 11.
                    retval = NullStream.getInstance();
                }
                // Ends mode 11.
                break;
            }
            // Processing instructions of the single field.
            case 5:
            {
                // Filter type is PROCESSING_INSTRUCTION.
                retval = new SingleFilteredStream(sequenceProfile, singleNode, NodeTypes.PROCESSING_INSTRUCTION);
        		// Ends mode 5.
        		break;
        	}
            // Text nodes of the single field.
            case 6:
            {
                // Filter type is TEXT.
                retval = new SingleFilteredStream(sequenceProfile, singleNode, NodeTypes.TEXT);
            	// Ends mode 6.
            	break;
            }
            // Context mode, chosen by node type as described in the comment below.
            case 4:
            {
                // Binary nodes are checked first.
                if (singleNodeType == NodeTypes.BINARY)
                {
                    // Under mode 4 the node type picks the stream: a binary node gives a binary
                    // context, an attribute node a filtered stream of attributes, and anything else
                    // an element context.
                    retval = new BinaryContextStream(sequenceProfile, singleNode);
                }
                else if (singleNodeType == NodeTypes.ATTRIBUTE)
                {
                    // Attribute filter for an attribute node.
                    retval = new SingleFilteredStream(sequenceProfile,
                                                      singleNode,
                                                      NodeTypes.ATTRIBUTE);
                    
                }
                else
                {
                    // Any other node type gets an element context.
                    retval = new ElementContextStream(sequenceProfile, singleNode);
                }

                // Ends mode 4.
                break;
            }
            // An unrecognized mode yields null.
            default:
            {
                // Null for an unrecognized mode.
                retval = null;
                
                // Ends the default case.
                break;
            }
        }

        // Null only from the default case.
        return retval;
    }
    
    /**
     * Creates a multi-field NativeStream instance
     * that is based on the supplied PredicateSet.
     * @param parent
     * the parent DecoratorSequence instance.
     * @param predicateSet
     * the PredicateSet describing this operation.
     * @param sequenceProfile
     * the SequenceProfile describing this operation.
     * @return
     * the NativeStream instance.
     */
    private static NativeStream createMultiStepBased(final DecoratorSequence parent,
                                                     final PredicateSet predicateSet,
                                                     final SequenceProfile sequenceProfile)
    {
        // Active only with assertions on.
        assert predicateSet != null
            : "NativeStreamFactory::createMultiStepBased(): predicateSet is null.";
            
        // Active only with assertions on.
        assert sequenceProfile != null
            : "NativeStreamFactory::createMultiStepBased(): sequenceProfile is null.";
            
        // create() only calls this when isMany() is true.
        assert sequenceProfile.isMany()
            : "NativeStreamFactory::createMultiStepBased(): stream single.";

        // A multi-field parent is routed to createMUX first, so it cannot reach here.
        assert parent == null || !parent.isMany()
            : "NativeStreamFactory::createMultiStepBased(): multi-field parent shouldn't be possible.";

        // The count is read before iterating so the StepMUXStream is sized for every node.
        final SchemaIterator nodes = sequenceProfile.getNodes();
        // Read once, before the loop consumes the iterator.
        final int count = nodes.getCount();
        // Sized for the node count read above.
        final StepMUXStream stream = new StepMUXStream(sequenceProfile, count);
        
        // Each node of the profile adds exactly one stream, in iteration order.
        while (nodes.hasNext())
        {
            // The current node of the iteration.
            final MetaNode node = nodes.next();
            // A field that no step references comes back as NullStream and is still added.
            final NativeStream nodeStream = createSingleStepBased(predicateSet,
                                                                  sequenceProfile,
                                                                  node);

            // Added in the same order the nodes come from the iterator.
            stream.add(nodeStream);
        }
        
        // Returns the StepMUXStream; this path never produces null.
        return stream;
    }

    /**
     * Creates a multi-field NativeStream instance
     * based on the supplied SequenceProfile.
     * @param sequenceProfile
     * the SequenceProfile describing this operation.
     * @return
     * the NativeStream instance.
     */
    private static NativeStream createMultiStandalone(final SequenceProfile sequenceProfile)
    {
        // Active only with assertions on.
        assert sequenceProfile != null
            : "NativeStreamFactory::createMultiStandalone(): sequenceProfile is null.";
            
        // create() only calls this when isMany() is true.
        assert sequenceProfile.isMany()
            : "NativeStreamFactory::createMultiStandalone(): stream single.";
        
        // Only mode 11 uses the axis.
        final int axis = sequenceProfile.getAxis();
        // Read once; the switch below branches on it.
        final int inputMode = sequenceProfile.getInputMode();
        // One iterator over all of the profile's fields, passed whole to the multi-field streams.
        final SchemaIterator nodes = sequenceProfile.getNodes();
        // Final local, assigned once in each case.
        final AbstractNativeStream retval;
        
        // Each case builds one stream over all fields instead of one stream per field.
        switch (inputMode)
        {
            // Element profiles stream all content; other profiles filter to attributes.
            case 0:
            {
                // The choice depends on the profile, not on a single node.
                if (sequenceProfile.isElement())
                {
                    // All content of every field.
                    retval = new MultiAllStream(sequenceProfile, nodes);
                }
                else
                {
                    // Attribute filter; the flag passes on whether the profile has child
                    // sequences.
                    retval = new MultiFilteredStream(sequenceProfile,  nodes, NodeTypes.ATTRIBUTE,  sequenceProfile.hasChildSequences());
                }
                // Ends mode 0.
                break;
            }
            // Content read as text for element profiles, as attributes otherwise.
            case 1:
            {
                // The node type argument is TEXT or ATTRIBUTE depending on isElement().
                retval = new MultiContentStream(sequenceProfile,
                                                nodes,
                                                sequenceProfile.isElement() ?
                                                    NodeTypes.TEXT : NodeTypes.ATTRIBUTE);
                // Ends mode 1.
                break;
            }
            // Atomization over a multi-field context stream.
            case 8:
            {
                // MultiContextStream supplies the contexts and AtomizeStream reads their content.
                retval = new AtomizeStream(sequenceProfile,
                                           new MultiContextStream(sequenceProfile, nodes));
                // Ends mode 8.
                break;
            }
            // Comment filter across all fields.
            case 3:
            {
                // Filter type is COMMENT, with the child-sequence flag.
                retval = new MultiFilteredStream(sequenceProfile, nodes, NodeTypes.COMMENT, sequenceProfile.hasChildSequences());
                // Ends mode 3.
                break;
            }
            // Namespaces in scope for each multi-field context.
            case 9:
            {
                // NamespaceStream over the multi-field context stream.
                retval = new NamespaceStream(sequenceProfile,
                                             new MultiContextStream(sequenceProfile, nodes));
                // Ends mode 9.
                break;
            }
            // Processing-instruction filter across all fields.
            case 5:
            {
                // Filter type is PROCESSING_INSTRUCTION, with the child-sequence flag.
                retval = new MultiFilteredStream(sequenceProfile, nodes, NodeTypes.PROCESSING_INSTRUCTION, sequenceProfile.hasChildSequences());
                // Ends mode 5.
                break;
            }
            // Text filter across all fields.
            case 6:
            {
                // Filter type is TEXT, with the child-sequence flag.
                retval = new MultiFilteredStream(sequenceProfile, nodes, NodeTypes.TEXT, sequenceProfile.hasChildSequences());
                // Ends mode 6.
                break;
            }
            // Element profiles yield contexts; others are filtered to attributes.
            case 4:
            {
                // The choice depends on the profile.
                if (sequenceProfile.isElement())
                {
                    // Contexts for every field.
                    retval = new MultiContextStream(sequenceProfile, nodes);
                }
                else
                {
                    // Attribute filter with the child-sequence flag.
                    retval = new MultiFilteredStream(sequenceProfile, nodes, NodeTypes.ATTRIBUTE, sequenceProfile.hasChildSequences());
                }
                // Ends mode 4.
                break;
            }
            // Binary content of every field.
            case 7:
            {
                // BinaryStream over all the profile's nodes.
                retval = new BinaryStream(sequenceProfile, nodes);
                // Ends mode 7.
                break;
            }
            // Mode 11 splits first on the axis, then on whether the profile is of elements.
            case 11:
            {
                // A descendant axis gets its own stream, built from the profile alone.
                if (AxisTypes.isDescendantAxis(axis))
                {
                    // Built from the profile only; the node iterator is not passed.
                    retval = new MultiDescendantStream(sequenceProfile);
                }
                else
                {
                    // Non-element profiles read their contexts through a child-context stream that
                    // feeds the all-content stream.
                    if (!sequenceProfile.isElement())
                    {
                        // This context stream is passed to the MultiAllStream below.
                        final MultiChildContextStream contextStream = new MultiChildContextStream(sequenceProfile, nodes);
                        // MultiAllStream over the nodes, using that context stream.
                        retval = new MultiAllStream(sequenceProfile, nodes, contextStream);
                    }
                    else
                    {
                        // Only axis value 3 with children present merges parent content with child
                        // streams; any other element case streams all content of the nodes.
                        if ((3 == axis) && sequenceProfile.hasChildren())
                        {
                            // Declared as AbstractCharacterStream so ChildStream below can take
                            // any of the three choices.
                            final AbstractCharacterStream contentStream;

                            // A parent other than the pseudo root reads its own content; otherwise
                            // the child node iterator decides between a multi-field content stream
                            // and the document prolog.
                            if(sequenceProfile.getParent() != null && sequenceProfile.getParent() != SchemaDefinition.PSEUDO_ROOT)
                            {
                                // Content of the profile's parent.
                                contentStream = new ContentStream(sequenceProfile, sequenceProfile.getParent());
                            }
                            else 
                            {
                                // A non-null child node iterator selects the multi-field content
                                // stream.
                                if (sequenceProfile.getChildNodeIterator() != null)
                                {
                                    // Passes 17 as the node type argument, over the profile's
                                    // nodes.
                                    contentStream = new MultiContentStream(sequenceProfile, sequenceProfile.getNodes(), 17);
                                }
                                else
                                {
                                    // Prolog stream with type argument -1.
                                    contentStream = new DocumentPrologStream(sequenceProfile, -1);
                                }
                            }

                            // The children passed in are those of the profile's parent, which may
                            // be null or the pseudo root on this path.
                            retval = new ChildStream(sequenceProfile,
                                                     contentStream,
                                                     new MultiAllStream(sequenceProfile,
                                                                        sequenceProfile.getChildren(
                                                                                sequenceProfile.getParent())));
                        }
                        else
                        {
                            // The descendant flag passed here is false, since descendant axes were
                            // routed to MultiDescendantStream above.
                            retval = new MultiAllStream(sequenceProfile,
                                                        nodes,
                                                        AxisTypes.isDescendantAxis(axis));
                        }
                    }
                }
                // Ends mode 11.
                break;
            }
            // An unrecognized mode yields null.
            default:
            {
                // Null for an unrecognized mode.
                retval = null;
                
                // Ends the default case.
                break;
            }
        }
        
        // Null only from the default case.
        return retval;
    }
}
