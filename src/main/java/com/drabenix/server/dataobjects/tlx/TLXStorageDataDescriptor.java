/*
 * Tells the Castor XML framework how TLXStorageData maps to XML. It chains to the native storage
 * descriptor for the inherited fields and adds one integer attribute, compression. That
 * attribute's handler moves the value through the data object's getter, setter and has-flag. The
 * namespace URI and element name are fixed in the constructor; the prefix and identity are never
 * assigned and stay null.
 */
package com.drabenix.server.dataobjects.tlx;

import com.drabenix.server.castor.NativeStorageDataDescriptor;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps TLXStorageData to the "tlx-storage-data" element in the tig
 * namespace.
 */
public class TLXStorageDataDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public TLXStorageDataDescriptor() {
        super();
        // The parent descriptor handles the inherited storage fields, so only the new attribute is
        // declared below.
        setExtends(new NativeStorageDataDescriptor());
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "tlx-storage-data";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        //-- initialize attribute descriptors

        //-- _compression
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_compression", "compression", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                TLXStorageData target = (TLXStorageData) object;
                // An unset value is reported as null rather than as a default 0, in line with the
                // data object's has-flag.
                if (!target.hasCompression()) return null;
                return Integer.valueOf(target.getCompression());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TLXStorageData target = (TLXStorageData) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        // Returning here leaves both the stored value and the has-flag as they
                        // were; nothing is reset.
                        return;
                    }
                    // The cast expects the attribute text to have already been converted to an
                    // Integer. Any other type, or a failure in the setter, is rethrown as an
                    // IllegalStateException that carries only the cause's text.
                    target.setCompression(((Integer) value).intValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // No object is created for this field, because its value is a primitive int set
                // directly on the parent.
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.tlx.TLXStorageDataDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.tlx.TLXStorageData.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor serves as its own TypeValidator, so validation runs through the behaviour
        // inherited from XMLClassDescriptorImpl.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
