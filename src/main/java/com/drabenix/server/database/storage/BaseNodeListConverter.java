/*
 * Builds a NodeDefinitionList from a ValidationDocument by finding the named root element and
 * walking its content model depth first. Each element that is allowed gets a NodeDefinition
 * allocated in the list, then one per attribute, then its child elements. All of them are numbered
 * from the shared m_nodeNumber counter and passed through the optional enhancer before they are
 * allocated. The validation document and the node definition list must both be set before
 * buildElementNodeDefinitions is called. Descent stops at the depth cap, when the recursive
 * element checker rejects a component, or when an allocation fails, which ends recursion on
 * repeated definitions.
 */
package com.drabenix.server.database.storage;

import com.drabenix.error.TLException;
import com.drabenix.error.server.NodeDefinitionAllocationException;
import com.drabenix.error.server.NodeDefinitionException;
import com.drabenix.error.server.NodeDefinitionGenerationEnhancementException;
import com.drabenix.error.server.NodeDefinitionGenerationException;
import com.drabenix.error.server.RootNodeNotFoundException;
import com.drabenix.error.server.RootNodeNotFoundInSchemaException;
import com.drabenix.server.GlobalServerConstants;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.datatypes.NodeDefinitionDataExtension;
import com.drabenix.server.nodedefinitions.BasicRecursiveElementChecker;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.ComplexSchemaComponent;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.model.ParticleModel;
import com.drabenix.validation.model.particle.Particle;

import java.util.Iterator;

/**
 * <p>The BaseNodeListConverter is
 * the base class for all node list converters. The BaseNodeListConverter is
 * responsible for building the node definition list based on the components of a
 * validation document, starting at a given root element, and for adding the
 * attribute node definitions of each element.
 */
public abstract class BaseNodeListConverter {

    /**
     * Protected data members
     */
    protected static final int MAX_DEPTH_CAP = 5;

    /**
     * Elements are built only while depth < m_depthCap, and the root sits at depth 0, so a cap of
     * 5 allows depths 0 through 4.
     */
    private int m_depthCap;

    /**
     * specifies parameters for calculating the maximum depth of a document
     * in order to avoid infinte recursive trees for schemas
     */
    private static int INFINITE_RECURSION_DEPTH_CAP = 2;

    /**
     * stores the node definitions created
     */
    protected NodeDefinitionList m_nodeDefinitionlist;

    /**
     * node number counter, useful for nodeId
     */
    protected int m_nodeNumber;

    /**
     * recursive depth/document depth checker
     */
    protected BasicRecursiveElementChecker m_recursiveElementChecker
            = new BasicRecursiveElementChecker(INFINITE_RECURSION_DEPTH_CAP);

    /**
     * Read by buildElementNodeDefinitions to find the root element, so it must be set through
     * setValidationDocument before building starts.
     */
    private ValidationDocument m_validationDocument;

    /**
     * enhances node definitions before they are placed into the node list
     */
    protected NodeDefinitionGenerationEnhancer m_nodeEnhancer = null;

    public static final boolean GLOBALS_ONLY = true;

    public BaseNodeListConverter() {
        // The configured cap is used unless it equals VALUE_NOT_FOUND, in which case MAX_DEPTH_CAP
        // (5) applies.
        m_depthCap = GlobalServerConstants.MAX_NODE_DEPTH_FOR_COLLECTION_CREATION;
        if (m_depthCap == GlobalServerConstants.VALUE_NOT_FOUND)
            m_depthCap = MAX_DEPTH_CAP;
    }

    public void registerNodeDefinitionGenerationEnhancer(NodeDefinitionGenerationEnhancer enhancer) {
        m_nodeEnhancer = enhancer;
    }

    protected void buildElementNodeDefinitions(QName rootNodeElement)
            throws RootNodeNotFoundException, NodeDefinitionGenerationEnhancementException, NodeDefinitionGenerationException, NodeDefinitionException {

        Element rootNode = null;
        assert (rootNodeElement != null);
        // The loop has no break, so if several element components share the name, the last one
        // seen becomes the root.
        for (Iterator iter = m_validationDocument.getComponents(SchemaComponent.ELEMENT, true); iter.hasNext();) {
            Element el = (Element) iter.next();
            if (rootNodeElement.equals(el.getName())) {
                rootNode = el;
            }
        }
        if (rootNode == null) {
            RootNodeNotFoundInSchemaException e = new RootNodeNotFoundInSchemaException();
            // The exception carries the root name in Clark form as its argument.
            e.setArguments(rootNodeElement.getClarkForm().toString());
            throw e;
        }

        // Recursion starts with no parent definition at depth 0.
        buildNodeDefinitions(null, rootNode, 0);
    }  //end buildElementNodeDefinitions

    public void setDepthCap(int depth) {
        m_depthCap = depth;
    }

    /**
     * Create a list of attribute nodes
     */
    protected void buildAttributeNodeDefinitions(NodeDefinition parentNodeDefinition, ComplexSchemaComponent keyComponent, int depth) throws NodeDefinitionAllocationException, NodeDefinitionGenerationEnhancementException, NodeDefinitionException {
        if (keyComponent.getAttributeModel() != null) {
            Attribute[] attributes = keyComponent.getAttributeModel().getAttributes();
            for (int i = 0; i < attributes.length; i++) {
                Attribute attribute = attributes[i];
                if (attribute != null) {
                    // The pre-increment numbers elements and attributes from one counter in
                    // creation order; with the field's default of 0, the first node created gets
                    // 1.
                    NodeDefinitionData nodeData = new NodeDefinitionDataExtension().fillNodeDefinitionData(attribute.getName(), NodeTypeType.ATTRIBUTE, attribute.getBasicType(), parentNodeDefinition, ++m_nodeNumber);
                    // The enhancer runs before allocation, so any changes it makes to nodeData are
                    // what gets stored.
                    if (m_nodeEnhancer != null)
                        m_nodeEnhancer.enhanceGeneratedNodeDefinition(nodeData, attribute);

                    // This method is called inside the try in buildNodeDefinitions, so an
                    // allocation failure here is swallowed there, and the remaining attributes and
                    // all child elements of that element are skipped.
                    m_nodeDefinitionlist.allocateNodeDefinition(attribute.getName(), nodeData, -1);
                }
            }
        }
    }  //end buildAttributeNodeDefinitions

    /**
     * Create node tree
     */
    protected void buildNodeDefinitions(NodeDefinition parentNodeDefinition, ComplexSchemaComponent keyComponent, int depth)
            throws NodeDefinitionGenerationEnhancementException, NodeDefinitionGenerationException, NodeDefinitionException {
        // Both guards must pass. A component rejected by the checker, or one at or past the cap,
        // produces no definition, no attributes and no children.
        if (m_recursiveElementChecker.isDepthValid(keyComponent) && depth < m_depthCap) {
            // The node number is taken before allocation, so a failed allocation still uses up a
            // number.
            NodeDefinitionData nodeData = new NodeDefinitionDataExtension().fillNodeDefinitionData(keyComponent.getName(), NodeTypeType.ELEMENT, keyComponent.getBasicType(), parentNodeDefinition, ++m_nodeNumber);
            if (m_nodeEnhancer != null)
                m_nodeEnhancer.enhanceGeneratedNodeDefinition(nodeData, keyComponent);
            try {
                NodeDefinition nodeDef = m_nodeDefinitionlist.allocateNodeDefinition(keyComponent.getName(), nodeData, -1);
                buildAttributeNodeDefinitions(nodeDef, keyComponent, depth);
                // Children are built one level deeper than this element; the attributes share the
                // element's depth.
                buildElementNodeDefinitionChildren(nodeDef, keyComponent, depth + 1);
            } catch (NodeDefinitionAllocationException e) {
                // ignore
                // definition added twice to the definitions possible,
                // stop recursive descent when a definition is added twice!
            }
        }
    }  //end buildNodeDefinitions

    /**
     * This member is responsible for creating the children elements of sequence, and choice particle models
     *
     * @param parentNodeDefinition The calling element's node where the children nodes
     *                             should be built from
     */

    protected void buildElementNodeDefinitionChildren(NodeDefinition parentNodeDefinition, ComplexSchemaComponent keyComponent, int depth)
            throws NodeDefinitionGenerationEnhancementException, NodeDefinitionGenerationException, NodeDefinitionException {
        // A null model, such as for an element without content, produces no children.
        ParticleModel pm = retrieveParticleModel(keyComponent);

        if (pm != null) {
            Particle[] particles = pm.getRoot().getParticles();

            for (int i = 0; i < particles.length; i++) {
                if (particles[i] != null) {
                    int id = particles[i].getClassId();
                    // Wildcard particles have no element to build from and are skipped.
                    if (!isAnyType(id))
                        buildChildrenNodeDefinitions(id, particles, i, parentNodeDefinition, depth);
                }
            }
        }
    }

    private boolean isAnyType(int id) {
        return id == Particle.ANY;
    }

    private void buildChildrenNodeDefinitions(int classId, Particle[] particles, int particlePosition, NodeDefinition elementNode, int depth) throws NodeDefinitionGenerationEnhancementException,
            NodeDefinitionGenerationException, NodeDefinitionException {
        try {
            // Choice and sequence groups are flattened by one level; any other particle is treated
            // as an element particle.
            if (isChoiceType(classId) || isSequenceType(classId)) {
                handleAtomicSequenceOrChoiceContentModels(particles, particlePosition, elementNode, depth);
            } else {
                buildNodeDefinitions(elementNode, particles[particlePosition].getElement(), depth);
            }
        } catch (NodeDefinitionGenerationEnhancementException e) {
            // Enhancement and node definition failures keep their own type; every other exception,
            // including the TLException declared by the group handler, is wrapped in
            // NodeDefinitionGenerationException.
            throw e;
        } catch (NodeDefinitionException e) {
            throw e;
        } catch (Exception e) {
            throw new NodeDefinitionGenerationException(e);
        }
    }

    protected final boolean isChoiceType(int id) {
        return id == Particle.CHOICE;
    }

    protected final boolean isSequenceType(int id) {
        return id == Particle.SEQUENCE;
    }

    private void handleAtomicSequenceOrChoiceContentModels(Particle[] particles, int particlePosition, NodeDefinition parentNodeDefinition, int depth) throws TLException {
        // Only direct members of the group are visited: nested choices, sequences and wildcards
        // inside it are skipped, not descended into.
        Particle[] nonAtomicParticles = particles[particlePosition].getParticles();

        for (int m = 0; m < nonAtomicParticles.length; m++) {

            Particle p = nonAtomicParticles[m];
            if (p != null) {
                int id = p.getClassId();
                if (!isAnyType(id) && !isChoiceType(id) && !isSequenceType(id)) {
                    // Group members are attached to the same parent at the same depth, so a group
                    // adds no depth level.
                    buildNodeDefinitions(parentNodeDefinition, p.getElement(), depth);
                }
            }
        }
    }

    protected ParticleModel retrieveParticleModel(ComplexSchemaComponent element) {
        final SchemaComponent base = element.getBase();
        ParticleModel pm;
        // When the element's base is a complex type, the children come from that type's particle
        // model and not from the element's own model.
        if (isComplexType(base))
            pm = ((ComplexSchemaComponent) base).getParticleModel();
        else
            pm = element.getParticleModel();
        return pm;
    }

    private boolean isComplexType(SchemaComponent o) {
        return (o != null && o.getClassId() == SchemaComponent.COMPLEX_TYPE);
    }

    /**
     * Accessor for the node definition list implementation
     */
    public NodeDefinitionList getNodeDefinitionList() {
        return m_nodeDefinitionlist;
    }

    public ValidationDocument getValidationDocument() {
        return m_validationDocument;
    }

    public void setNodeDefinitionList(NodeDefinitionList nodeDefinitionlist) {
        m_nodeDefinitionlist = nodeDefinitionlist;
    }

    public void setValidationDocument(ValidationDocument validationDocument) {
        m_validationDocument = validationDocument;
    }
}
