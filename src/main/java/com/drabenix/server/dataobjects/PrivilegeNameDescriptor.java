/*
 * Maps a PrivilegeName to a "privilege" element in the tig namespace with two attributes: a
 * required "group" string and an optional "active" boolean. The constructor connects each
 * attribute to an anonymous handler over the PrivilegeName getters and setters. For "active", the
 * has-flag kept by PrivilegeName decides whether there is a value at all, separately from whether
 * it is true or false.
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
 * Castor class descriptor that maps PrivilegeName to the "privilege" element in the tig namespace.
 */
public class PrivilegeNameDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so getNameSpacePrefix returns null; identity is likewise never set.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public PrivilegeNameDescriptor() {
        super();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "privilege";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _group
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_group", "group", NodeType.Attribute);
        // The group is a String attribute marked immutable, so setGroup replaces it as a whole.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PrivilegeName target = (PrivilegeName) object;
                return target.getGroup();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PrivilegeName target = (PrivilegeName) object;
                    target.setGroup((java.lang.String) value);
                } catch (Exception ex) {
                    // Any failure here, including a value that is not a String, becomes an
                    // IllegalStateException that carries only the original exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // The group is required with at least one occurrence, so a PrivilegeName whose group is
        // null does not satisfy the validator.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _active
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_active", "active", NodeType.Attribute);
        // Unlike group, the active attribute is not marked required and gets no field validator.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PrivilegeName target = (PrivilegeName) object;
                // Without a prior call to setActive, this returns null, so the attribute counts as
                // absent rather than as false.
                if (!target.hasActive()) return null;
                return Boolean.valueOf(target.getActive());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PrivilegeName target = (PrivilegeName) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        // A null value returns early, and _active and _has_active keep their
                        // previous values.
                        return;
                    }
                    // setActive also sets the has-flag, so a parsed active="false" is kept as a
                    // set value, distinct from a missing attribute.
                    target.setActive(((Boolean) value).booleanValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Returns null because a boolean attribute has no child object to create.
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.PrivilegeNameDescriptor()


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
        // Names the class whose instances this descriptor reads and writes.
        return com.drabenix.server.dataobjects.PrivilegeName.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor acts as its own type validator, since XMLClassDescriptorImpl implements
        // TypeValidator.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
