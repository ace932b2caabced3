/*
 * Castor metadata for DataSources: an element whose children are a sequence of "descriptor"
 * elements. One multivalued field ties the list to XML. When marshalling, Castor reads the whole
 * array from getDescriptor(). When unmarshalling, it takes an empty DataSourceDocument from
 * newInstance for each element, fills it from that element and passes it to addDescriptor.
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
 * Castor class descriptor that maps DataSources to the "data-sources" element in the tig
 * namespace.
 */
public class DataSourcesDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public DataSourcesDescriptor() {
        super();
        // Children are expected in the order their field descriptors are added below.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "data-sources";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _descriptorList
        desc = new XMLFieldDescriptorImpl(DataSourceDocument.class, "_descriptorList", "descriptor", NodeType.Element);
        // setValue appends instead of replacing, because for a multivalued field it is called once
        // per element. A replacing setter would keep only the last descriptor read.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                DataSources target = (DataSources) object;
                return target.getDescriptor();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    DataSources target = (DataSources) object;
                    target.addDescriptor((DataSourceDocument) value);
                } catch (Exception ex) {
                    // Any failure, such as a value that is not a DataSourceDocument, becomes an
                    // IllegalStateException carrying only the original's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // An empty object for Castor to fill from the element's name attribute before
                // setValue adds it.
                return new DataSourceDocument();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Makes the marshaller write one descriptor element per array entry; an empty list writes
        // no children.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        // No minimum is set, so a DataSources with zero descriptors passes validation.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.DataSourcesDescriptor()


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
        return com.drabenix.server.dataobjects.DataSources.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
