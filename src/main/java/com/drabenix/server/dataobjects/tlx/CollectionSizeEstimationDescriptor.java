/*
 * Tells Castor how a CollectionSizeEstimation maps to XML: the element name and namespace, one
 * optional integer attribute for the estimated total, and a repeated sample child element. The
 * constructor builds one field descriptor per field and gives each an anonymous handler that reads
 * through the object's getters and writes through its setters, so the mapping depends on those
 * methods and on the has-flag. Fields are laid out as a sequence, so child elements follow the
 * order in which their descriptors are added.
 */
package com.drabenix.server.dataobjects.tlx;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps CollectionSizeEstimation to the "collection-size-estimation"
 * element in the tig namespace.
 */
public class CollectionSizeEstimationDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public CollectionSizeEstimationDescriptor() {
        super();
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "collection-size-estimation";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        //-- initialize attribute descriptors

        //-- _estimatedTotalDocuments
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_estimatedTotalDocuments", "estimated-total-documents", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CollectionSizeEstimation target = (CollectionSizeEstimation) object;
                // When the total was never set, null is returned so no estimated-total-documents
                // attribute is written; a stored 0 with the flag raised is still written as 0.
                if (!target.hasEstimatedTotalDocuments()) return null;
                return Integer.valueOf(target.getEstimatedTotalDocuments());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CollectionSizeEstimation target = (CollectionSizeEstimation) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        // On null the setter is not called, so the total and its has-flag keep
                        // whatever they held before.
                        return;
                    }
                    // The cast expects an Integer; any other type ends in the catch below as an
                    // IllegalStateException carrying only the original exception's text.
                    target.setEstimatedTotalDocuments(((Integer) value).intValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Returns null: the handler creates no object for an int field.
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _sampleList
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_sampleList", "sample", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CollectionSizeEstimation target = (CollectionSizeEstimation) object;
                // Returns the whole sample array; because the descriptor is marked multivalued,
                // each entry becomes one sample element.
                return target.getSample();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CollectionSizeEstimation target = (CollectionSizeEstimation) object;
                    // Called once per sample element read, so samples are appended in document
                    // order.
                    target.addSample((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Marks the field as repeated, which is what makes Castor pass setValue one string at a
        // time.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.tlx.CollectionSizeEstimationDescriptor()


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
        return com.drabenix.server.dataobjects.tlx.CollectionSizeEstimation.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor itself serves as validator, so validate() in CollectionSizeEstimation
        // checks the object against these field descriptors.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
