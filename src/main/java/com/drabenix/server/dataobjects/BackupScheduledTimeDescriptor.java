/*
 * Tells Castor how BackupScheduledTime maps to the backup-scheduled-time element, with all four
 * values as attributes and no child elements. The constructor registers one field descriptor per
 * value. Each has an anonymous handler that casts the object and calls the matching getter or
 * setter, and the date handler is wrapped in DateFieldHandler for text conversion. The getters
 * below report the element name, namespace and Java class that Castor uses when it marshals,
 * unmarshals or validates.
 */
package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.DateFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps BackupScheduledTime to the "backup-scheduled-time" element in
 * the tig namespace.
 */
public class BackupScheduledTimeDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public BackupScheduledTimeDescriptor() {
        // No sequence compositor is set, unlike the backup-metadata descriptors, since there are
        // only attributes and no child order to keep.
        super();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "backup-scheduled-time";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        //-- initialize attribute descriptors

        //-- _scheduledId
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_scheduledId", "scheduled-id", NodeType.Attribute);
        desc.setImmutable(true);
        // Reads and writes scheduled-id through the public accessors. No required flag or
        // validator is set, so a missing attribute leaves the field null.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupScheduledTime target = (BackupScheduledTime) object;
                return target.getScheduledId();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupScheduledTime target = (BackupScheduledTime) object;
                    target.setScheduledId((java.lang.String) value);
                } catch (Exception ex) {
                    // Any failure, such as a value that is not a String, is rethrown as
                    // IllegalStateException carrying only the original exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Returns null; this string attribute gets no object from the handler.
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _backupName
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_backupName", "backup-name", NodeType.Attribute);
        desc.setImmutable(true);
        // Follows the same pattern as scheduled-id, bound to backup-name.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupScheduledTime target = (BackupScheduledTime) object;
                return target.getBackupName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupScheduledTime target = (BackupScheduledTime) object;
                    target.setBackupName((java.lang.String) value);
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

        //-- _backupType
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_backupType", "backup-type", NodeType.Attribute);
        desc.setImmutable(true);
        // backup-type is carried as plain text with no enum conversion, matching the String field
        // in BackupScheduledTime.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupScheduledTime target = (BackupScheduledTime) object;
                return target.getBackupType();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupScheduledTime target = (BackupScheduledTime) object;
                    target.setBackupType((java.lang.String) value);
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

        //-- _nextScheduledTime
        desc = new XMLFieldDescriptorImpl(java.util.Date.class, "_nextScheduledTime", "next-scheduled-time", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupScheduledTime target = (BackupScheduledTime) object;
                return target.getNextScheduledTime();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupScheduledTime target = (BackupScheduledTime) object;
                    // The value arrives as a Date, already converted from attribute text by the
                    // DateFieldHandler wrapped around this handler.
                    target.setNextScheduledTime((java.util.Date) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Unlike the string handlers, this returns a new Date, which holds the current
                // time at creation.
                return new java.util.Date();
            }
        });
        // DateFieldHandler converts between the attribute text and java.util.Date when marshalling
        // and unmarshalling, and delegates field access to the plain handler.
        desc.setHandler(new DateFieldHandler(handler));
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.BackupScheduledTimeDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        return null;
    }

    /**
     * Returns null, since the constructor never sets an identity field.
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.BackupScheduledTime.class;
    }

    /**
     * Returns null, as nsPrefix is never assigned in this class.
     */
    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor validates instances itself using the field descriptors registered in the
     * constructor, none of which carries a validator here.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
