/*
 * Tells Castor how TLXDatasourceInstanceData maps to the tlx-instance-data element in the
 * namespace set in the constructor. It adds no field descriptors of its own. Every mapped field
 * comes from the NativeDataSourceInstanceDataDescriptor set as its parent.
 */
package com.drabenix.server.dataobjects.tlx;

import com.drabenix.server.castor.NativeDataSourceInstanceDataDescriptor;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;

/**
 * Castor class descriptor that maps TLXDatasourceInstanceData to the "tlx-instance-data" element
 * in the tig namespace.
 */
public class TLXDatasourceInstanceDataDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public TLXDatasourceInstanceDataDescriptor() {
        super();
        // This parent is what supplies the field mappings. getExtends is not overridden here, so
        // the inherited getter reports this parent descriptor.
        setExtends(new NativeDataSourceInstanceDataDescriptor());
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "tlx-instance-data";
    } //-- com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceDataDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceData.class;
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
