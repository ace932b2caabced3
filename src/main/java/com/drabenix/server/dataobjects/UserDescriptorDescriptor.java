/*
 * Maps a UserDescriptor to a "user-descriptor" element with two optional attributes, internal-id
 * and locked-by-administrator. These are followed by the child elements login, password,
 * description, default-database, locale, time-zone, personal-information and group-membership, in
 * that order. Each field gets a descriptor and an anonymous handler that reads through a
 * UserDescriptor getter and writes through its setter; Castor calls getValue when marshalling, and
 * newInstance then setValue when unmarshalling. The primitive attributes go through the has-flags
 * on UserDescriptor, so an unset value is left out of the XML, and login is the only field marked
 * required.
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
 * Castor class descriptor that maps UserDescriptor to the "user-descriptor" element in the tig
 * namespace.
 */
public class UserDescriptorDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public UserDescriptorDescriptor() {
        super();
        // Child elements are treated as a sequence in the order their descriptors are added below,
        // login first and group-membership last.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "user-descriptor";
        // These locals are reused for every field. Each addFieldDescriptor call keeps the object
        // desc points to at that moment, so reassigning desc for the next field leaves earlier
        // fields intact.
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _internalId
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_internalId", "internal-id", NodeType.Attribute);
        // Declared with Integer.TYPE, so Castor converts the attribute text to an int value and
        // hands the handler a boxed Integer.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                UserDescriptor target = (UserDescriptor) object;
                // An unset id yields null, which makes Castor omit the attribute. A user after
                // setInternalId(42) is written with internal-id="42".
                if (!target.hasInternalId()) return null;
                return Integer.valueOf(target.getInternalId());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    UserDescriptor target = (UserDescriptor) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    // Unboxing and then calling setInternalId sets both the value and the
                    // has-flag. For internal-id="7", the object ends with getInternalId 7 and
                    // hasInternalId true.
                    target.setInternalId(((Integer) value).intValue());
                } catch (Exception ex) {
                    // Any failure, such as a value that is not an Integer, is rethrown as
                    // IllegalStateException carrying the original exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Primitive attribute values are not built by newInstance; returning null leaves
                // the conversion from text to Castor.
                return null;
            }
        });
        desc.setHandler(handler);
        // With no validator and no required flag, internal-id may be missing from valid input.
        addFieldDescriptor(desc);

        //-- _lockedByAdministrator
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_lockedByAdministrator", "locked-by-administrator", NodeType.Attribute);
        // Mirrors internal-id for a boolean: Boolean.TYPE gives the handler a Boolean, and the
        // has-flag decides whether the attribute is written at all.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                UserDescriptor target = (UserDescriptor) object;
                // Returns null when the flag was never set, so an unset value is not written. An
                // explicit setLockedByAdministrator(false) is written as false.
                if (!target.hasLockedByAdministrator()) return null;
                return Boolean.valueOf(target.getLockedByAdministrator());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    UserDescriptor target = (UserDescriptor) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    // Stores the value and marks it as given. After reading
                    // locked-by-administrator="false", hasLockedByAdministrator returns true.
                    target.setLockedByAdministrator(((Boolean) value).booleanValue());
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

        //-- _login
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_login", "login", NodeType.Element);
        // Strings are whole values: they are replaced through setValue, never built and filled.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                UserDescriptor target = (UserDescriptor) object;
                return target.getLogin();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    UserDescriptor target = (UserDescriptor) object;
                    target.setLogin((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Each child element is qualified with the same namespace URI as the user-descriptor
        // element; the two attributes above set none.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Login is mandatory: with minOccurs 1 below, a UserDescriptor whose login is null fails
        // validate, and isValid returns false.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        // The validator is attached after addFieldDescriptor and still applies, because the
        // registered descriptor is the same object.
        desc.setValidator(fieldValidator);

        //-- _password
        desc = new XMLFieldDescriptorImpl(Password.class, "_password", "password", NodeType.Element);
        // For a nested type, newInstance supplies the empty object that Castor fills from the
        // child element before handing it to setValue.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                UserDescriptor target = (UserDescriptor) object;
                return target.getPassword();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    UserDescriptor target = (UserDescriptor) object;
                    target.setPassword((Password) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new Password();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        // A default FieldValidator sets no minimum, so password may be absent.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _description
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_description", "description", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                UserDescriptor target = (UserDescriptor) object;
                return target.getDescription();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    UserDescriptor target = (UserDescriptor) object;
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
        // Description, default-database, locale and time-zone get no validator, so each is
        // optional and stays null when its element is missing.
        addFieldDescriptor(desc);

        //-- _defaultDatabase
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_defaultDatabase", "default-database", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                UserDescriptor target = (UserDescriptor) object;
                return target.getDefaultDatabase();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    UserDescriptor target = (UserDescriptor) object;
                    target.setDefaultDatabase((java.lang.String) value);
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
        addFieldDescriptor(desc);

        //-- _locale
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_locale", "locale", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                UserDescriptor target = (UserDescriptor) object;
                return target.getLocale();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    UserDescriptor target = (UserDescriptor) object;
                    target.setLocale((java.lang.String) value);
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
        addFieldDescriptor(desc);

        //-- _timeZone
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_timeZone", "time-zone", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                UserDescriptor target = (UserDescriptor) object;
                return target.getTimeZone();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    UserDescriptor target = (UserDescriptor) object;
                    target.setTimeZone((java.lang.String) value);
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
        addFieldDescriptor(desc);

        //-- _personalInformation
        desc = new XMLFieldDescriptorImpl(PersonalInformation.class, "_personalInformation", "personal-information", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                UserDescriptor target = (UserDescriptor) object;
                return target.getPersonalInformation();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    UserDescriptor target = (UserDescriptor) object;
                    target.setPersonalInformation((PersonalInformation) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Creates the empty PersonalInformation that receives the personal-information
                // element's content.
                return new PersonalInformation();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        // Optional, like password: no minimum count is set.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _groupMembership
        desc = new XMLFieldDescriptorImpl(GroupMembership.class, "_groupMembership", "group-membership", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                UserDescriptor target = (UserDescriptor) object;
                return target.getGroupMembership();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    UserDescriptor target = (UserDescriptor) object;
                    target.setGroupMembership((GroupMembership) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Same pattern for group-membership: an empty GroupMembership is created, filled,
                // then stored through setGroupMembership.
                return new GroupMembership();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // group-membership is last in the sequence, so it is expected after every other child
        // element.
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.UserDescriptorDescriptor()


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
        // Ties the descriptor to UserDescriptor, so Castor uses it when marshalling, unmarshalling
        // or validating that class.
        return com.drabenix.server.dataobjects.UserDescriptor.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor acts as its own TypeValidator, so validation applies the field validators
        // registered in the constructor.
        return this;
    }

    public String getXMLName() {
        // Together with getNameSpaceURI, names the element used when a UserDescriptor is
        // marshalled on its own.
        return xmlName;
    }

}
