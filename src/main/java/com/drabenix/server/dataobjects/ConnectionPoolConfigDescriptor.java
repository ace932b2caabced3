/*
 * Maps ConnectionPoolConfig to a "connection-pool" element in the tig namespace with two
 * attributes: a required name and an optional max-connections. The int field is paired with the
 * data object's has-flag so that an unset value can be told apart from zero. The getter handler
 * reports null while the flag is false, and setMaxConnections sets the flag. Validation requires
 * name and bounds max-connections from below at 1.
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
import org.exolab.castor.xml.validators.IntegerValidator;

/**
 * Castor class descriptor that maps ConnectionPoolConfig to the "connection-pool" element in the
 * tig namespace.
 */
public class ConnectionPoolConfigDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public ConnectionPoolConfigDescriptor() {
        super();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "connection-pool";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _name
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_name", "name", NodeType.Attribute);
        // Immutable because a String is replaced as a whole, which is why newInstance returns
        // null.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ConnectionPoolConfig target = (ConnectionPoolConfig) object;
                return target.getName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ConnectionPoolConfig target = (ConnectionPoolConfig) object;
                    target.setName((java.lang.String) value);
                } catch (Exception ex) {
                    // Failures, such as a value that is not a String, become an
                    // IllegalStateException that holds only the original exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // The name is required with at least one occurrence, so a pool with a null name fails
        // validate.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _maxConnections
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_maxConnections", "max-connections", NodeType.Attribute);
        // Integer.TYPE declares the field as a primitive int, so this handler boxes the value when
        // reading and unboxes it when writing.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ConnectionPoolConfig target = (ConnectionPoolConfig) object;
                // While hasMaxConnections is false, the getter returns null rather than the
                // field's default of 0, so an unset limit is never reported as 0.
                if (!target.hasMaxConnections()) return null;
                return Integer.valueOf(target.getMaxConnections());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ConnectionPoolConfig target = (ConnectionPoolConfig) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    // The unmarshaller hands over an Integer, and setMaxConnections stores it and
                    // sets the has-flag. For example, "8" gives getMaxConnections 8 and
                    // hasMaxConnections true.
                    target.setMaxConnections(((Integer) value).intValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // The attribute is not marked required, so it may be absent from the element.
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            IntegerValidator tv = new IntegerValidator();
            // The minimum is inclusive at 1: a value of 1 passes, while 0 or any negative number
            // fails validation.
            tv.setMinInclusive(1);
            fieldValidator.setValidator(tv);
        }
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.ConnectionPoolConfigDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    /**
     * Returns null because this descriptor extends no other, so only the two attributes above are
     * mapped.
     */
    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.ConnectionPoolConfig.class;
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
