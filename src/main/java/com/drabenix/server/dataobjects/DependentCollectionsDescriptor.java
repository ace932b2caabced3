/*
 * Tells Castor how to map DependentCollections to the "dependent-collections" element: one
 * repeated "collection" child in the same namespace. The anonymous handler links Castor to the
 * data object. When writing, it reads the whole list through getCollection. When reading, Castor
 * calls newInstance for each child, fills it, then calls setValue, which appends it with
 * addCollection. The remaining getters return fixed values set in the constructor.
 */
package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps DependentCollections to the "dependent-collections" element in
 * the tig namespace.
 */
public class DependentCollectionsDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public DependentCollectionsDescriptor() {
        super();
        // Sequence compositor: children must appear in the declared field order, which here is the
        // single collection field.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "dependent-collections";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _collectionList
        desc = new XMLFieldDescriptorImpl(CollectionDocument.class, "_collectionList", "collection", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                DependentCollections target = (DependentCollections) object;
                // Returns the whole array; since the field is multivalued, Castor writes one
                // "collection" element per array item.
                return target.getCollection();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    DependentCollections target = (DependentCollections) object;
                    // Adds one item per call, so the list is built up child by child rather than
                    // replaced.
                    target.addCollection((CollectionDocument) value);
                } catch (Exception ex) {
                    // Any failure, such as a ClassCastException from a value that is not a
                    // CollectionDocument, becomes an IllegalStateException carrying only the
                    // message text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Gives Castor an empty CollectionDocument to fill from the child element before
                // setValue receives it.
                return new CollectionDocument();
            }
        });
        desc.setHandler(handler);
        // The child element is matched under the same namespace URI as its parent element.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Multivalued tells Castor to treat getValue's result as many items and call setValue once
        // per item.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        // Default FieldValidator: no minimum or maximum occurrence count is set here.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.DependentCollectionsDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.DependentCollections.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor acts as its own TypeValidator, which validate() on the data object
        // reaches through Castor.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
