/*
 * Gives Castor the XML mapping for PatternType. Index and type are attributes of the pattern
 * element, while xpath and the repeated namespace elements are child elements. Each field
 * descriptor carries an anonymous handler that bridges to the PatternType accessors. The index
 * handler converts between the primitive int and Integer and checks hasIndex so that an unset
 * index is left out. The namespace handler appends one NamespaceType per element when reading and
 * returns the whole array when writing. Validation goes through getValidator, which returns this
 * descriptor with its field validators.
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
 * Castor class descriptor that maps PatternType to the "pattern" element in the tig namespace.
 */
public class PatternTypeDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public PatternTypeDescriptor() {
        super();
        // The sequence order applies to the child elements: xpath is expected before the namespace
        // elements, following the order in which they are registered below.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "pattern";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _index
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_index", "index", NodeType.Attribute);
        // The field type is the primitive int (Integer.TYPE), so values pass through this handler
        // as Integer objects.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PatternType target = (PatternType) object;
                // Without this check an unset index would be written as 0. Returning null gives
                // the marshaller no value to write for the attribute.
                if (!target.hasIndex()) return null;
                return Integer.valueOf(target.getIndex());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PatternType target = (PatternType) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    // The Integer is unboxed and passed to setIndex, which also marks the index as
                    // present. A value that is not an Integer ends up as an IllegalStateException.
                    target.setIndex(((Integer) value).intValue());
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

        //-- _type
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_type", "type", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PatternType target = (PatternType) object;
                return target.getType();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PatternType target = (PatternType) object;
                    target.setType((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Type is an attribute with no required flag and no validator, so it may be omitted.
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _xPath
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_xPath", "xpath", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PatternType target = (PatternType) object;
                return target.getXPath();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PatternType target = (PatternType) object;
                    target.setXPath((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // xpath is the only required child. With a minimum occurrence of one, a pattern without it
        // fails validation.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _nameSpaceElementList
        desc = new XMLFieldDescriptorImpl(NamespaceType.class, "_nameSpaceElementList", "namespace", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PatternType target = (PatternType) object;
                // For a multivalued field the whole array is returned, and one namespace element
                // is written per entry. An empty list writes none.
                return target.getNameSpaceElement();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PatternType target = (PatternType) object;
                    // This is called once for each namespace element during unmarshalling, so
                    // entries build up in document order.
                    target.addNameSpaceElement((NamespaceType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Unlike the string fields, a namespace entry is a structured object, so an empty
                // NamespaceType is created here for the unmarshaller to fill before it is passed
                // to setValue.
                return new NamespaceType();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Multivalued makes Castor treat the field as a collection rather than a single value,
        // which is why setValue adds an entry instead of replacing one.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        // No minimum is set on this validator, so a pattern with zero namespace elements is not
        // rejected for that.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.PatternTypeDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        return null;
    }

    /**
     * The constructor leaves identity null, so no field is reported as the identity.
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.PatternType.class;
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
