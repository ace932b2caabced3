/*
 * Maps Grant to a "Grant" XML element in a fixed namespace for Castor. It declares, in this order,
 * a required "permissionName" attribute handled by a GrantFieldHandler and an optional boolean
 * "systemModeRequired" attribute. It then declares two multivalued child elements: "group" strings
 * checked against a character pattern, and "privilege" PrivilegeName objects. Each field
 * descriptor gets a handler that goes through Grant's public methods and a FieldValidator with its
 * occurrence limits and value checks. Castor reads these when it marshals, unmarshals and
 * validates Grant objects.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.fieldhandlers.GrantFieldHandler;
import com.drabenix.server.security.TLSPermissionConstant;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;
import org.exolab.castor.xml.validators.BooleanValidator;
import org.exolab.castor.xml.validators.StringValidator;

public class GrantDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;

    //-- default constructor
    public GrantDescriptor() {
        super();
        // Child elements are expected in the order their descriptors are added below, groups
        // before privileges.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "Grant";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _permission
        desc = new XMLFieldDescriptorImpl(TLSPermissionConstant.class, "_permission", "permissionName", NodeType.Attribute);
        desc.setHandler(new GrantFieldHandler());
        // Being required, together with minOccurs 1 below, means validation rejects a grant that
        // lacks this attribute.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _systemModeRequired
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_systemModeRequired", "systemModeRequired", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Grant target = (Grant) object;
                // Returning null when the flag is off leaves the attribute out of the output, so
                // an unset value and an explicit false stay distinct.
                if (!target.hasSystemModeRequired()) return null;
                return new Boolean(target.getSystemModeRequired());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Grant target = (Grant) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        // Keeps the object's flag in line with an absent value, so
                        // hasSystemModeRequired reports false.
                        target.deleteSystemModeRequired();
                        return;
                    }
                    target.setSystemModeRequired(((Boolean) value).booleanValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // A primitive boolean is built from the attribute text rather than created empty.
                return null;
            }
        });
        desc.setHandler(handler);
        // The attribute is not marked required and gets no minimum occurrence, so it may be left
        // out.
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            // No fixed value is set on this BooleanValidator, so either true or false passes.
            BooleanValidator bv = new BooleanValidator();
            fieldValidator.setValidator(bv);
        }
        desc.setValidator(fieldValidator);

        //-- initialize element descriptors

        //-- _groupList
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_groupList", "group", NodeType.Element);
        // Strings cannot be filled in after creation, so newInstance returns null and each value
        // reaches setValue whole.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Grant target = (Grant) object;
                return target.getGroup();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Grant target = (Grant) object;
                    // Appends each group name in document order.
                    target.addGroup((java.lang.String) value);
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
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(0);
            StringValidator sv = new StringValidator();
            // Keeps the text's whitespace as written, so leading or trailing spaces are matched
            // against the pattern below rather than stripped.
            sv.setWhiteSpace("preserve");
            // Each name must match this character class one or more times, so an empty name fails.
            sv.setPattern("([A-Za-z0-9_\\. (){}!$%;=@\\[\\],~`\\+-\\^&''])+");
            fieldValidator.setValidator(sv);
        }
        desc.setValidator(fieldValidator);

        //-- _privilegeList
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.PrivilegeName.class, "_privilegeList", "privilege", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Grant target = (Grant) object;
                return target.getPrivilege();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Grant target = (Grant) object;
                    // Castor fills the PrivilegeName obtained from newInstance and then passes it
                    // here to be appended.
                    target.addPrivilege((com.drabenix.server.dataobjects.PrivilegeName) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Empty PrivilegeName for the unmarshaller to populate from the child element.
                return new com.drabenix.server.dataobjects.PrivilegeName();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            // A minimum of zero means a grant may list no privileges.
            fieldValidator.setMinOccurs(0);
        }
        desc.setValidator(fieldValidator);
    }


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
        return com.drabenix.server.dataobjects.Grant.class;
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
