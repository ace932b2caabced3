/*
 * Tells Castor how ValidationDocumentUri maps to a "validation-document-uri" element in the tig
 * namespace, with four attributes (type, version, base-uri, timestamp) and the element's text as
 * content. Each field has an anonymous XMLFieldHandler that goes through the entry's public
 * getters and setters. For type and timestamp, that handler is wrapped by a Castor handler that
 * converts between the attribute string and the enum type or Date. The text content is the only
 * field declared required, so an entry with null content fails validation.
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
 * Castor class descriptor that maps ValidationDocumentUri to the "validation-document-uri" element
 * in the tig namespace.
 */
public class ValidationDocumentUriDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public ValidationDocumentUriDescriptor() {
        super();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "validation-document-uri";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _type
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.ValidationDocumentUriTypeType.class, "_type", "type", NodeType.Attribute);
        // Immutable tells Castor the value is replaced as a whole through setValue rather than
        // changed in place.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ValidationDocumentUri target = (ValidationDocumentUri) object;
                return target.getType();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ValidationDocumentUri target = (ValidationDocumentUri) object;
                    target.setType((com.drabenix.server.dataobjects.types.ValidationDocumentUriTypeType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // EnumFieldHandler sits between Castor and the inner handler. It turns the attribute
        // string into a ValidationDocumentUriTypeType through that class's static valueOf(String)
        // and back into text on output, so the inner handler only ever sees the typed value.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.ValidationDocumentUriTypeType.class, handler));
        addFieldDescriptor(desc);

        //-- _version
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_version", "version", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ValidationDocumentUri target = (ValidationDocumentUri) object;
                // Null when setVersion was never called, so the version attribute is left out
                // rather than written as 0.
                if (!target.hasVersion()) return null;
                return Integer.valueOf(target.getVersion());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ValidationDocumentUri target = (ValidationDocumentUri) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        // Returns without calling setVersion, so hasVersion keeps its previous
                        // value.
                        return;
                    }
                    // The cast expects an Integer, matching the Integer.TYPE declared above; a
                    // wrong type ends in IllegalStateException through the catch.
                    target.setVersion(((Integer) value).intValue());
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

        //-- _baseUri
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_baseUri", "base-uri", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ValidationDocumentUri target = (ValidationDocumentUri) object;
                // A null base URI leaves the base-uri attribute out of the output.
                return target.getBaseUri();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ValidationDocumentUri target = (ValidationDocumentUri) object;
                    target.setBaseUri((java.lang.String) value);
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

        //-- _timestamp
        desc = new XMLFieldDescriptorImpl(java.util.Date.class, "_timestamp", "timestamp", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ValidationDocumentUri target = (ValidationDocumentUri) object;
                return target.getTimestamp();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ValidationDocumentUri target = (ValidationDocumentUri) object;
                    target.setTimestamp((java.util.Date) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new java.util.Date();
            }
        });
        // DateFieldHandler converts between the Date and its XML date-time text, so the inner
        // handler above only receives and returns Date objects.
        desc.setHandler(new DateFieldHandler(handler));
        addFieldDescriptor(desc);
        //-- initialize content descriptors

        //-- _content
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_content", "PCDATA", NodeType.Text);
        // Because it is declared with NodeType.Text, this field holds the element's character
        // content rather than an attribute, and like the attributes it is set as a whole.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ValidationDocumentUri target = (ValidationDocumentUri) object;
                return target.getContent();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ValidationDocumentUri target = (ValidationDocumentUri) object;
                    target.setContent((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Required: validation fails while getContent returns null, even if every attribute is
        // set.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            // At least one occurrence; together with setRequired, this makes the text the entry's
            // one mandatory part.
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.ValidationDocumentUriDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    /**
     * There is no superclass descriptor, so the four attributes and the content declared here make
     * up the whole mapping.
     */
    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.ValidationDocumentUri.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor validates by itself, applying the required flag and field validator set in
     * the constructor.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
