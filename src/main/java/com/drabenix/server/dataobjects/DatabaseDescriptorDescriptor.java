/*
 * Castor metadata mapping DatabaseDescriptor to an element with three children in sequence: name,
 * description and permissions, all in the parent's namespace. Each child has an anonymous
 * XMLFieldHandler that reads through the bean's getter and writes through its setter, so the
 * private field names given to the descriptors are not used for access. Only name is required;
 * description and permissions may be absent.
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
 * Castor class descriptor that maps DatabaseDescriptor to the "database-descriptor" element in the
 * tig namespace.
 */
public class DatabaseDescriptorDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public DatabaseDescriptorDescriptor() {
        super();
        // Children are expected in the order their descriptors are added below: name, then
        // description, then permissions.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "database-descriptor";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _name
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_name", "name", NodeType.Element);
        // String is immutable, so Castor builds the value from the element text and passes it to
        // setValue instead of filling an object from newInstance, which is why newInstance returns
        // null.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                DatabaseDescriptor target = (DatabaseDescriptor) object;
                return target.getName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    DatabaseDescriptor target = (DatabaseDescriptor) object;
                    target.setName((java.lang.String) value);
                } catch (Exception ex) {
                    // Any failure, such as a value that is not a String, is rethrown as
                    // IllegalStateException carrying only the original's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // With minOccurs 1 below, a DatabaseDescriptor whose name is null fails validate(), for
        // example one read from an element with no name child.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _description
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_description", "description", NodeType.Element);
        // Description is immutable text like name, but it has neither a required flag nor a
        // validator, so null is accepted.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                DatabaseDescriptor target = (DatabaseDescriptor) object;
                return target.getDescription();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    DatabaseDescriptor target = (DatabaseDescriptor) object;
                    target.setDescription((java.lang.String) value);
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
        // Added after name, so in the sequence it comes second.
        addFieldDescriptor(desc);

        //-- _permissions
        desc = new XMLFieldDescriptorImpl(GrantList.class, "_permissions", "permissions", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                DatabaseDescriptor target = (DatabaseDescriptor) object;
                return target.getPermissions();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    DatabaseDescriptor target = (DatabaseDescriptor) object;
                    target.setPermissions((GrantList) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // GrantList is a complex type, so Castor gets an empty instance here, fills it
                // from the permissions element's content, and only then hands it to setValue.
                return new GrantList();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // A default validator with no minimum, so the permissions element may be missing and the
        // field stays null.
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.DatabaseDescriptorDescriptor()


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
        return com.drabenix.server.dataobjects.DatabaseDescriptor.class;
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
