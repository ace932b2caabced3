/*
 * Tells Castor how NamespaceType maps to XML: a namespace element, under the same name and
 * namespace URI as the Namespace mapping, whose prefix and uri attributes fill _prefix and _uri.
 * Unlike the Namespace mapping, the URI comes from an attribute rather than from element text, and
 * it is the only required field. Each attribute gets a handler that reads and writes through
 * NamespaceType's getters and setters.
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
 * Castor class descriptor that maps NamespaceType to the "namespace" element in the tig namespace.
 */
public class NamespaceTypeDescriptor extends XMLClassDescriptorImpl {

    /**
     * nsPrefix and identity are never assigned, so their getters return null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public NamespaceTypeDescriptor() {
        super();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "namespace";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        // Used only for the uri field below; prefix gets no validator and stays optional.
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _prefix
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_prefix", "prefix", NodeType.Attribute);
        // Immutable String value, so Castor sets a new value rather than changing one.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NamespaceType target = (NamespaceType) object;
                return target.getPrefix();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NamespaceType target = (NamespaceType) object;
                    target.setPrefix((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // There is no instance to create, because the value is the attribute text.
            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _uri
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_uri", "uri", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NamespaceType target = (NamespaceType) object;
                return target.getUri();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NamespaceType target = (NamespaceType) object;
                    target.setUri((java.lang.String) value);
                } catch (Exception ex) {
                    // Failures surface as IllegalStateException carrying only the original's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Marks uri as the required attribute of this element.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        // Created after desc was reassigned to the uri descriptor, so the rule applies to uri
        // only. Moving these lines above the _uri block would attach it to prefix instead.
        fieldValidator = new FieldValidator();
        { //-- local scope
            // Requires at least one uri value. A NamespaceType with prefix x and no uri fails
            // validate(), so isValid() returns false.
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.NamespaceTypeDescriptor()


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
        return com.drabenix.server.dataobjects.NamespaceType.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // Acts as its own type validator, which carries the rule on uri.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
