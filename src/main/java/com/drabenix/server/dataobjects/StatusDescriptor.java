/*
 * Maps Status to a status element in the tig namespace in which the integer code is a required
 * attribute and the message is the element's text content. The code handler turns the primitive
 * int and its hasCode flag into a nullable Integer, so a Status whose code was never set writes no
 * code attribute and fails validation. The message handler copies the text to and from the String
 * property unchanged.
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
 * Castor class descriptor that maps Status to the "status" element in the tig namespace.
 */
public class StatusDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public StatusDescriptor() {
        // No compositor is set because the mapped content is an attribute and text, not child
        // elements.
        super();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "status";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _code
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_code", "code", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Status target = (Status) object;
                // An unset code reads as null rather than the int default 0, so a Status that
                // never had setCode called does not come out as code="0".
                if (!target.hasCode()) return null;
                return Integer.valueOf(target.getCode());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Status target = (Status) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        // On null the target is left as it was: setCode is not called, so the code
                        // and the hasCode flag keep their earlier values.
                        return;
                    }
                    // Example: code="7" arrives as Integer 7, and setCode stores 7 and sets
                    // hasCode to true. A value that is not an Integer fails the cast and is
                    // rethrown as an IllegalStateException.
                    target.setCode(((Integer) value).intValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Together with minOccurs 1 below, validating a Status without a code throws
        // ValidationException, so isValid on a freshly built Status returns false.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
        //-- initialize content descriptors

        //-- _message
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_message", "PCDATA", NodeType.Text);
        // Text node: the message is the element's character content, and it is set as one whole
        // String, which is why newInstance returns null.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Status target = (Status) object;
                return target.getMessage();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Status target = (Status) object;
                    // A null value clears the message; otherwise the text replaces any earlier
                    // message.
                    target.setMessage((java.lang.String) value);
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
    } //-- com.drabenix.server.dataobjects.StatusDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        // Never assigned, so this returns null.
        return identity;
    }

    public Class getJavaClass() {
        // Ties this descriptor to the Status class, for lookup by Marshaller and Validator.
        return com.drabenix.server.dataobjects.Status.class;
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
