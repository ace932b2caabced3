/*
 * Tells Castor how ValidatingDocument maps to XML: an optional "enabled" attribute and any number
 * of "validation-document-uri" child elements in the tig namespace. Each field gets an anonymous
 * XMLFieldHandler that works through ValidatingDocument's public methods. When writing, the
 * marshaller calls getValue; when reading, the unmarshaller calls newInstance, fills the new
 * object, then calls setValue.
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
 * Castor class descriptor that maps ValidatingDocument to the "validating-documents" element in
 * the tig namespace.
 */
public class ValidatingDocumentDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public ValidatingDocumentDescriptor() {
        super();
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "validating-documents";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _enabled
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_enabled", "enabled", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ValidatingDocument target = (ValidatingDocument) object;
                // Null when the flag was never set, so the attribute is left out on output instead
                // of being written as enabled="false".
                if (!target.hasEnabled()) return null;
                return Boolean.valueOf(target.getEnabled());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ValidatingDocument target = (ValidatingDocument) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        // Returns without touching the target, so _has_enabled keeps whatever
                        // value it had before.
                        return;
                    }
                    // The cast expects a Boolean; any other type raises ClassCastException, which
                    // the catch turns into IllegalStateException.
                    target.setEnabled(((Boolean) value).booleanValue());
                } catch (Exception ex) {
                    // Only the message text of the original exception is kept; it is not attached
                    // as the cause.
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

        //-- _validationDocumentUriList
        desc = new XMLFieldDescriptorImpl(ValidationDocumentUri.class, "_validationDocumentUriList", "validation-document-uri", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ValidatingDocument target = (ValidatingDocument) object;
                // Returns a fresh array of all entries, which Castor walks to write one child
                // element per entry; an empty list writes no children.
                return target.getValidationDocumentUri();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ValidatingDocument target = (ValidatingDocument) object;
                    // Runs once per parsed child and appends it, so unmarshalling into an object
                    // that already holds entries adds to them rather than replacing them.
                    target.addValidationDocumentUri((ValidationDocumentUri) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Castor fills this empty entry from the child element using its own descriptor
                // and then passes it to setValue above.
                return new ValidationDocumentUri();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Marks the field as a collection, so the array from getValue is written item by item and
        // each parsed child reaches setValue on its own.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // No occurrence bounds are set on this validator here.
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.ValidatingDocumentDescriptor()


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
        return com.drabenix.server.dataobjects.ValidatingDocument.class;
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
