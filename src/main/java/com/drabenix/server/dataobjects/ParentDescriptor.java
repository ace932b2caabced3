/*
 * Describes to Castor how a Parent object maps to a "parent" element with three attributes:
 * is-root, local-name and namespace. Each attribute has a handler that calls Parent's getters when
 * marshalling and its setters when unmarshalling. None is marked required and no validators are
 * attached, so validation demands none of them.
 */
package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps Parent to the "parent" element in the tig namespace.
 */
public class ParentDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so getNameSpacePrefix returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned, so getIdentity returns null.
     */
    private XMLFieldDescriptor identity;


    public ParentDescriptor() {
        // Unlike the node descriptor, this sets no compositor, because parent carries attributes
        // only.
        super();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "parent";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        //-- initialize attribute descriptors

        //-- _isRoot
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_isRoot", "is-root", NodeType.Attribute);
        // is-root is a primitive boolean, so hasIsRoot decides whether it is written: an unset
        // value makes getValue return null and the attribute is omitted.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Parent target = (Parent) object;
                if (!target.hasIsRoot()) return null;
                return Boolean.valueOf(target.getIsRoot());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Parent target = (Parent) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    // setIsRoot also raises the has-flag, so a parsed is-root="false" is written
                    // back out, while a parent that never had the attribute stays unset.
                    target.setIsRoot(((Boolean) value).booleanValue());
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

        //-- _localName
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_localName", "local-name", NodeType.Attribute);
        desc.setImmutable(true);
        // local-name is a plain string with no has-flag; a null from getLocalName leaves it out.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Parent target = (Parent) object;
                return target.getLocalName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Parent target = (Parent) object;
                    target.setLocalName((java.lang.String) value);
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

        //-- _namespace
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_namespace", "namespace", NodeType.Attribute);
        desc.setImmutable(true);
        // namespace follows the same string pattern as local-name.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Parent target = (Parent) object;
                return target.getNamespace();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Parent target = (Parent) object;
                    target.setNamespace((java.lang.String) value);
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
    } //-- com.drabenix.server.dataobjects.ParentDescriptor()


    public AccessMode getAccessMode() {
        // No access mode is declared for this descriptor.
        return null;
    }

    public ClassDescriptor getExtends() {
        // No superclass descriptor: Parent is described by this descriptor alone.
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        // The class whose instances every handler above casts its target to.
        return com.drabenix.server.dataobjects.Parent.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor serves as its own validator; with no field validators registered, it has
        // no occurrence limits to check.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
