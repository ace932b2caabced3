/*
 * Tells Castor how NativeStorageData maps to XML. The constructor registers one field descriptor
 * per property, and each has an anonymous handler. The handler reads through the bean's getter and
 * writes through its setter, or through addAnyObject for the catch-all list. Inherited fields come
 * from the parent CollectionStorageDataDescriptor. The getters at the end report the element name,
 * namespace, bean class and validator that Castor asks for when it picks and applies this
 * descriptor.
 */
package com.drabenix.server.castor;

import com.drabenix.server.dataobjects.CollectionStorageDataDescriptor;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps NativeStorageData to the "native-storage-data" element in the
 * tig namespace.
 */
public class NativeStorageDataDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned in this class, so getNameSpacePrefix reports no fixed prefix.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned here, so getIdentity reports no identity field.
     */
    private XMLFieldDescriptor identity;


    public NativeStorageDataDescriptor() {
        super();
        // The parent descriptor maps the fields inherited from CollectionStorageData, so they are
        // not repeated below.
        setExtends(new CollectionStorageDataDescriptor());
        // The children are read as a sequence, in the order their descriptors are added below.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "native-storage-data";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _version
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_version", "version", NodeType.Attribute);
        // The String value is built from the attribute text and handed to setValue whole, which is
        // why this handler's newInstance has nothing to create.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NativeStorageData target = (NativeStorageData) object;
                return target.getVersion();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                // Any failure, such as a ClassCastException for a value that is not a String, is
                // rethrown as IllegalStateException carrying only the original's message text.
                try {
                    NativeStorageData target = (NativeStorageData) object;
                    target.setVersion((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _fullText
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.tlx.FullText.class, "_fullText", "full-text", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NativeStorageData target = (NativeStorageData) object;
                return target.getFullText();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NativeStorageData target = (NativeStorageData) object;
                    target.setFullText((com.drabenix.server.dataobjects.tlx.FullText) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Gives Castor an empty FullText to fill from the child element, which setValue
                // then stores on the bean.
                return new com.drabenix.server.dataobjects.tlx.FullText();
            }
        });
        desc.setHandler(handler);
        // The child element must carry the same namespace URI as the class element itself.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        // The validator is attached after addFieldDescriptor; this works because desc is still the
        // same registered object, and no occurrence limits are set on it here.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _memoryResident
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.tlx.MemoryResident.class, "_memoryResident", "memory-resident", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NativeStorageData target = (NativeStorageData) object;
                return target.getMemoryResident();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NativeStorageData target = (NativeStorageData) object;
                    target.setMemoryResident((com.drabenix.server.dataobjects.tlx.MemoryResident) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Same pattern as full-text: an empty object for Castor to fill, then stored
                // through setMemoryResident.
                return new com.drabenix.server.dataobjects.tlx.MemoryResident();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _onNodeAllocation
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.tlx.OnNodeAllocation.class, "_onNodeAllocation", "on-node-allocation", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NativeStorageData target = (NativeStorageData) object;
                return target.getOnNodeAllocation();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NativeStorageData target = (NativeStorageData) object;
                    target.setOnNodeAllocation((com.drabenix.server.dataobjects.tlx.OnNodeAllocation) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // An empty OnNodeAllocation to fill from the child element before
                // setOnNodeAllocation stores it.
                return new com.drabenix.server.dataobjects.tlx.OnNodeAllocation();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _collectionSizeEstimation
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.tlx.CollectionSizeEstimation.class, "_collectionSizeEstimation", "collection-size-estimation", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NativeStorageData target = (NativeStorageData) object;
                return target.getCollectionSizeEstimation();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NativeStorageData target = (NativeStorageData) object;
                    target.setCollectionSizeEstimation((com.drabenix.server.dataobjects.tlx.CollectionSizeEstimation) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // An empty CollectionSizeEstimation to fill from the child element before
                // setCollectionSizeEstimation stores it.
                return new com.drabenix.server.dataobjects.tlx.CollectionSizeEstimation();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _anyObjectList
        desc = new XMLFieldDescriptorImpl(java.lang.Object.class, "_anyObjectList", (String) null, NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NativeStorageData target = (NativeStorageData) object;
                // Marshalling reads the whole list as an array copy, one entry per element to
                // write.
                return target.getAnyObject();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NativeStorageData target = (NativeStorageData) object;
                    // Because the field is multivalued, Castor calls this once per element, and
                    // each call appends one entry; two unknown children therefore leave two
                    // entries in document order.
                    target.addAnyObject((java.lang.Object) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Without this flag each element would replace the previous value instead of being
        // collected.
        desc.setMultivalued(true);
        //-- any element no other field matches
        desc.setMatches("*");
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.castor.NativeStorageDataDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    /**
     * The class Castor creates and fills when it meets the "native-storage-data" element.
     */
    public Class getJavaClass() {
        return com.drabenix.server.castor.NativeStorageData.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        // The same URI as the child elements, so the element and its named children sit in one
        // namespace.
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor validates instances itself, applying the field validators attached in the
        // constructor.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
