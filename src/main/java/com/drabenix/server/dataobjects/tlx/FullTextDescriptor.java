/*
 * Tells Castor how FullText maps to the full-text element: six attributes (status, language,
 * stemming, min-word-length, wildcards, in-memory), a repeated stop-words element and a nested
 * index-patterns element. The constructor reuses one desc and one handler variable, building each
 * field descriptor, attaching an anonymous handler that calls FullText's getters and setters, and
 * registering it before moving on, so the handler must be set before addFieldDescriptor.
 * Registration order is the order Castor uses for the sequence of child elements. Optional
 * primitive attributes read the has-flags so unset values are left out of the XML.
 */
package com.drabenix.server.dataobjects.tlx;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.EnumFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps FullText to the "full-text" element in the tig namespace.
 */
public class FullTextDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public FullTextDescriptor() {
        super();
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "full-text";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        // Stays null until the end, where one validator is attached to the last descriptor built.
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _fulltextStatus
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.tlx.types.FulltextStatusType.class, "_fulltextStatus", "status", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                FullText target = (FullText) object;
                // A null status is returned as is, so no status attribute is written.
                return target.getFulltextStatus();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    FullText target = (FullText) object;
                    // The cast throws for anything but a FulltextStatusType or null, which the
                    // catch rethrows as IllegalStateException.
                    target.setFulltextStatus((com.drabenix.server.dataobjects.tlx.types.FulltextStatusType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // The plain handler is wrapped so that Castor converts between the attribute text and
        // FulltextStatusType; the inner handler only ever sees the typed value.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.tlx.types.FulltextStatusType.class, handler));
        addFieldDescriptor(desc);

        //-- _language
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_language", "language", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                FullText target = (FullText) object;
                // A null language leaves the attribute out of the XML.
                return target.getLanguage();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    FullText target = (FullText) object;
                    target.setLanguage((java.lang.String) value);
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

        //-- _stemming
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_stemming", "stemming", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                FullText target = (FullText) object;
                // Unset stemming returns null so no attribute is written; setStemming(false)
                // raises the flag, so stemming="false" is written.
                if (!target.hasStemming()) return null;
                return Boolean.valueOf(target.getStemming());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    FullText target = (FullText) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        // On null the setter is skipped, so both the value and its has-flag keep
                        // what they held.
                        return;
                    }
                    target.setStemming(((Boolean) value).booleanValue());
                } catch (Exception ex) {
                    // Any failure, such as a value that is not a Boolean, surfaces as
                    // IllegalStateException with only the original exception's text; the cause
                    // itself is not attached.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _minWordLength
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_minWordLength", "min-word-length", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                FullText target = (FullText) object;
                // Same flag rule as stemming: a never-set length gives no attribute, while a
                // length set to 0 gives min-word-length="0".
                if (!target.hasMinWordLength()) return null;
                return Integer.valueOf(target.getMinWordLength());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    FullText target = (FullText) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    // Unboxes the Integer with no range check, so a negative length read from the
                    // XML is stored as read.
                    target.setMinWordLength(((Integer) value).intValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Returns null: a primitive field needs no object created for it.
            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _wildcards
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_wildcards", "wildcards", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                FullText target = (FullText) object;
                if (!target.hasWildcards()) return null;
                return Boolean.valueOf(target.getWildcards());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    FullText target = (FullText) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    target.setWildcards(((Boolean) value).booleanValue());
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

        //-- _inMemory
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_inMemory", "in-memory", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                FullText target = (FullText) object;
                // Every optional boolean attribute follows this pattern, keyed on its own
                // has-flag.
                if (!target.hasInMemory()) return null;
                return Boolean.valueOf(target.getInMemory());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    FullText target = (FullText) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    target.setInMemory(((Boolean) value).booleanValue());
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

        //-- _stopWordsList
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_stopWordsList", "stop-words", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                FullText target = (FullText) object;
                // Returns the full stop-word array; because the descriptor is multivalued, Castor
                // writes one stop-words element per entry, and none for an empty array.
                return target.getStopWords();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    FullText target = (FullText) object;
                    // Called once per stop-words element read, appending in document order.
                    target.addStopWords((java.lang.String) value);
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
        // Marks the field as repeated, which is what makes Castor hand setValue one string at a
        // time.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        //-- _indexPatterns
        desc = new XMLFieldDescriptorImpl(IndexPattern.class, "_indexPatterns", "index-patterns", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                FullText target = (FullText) object;
                // A null pattern writes no index-patterns element.
                return target.getIndexPatterns();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    FullText target = (FullText) object;
                    target.setIndexPatterns((IndexPattern) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Unlike the other fields this one needs an object: the unmarshaller fills the new
                // IndexPattern from the element's content and then passes it to setValue.
                return new IndexPattern();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // desc still points at the index-patterns descriptor here, so this validator applies to
        // that field only.
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.tlx.FullTextDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        // No identity descriptor is set in the constructor, so this returns null and objects have
        // no key field for Castor.
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.tlx.FullText.class;
    }

    public String getNameSpacePrefix() {
        // Nothing in this class assigns nsPrefix, so this returns null and the descriptor fixes no
        // prefix.
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor acts as its own validator, so FullText.validate checks the object against
        // these field descriptors.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
