/*
 * Tells Castor how to convert an InstanceType to and from XML. Start and end become date
 * attributes, status becomes an enumerated attribute, and each error becomes a repeated child
 * element in the tig namespace. The constructor builds one field descriptor per property, each
 * with an anonymous handler that reads through a getter and writes through a setter or adder, and
 * registers them in order with addFieldDescriptor. The remaining getters report fixed facts to the
 * marshaller and validator: the bound class, the element name, the namespace, and the descriptor
 * itself as validator.
 */
package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.DateFieldHandler;
import org.exolab.castor.xml.handlers.EnumFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps InstanceType to the "instance" element in the tig namespace.
 */
public class InstanceTypeDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned in this class, so getNameSpacePrefix returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned, so getIdentity returns null.
     */
    private XMLFieldDescriptor identity;


    public InstanceTypeDescriptor() {
        super();
        // Child elements follow sequence rules, in the order their descriptors are added below.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "instance";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _start
        desc = new XMLFieldDescriptorImpl(java.util.Date.class, "_start", "start", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                InstanceType target = (InstanceType) object;
                return target.getStart();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    InstanceType target = (InstanceType) object;
                    target.setStart((java.util.Date) value);
                } catch (Exception ex) {
                    // Any failure, such as a ClassCastException when the value is not a Date, is
                    // rethrown as IllegalStateException holding only the original exception's
                    // text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Gives Castor a fresh Date to work with; the DateFieldHandler wrapper set below
                // does the conversion between attribute text and Date.
                return new java.util.Date();
            }
        });
        // The raw handler deals only in Date objects; DateFieldHandler wraps it to parse and
        // format the attribute text.
        desc.setHandler(new DateFieldHandler(handler));
        addFieldDescriptor(desc);

        //-- _end
        desc = new XMLFieldDescriptorImpl(java.util.Date.class, "_end", "end", NodeType.Attribute);
        desc.setImmutable(true);
        // Mirrors the start handler, but reads and writes the end date instead.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                InstanceType target = (InstanceType) object;
                return target.getEnd();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    InstanceType target = (InstanceType) object;
                    target.setEnd((java.util.Date) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new java.util.Date();
            }
        });
        desc.setHandler(new DateFieldHandler(handler));
        addFieldDescriptor(desc);

        //-- _status
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.StatusType.class, "_status", "status", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                InstanceType target = (InstanceType) object;
                return target.getStatus();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    InstanceType target = (InstanceType) object;
                    target.setStatus((com.drabenix.server.dataobjects.types.StatusType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // No instance is made for the enumerated type; EnumFieldHandler builds the value
                // from the attribute text.
                return null;
            }
        });
        // EnumFieldHandler turns the attribute text into a StatusType and back, delegating the get
        // and set to the handler above.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.StatusType.class, handler));
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _errorList
        desc = new XMLFieldDescriptorImpl(Error.class, "_errorList", "error", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                InstanceType target = (InstanceType) object;
                // Returns whatever getError gives. The field is multivalued, so Castor writes one
                // error element per item.
                return target.getError();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    InstanceType target = (InstanceType) object;
                    // Called once per error element while unmarshalling; each call appends through
                    // addError rather than replacing the earlier ones.
                    target.addError((Error) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // A new Error that Castor fills from each error element before passing it to
                // setValue.
                return new Error();
            }
        });
        desc.setHandler(handler);
        // Unlike the three attributes, this element is bound to the tig namespace on its own
        // descriptor.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        // The validator is created after addFieldDescriptor but still applies, because desc is the
        // object already registered; no occurrence bounds are set on it here.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.InstanceTypeDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        // No parent class descriptor, so only the fields added in the constructor are mapped.
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        // Tells Castor which class the fields above belong to.
        return com.drabenix.server.dataobjects.InstanceType.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor is its own TypeValidator, so validation runs through the field validators
        // set in the constructor.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
