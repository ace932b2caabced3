/*
 * Tells Castor how OnNodeAllocation maps to XML: the on-node-allocation element in the namespace
 * set in the constructor, with a single attribute, default-visibility, bound to the Visibility
 * field. The constructor builds the field descriptor and its accessor once. Castor then calls the
 * handler to read the value when marshalling and to store it when unmarshalling.
 */
package com.drabenix.server.dataobjects.tlx;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.EnumFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps OnNodeAllocation to the "on-node-allocation" element in the
 * tig namespace.
 */
public class OnNodeAllocationDescriptor extends XMLClassDescriptorImpl {

    /**
     * No line here assigns a prefix or an identity, so getNameSpacePrefix and getIdentity return
     * null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public OnNodeAllocationDescriptor() {
        super();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "on-node-allocation";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        //-- initialize attribute descriptors

        //-- _defaultVisibility
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.tlx.types.Visibility.class, "_defaultVisibility", "default-visibility", NodeType.Attribute);
        desc.setImmutable(true);
        // A plain accessor handler. The EnumFieldHandler wrapper set below turns the attribute
        // text into a Visibility and back, so this handler only ever sees Visibility objects.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                OnNodeAllocation target = (OnNodeAllocation) object;
                return target.getDefaultVisibility();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    OnNodeAllocation target = (OnNodeAllocation) object;
                    target.setDefaultVisibility((com.drabenix.server.dataobjects.tlx.types.Visibility) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Returns null because an attribute value arrives already converted, so there is no
            // child object for Castor to create.
            public Object newInstance(Object parent) {
                return null;
            }
        });
        // The wrapper, not the plain handler, is set on the descriptor, so Castor reaches the
        // accessors only through the enum conversion.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.tlx.types.Visibility.class, handler));
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.tlx.OnNodeAllocationDescriptor()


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
        return com.drabenix.server.dataobjects.tlx.OnNodeAllocation.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor is its own validator and checks instances against the field descriptor added
     * in the constructor.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
