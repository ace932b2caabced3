/*
 * Tells Castor how TLXNodeStorageAnnotation maps to XML: the tlx-storage-annotation element with
 * field-number, indexed, is-unique, index-type, index-status and wordlist-document-name attributes
 * and an optional full-text child element. The base-class fields are mapped by the
 * NodeStorageAnnotationDescriptor set as parent, so this descriptor adds only the subclass fields.
 * Each field gets a descriptor and an anonymous handler that calls the matching accessor. The two
 * enumerated types are wrapped in EnumFieldHandler for text conversion.
 */
package com.drabenix.server.dataobjects.tlx;

import com.drabenix.server.dataobjects.NodeStorageAnnotationDescriptor;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.EnumFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps TLXNodeStorageAnnotation to the "tlx-storage-annotation"
 * element in the tig namespace.
 */
public class TLXNodeStorageAnnotationDescriptor extends XMLClassDescriptorImpl {

    /**
     * No line here assigns a prefix or an identity, so getNameSpacePrefix and getIdentity return
     * null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public TLXNodeStorageAnnotationDescriptor() {
        super();
        // Without this parent, the fields declared in NodeStorageAnnotation would not be read or
        // written with this element.
        setExtends(new NodeStorageAnnotationDescriptor());
        // Child elements are taken in sequence; full-text is the only child element added here.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "tlx-storage-annotation";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _fieldNumber
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_fieldNumber", "field-number", NodeType.Attribute);
        // Returning null when hasFieldNumber is false keeps an unset number from being written as
        // field-number="0".
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                TLXNodeStorageAnnotation target = (TLXNodeStorageAnnotation) object;
                if (!target.hasFieldNumber()) return null;
                return Integer.valueOf(target.getFieldNumber());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TLXNodeStorageAnnotation target = (TLXNodeStorageAnnotation) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    // Reached only for a non-null value; a null leaves both the number and its
                    // flag unchanged. The cast fails for anything but an Integer, and that failure
                    // is rethrown below.
                    target.setFieldNumber(((Integer) value).intValue());
                } catch (Exception ex) {
                    // Only the text of the cause is kept in the new IllegalStateException.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _indexed
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_indexed", "indexed", NodeType.Attribute);
        // Follows the same pattern for a boolean. Boolean.TYPE describes a primitive, so the value
        // is boxed here and null stands for an unset flag.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                TLXNodeStorageAnnotation target = (TLXNodeStorageAnnotation) object;
                if (!target.hasIndexed()) return null;
                return Boolean.valueOf(target.getIndexed());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TLXNodeStorageAnnotation target = (TLXNodeStorageAnnotation) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    // setIndexed also sets hasIndexed, so indexed="false" read from XML is written
                    // back as indexed="false" rather than dropped.
                    target.setIndexed(((Boolean) value).booleanValue());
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

        //-- _isUnique
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_isUnique", "is-unique", NodeType.Attribute);
        // Mirrors the indexed handler: is-unique is written once setIsUnique has been called,
        // whatever the value.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                TLXNodeStorageAnnotation target = (TLXNodeStorageAnnotation) object;
                if (!target.hasIsUnique()) return null;
                return Boolean.valueOf(target.getIsUnique());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TLXNodeStorageAnnotation target = (TLXNodeStorageAnnotation) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    target.setIsUnique(((Boolean) value).booleanValue());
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

        //-- _indexType
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.tlx.types.IndexTypeType.class, "_indexType", "index-type", NodeType.Attribute);
        desc.setImmutable(true);
        // This handler deals only in IndexTypeType objects. The EnumFieldHandler built below turns
        // the attribute text into one of them when reading, and back into text when writing.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                TLXNodeStorageAnnotation target = (TLXNodeStorageAnnotation) object;
                return target.getIndexType();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TLXNodeStorageAnnotation target = (TLXNodeStorageAnnotation) object;
                    target.setIndexType((com.drabenix.server.dataobjects.tlx.types.IndexTypeType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // The wrapper, not the plain handler, is set on the descriptor, so Castor reaches the
        // accessors only through the conversion.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.tlx.types.IndexTypeType.class, handler));
        addFieldDescriptor(desc);

        //-- _indexStatus
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.tlx.types.IndexStatusType.class, "_indexStatus", "index-status", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                TLXNodeStorageAnnotation target = (TLXNodeStorageAnnotation) object;
                // Returns non-null unless setIndexStatus(null) was called, because the
                // annotation's constructor sets UNAVAILABLE. The attribute is therefore written
                // even for a fresh annotation.
                return target.getIndexStatus();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TLXNodeStorageAnnotation target = (TLXNodeStorageAnnotation) object;
                    target.setIndexStatus((com.drabenix.server.dataobjects.tlx.types.IndexStatusType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // Wraps the status handler in the same enum conversion, this time for IndexStatusType.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.tlx.types.IndexStatusType.class, handler));
        addFieldDescriptor(desc);

        //-- _wordlistDocumentName
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_wordlistDocumentName", "wordlist-document-name", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                TLXNodeStorageAnnotation target = (TLXNodeStorageAnnotation) object;
                // The String passes through unchanged; a null leaves the wordlist-document-name
                // attribute out.
                return target.getWordlistDocumentName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TLXNodeStorageAnnotation target = (TLXNodeStorageAnnotation) object;
                    target.setWordlistDocumentName((java.lang.String) value);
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
        //-- initialize element descriptors

        //-- _fullText
        desc = new XMLFieldDescriptorImpl(FulltextType.class, "_fullText", "full-text", NodeType.Element);
        // full-text is a child element rather than an attribute, so Castor relies on this
        // handler's newInstance to create the FulltextType it fills.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                TLXNodeStorageAnnotation target = (TLXNodeStorageAnnotation) object;
                return target.getFullText();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TLXNodeStorageAnnotation target = (TLXNodeStorageAnnotation) object;
                    target.setFullText((FulltextType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Creates a fresh, empty FulltextType for each full-text element read. setValue
                // then stores it, replacing any earlier one.
                return new FulltextType();
            }
        });
        desc.setHandler(handler);
        // The child element is matched in the same namespace as its parent element.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // No minimum is set and the descriptor is not marked required, so an annotation without
        // full-text settings passes validation.
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.tlx.TLXNodeStorageAnnotationDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.tlx.TLXNodeStorageAnnotation.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor validates instances itself, using the field validators set up in the
     * constructor.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
