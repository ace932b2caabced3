/*
 * Tells Castor XML how a BackupDescriptor maps to a "backup-descriptor" element built only of
 * child elements. The children come in sequence: name, description, path-alias, start-time, then
 * any number of uri, schedule-policy and backup elements. The constructor registers one field
 * descriptor per element, each with an anonymous handler. When marshalling, getValue reads through
 * a BackupDescriptor getter; when unmarshalling, setValue writes through a setter, or through an
 * add method for the repeating fields. Only name is marked required, and the accessors at the end
 * give the element name, namespace and target class Castor looks up.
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
 * Castor class descriptor that maps BackupDescriptor to the "backup-descriptor" element in the tig
 * namespace.
 */
public class BackupDescriptorDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so getNameSpacePrefix always returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned, so getIdentity returns null.
     */
    private XMLFieldDescriptor identity;


    public BackupDescriptorDescriptor() {
        super();
        // Children are a sequence: elements are expected in the order the descriptors are added
        // below.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "backup-descriptor";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _name
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_name", "name", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupDescriptor target = (BackupDescriptor) object;
                return target.getName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupDescriptor target = (BackupDescriptor) object;
                    // A non-String value fails the cast and is rethrown as IllegalStateException
                    // carrying only the original message text; every handler in this constructor
                    // does the same.
                    target.setName((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Returns null: text-only elements need no child object, and the value comes from
                // the element text.
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // The required flag and the minimum of one below go together: validating a
        // BackupDescriptor whose name is null fails, and isValid returns false for it.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _description
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_description", "description", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupDescriptor target = (BackupDescriptor) object;
                return target.getDescription();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupDescriptor target = (BackupDescriptor) object;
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
        // No required flag or validator is set, so description is optional.
        addFieldDescriptor(desc);

        //-- _pathAlias
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_pathAlias", "path-alias", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupDescriptor target = (BackupDescriptor) object;
                return target.getPathAlias();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupDescriptor target = (BackupDescriptor) object;
                    target.setPathAlias((java.lang.String) value);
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
        // Like description, path-alias is optional text with no validator.
        addFieldDescriptor(desc);

        //-- _startTime
        desc = new XMLFieldDescriptorImpl(org.exolab.castor.types.Time.class, "_startTime", "start-time", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupDescriptor target = (BackupDescriptor) object;
                // Marshalling reads the Time object straight from the getter.
                return target.getStartTime();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupDescriptor target = (BackupDescriptor) object;
                    // Unmarshalling receives the element text and parses it with Time.parseTime,
                    // for example "02:30:00" becomes a Time for half past two; text that does not
                    // parse ends up as IllegalStateException from the catch below.
                    target.setStartTime(org.exolab.castor.types.Time.parseTime((String) value));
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

        //-- _uriList
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_uriList", "uri", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupDescriptor target = (BackupDescriptor) object;
                return target.getUri();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupDescriptor target = (BackupDescriptor) object;
                    // Each uri element appends one String, so three uri elements give getUri() a
                    // length of 3, in document order.
                    target.addUri((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Returns null: each URI is plain text, not a child object.
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Repeating element: every string in the getUri() array is written as its own uri element.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        //-- _scheduleList
        desc = new XMLFieldDescriptorImpl(PolicyScheduleType.class, "_scheduleList", "schedule-policy", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupDescriptor target = (BackupDescriptor) object;
                // Returns an array copy; the marshaller writes one schedule-policy element per
                // entry, and none for an empty list.
                return target.getSchedule();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupDescriptor target = (BackupDescriptor) object;
                    // Appends one schedule per schedule-policy element and never clears earlier
                    // entries, so unmarshalling into a BackupDescriptor that already holds
                    // schedules adds to them.
                    target.addSchedule((PolicyScheduleType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Hands the unmarshaller an empty PolicyScheduleType to fill from the element
                // before it reaches setValue.
                return new PolicyScheduleType();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // No occurrence bounds are set for schedules.
        desc.setValidator(fieldValidator);

        //-- _backupList
        desc = new XMLFieldDescriptorImpl(BackupLogType.class, "_backupList", "backup", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupDescriptor target = (BackupDescriptor) object;
                // The marshaller writes one backup element per BackupLogType entry.
                return target.getBackup();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupDescriptor target = (BackupDescriptor) object;
                    // Appends, keeping the log entries in document order.
                    target.addBackup((BackupLogType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Supplies an empty BackupLogType for the unmarshaller to fill.
                return new BackupLogType();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.BackupDescriptorDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        // No parent descriptor: BackupDescriptor inherits no mapped fields.
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        // Ties this descriptor to BackupDescriptor, the class Castor creates for a
        // backup-descriptor element.
        return com.drabenix.server.dataobjects.BackupDescriptor.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // Acts as its own type validator, so validation runs the field validators set up in the
        // constructor, with name the only required field.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
