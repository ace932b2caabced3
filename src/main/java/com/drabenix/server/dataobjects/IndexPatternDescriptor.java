/*
 * Maps IndexPattern to an element named index-patterns, whose content is a sequence of repeated
 * pattern elements, each a PatternType in the same namespace. When writing, the handler gives
 * Castor the array from getPattern. When reading, it supplies a fresh PatternType for each
 * element, lets Castor fill it and appends it with addPattern. The descriptor is its own type
 * validator.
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
 * Castor class descriptor that maps IndexPattern to the "index-patterns" element in the tig
 * namespace.
 */
public class IndexPatternDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so getNameSpacePrefix returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public IndexPatternDescriptor() {
        super();
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        // The element name is plural while the class name is singular, so incoming documents must
        // use exactly index-patterns for this element.
        xmlName = "index-patterns";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _patternList
        desc = new XMLFieldDescriptorImpl(PatternType.class, "_patternList", "pattern", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                IndexPattern target = (IndexPattern) object;
                return target.getPattern();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    IndexPattern target = (IndexPattern) object;
                    target.addPattern((PatternType) value);
                } catch (Exception ex) {
                    // Any failure, such as a value that is not a PatternType, becomes
                    // IllegalStateException with only the original's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Called once per pattern element before its content is read; the filled object then
            // goes to setValue.
            public Object newInstance(Object parent) {
                return new PatternType();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        // A plain FieldValidator with no occurrence bounds set here.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.IndexPatternDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        return null;
    }

    /**
     * identity is never assigned, so no field is reported as the identity.
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.IndexPattern.class;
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
