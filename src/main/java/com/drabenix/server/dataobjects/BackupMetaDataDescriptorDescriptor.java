/*
 * Tells Castor how BackupMetaDataDescriptor maps to the backup-metadata element. The constructor
 * registers three fields. backup-type and backup-level are attributes, and their plain handlers
 * are wrapped in EnumFieldHandler so that attribute text converts to and from the enum types.
 * backup-contents is a repeated child element. Each handler reaches the data object only through
 * its public getters, setters and addBackupContents, so every value passes through those methods
 * between XML and Java.
 */
package com.drabenix.server.dataobjects;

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
 * Castor class descriptor that maps BackupMetaDataDescriptor to the "backup-metadata" element in
 * the tig namespace.
 */
public class BackupMetaDataDescriptorDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public BackupMetaDataDescriptorDescriptor() {
        super();
        // Child elements are handled as an ordered sequence, as in an XML Schema sequence.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "backup-metadata";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _backupType
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.BackupType.class, "_backupType", "backup-type", NodeType.Attribute);
        desc.setImmutable(true);
        // This plain handler only casts and passes the value through; conversion from attribute
        // text happens in the EnumFieldHandler that wraps it below.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupMetaDataDescriptor target = (BackupMetaDataDescriptor) object;
                return target.getBackupType();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupMetaDataDescriptor target = (BackupMetaDataDescriptor) object;
                    target.setBackupType((com.drabenix.server.dataobjects.types.BackupType) value);
                } catch (Exception ex) {
                    // Failures such as a value of the wrong type become IllegalStateException
                    // holding only the original exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // The wrapper converts between the attribute string and a BackupType value. No required
        // flag or validator is set, so an absent attribute leaves the field null.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.BackupType.class, handler));
        addFieldDescriptor(desc);

        //-- _backupLevel
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.BackupLevel.class, "_backupLevel", "backup-level", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupMetaDataDescriptor target = (BackupMetaDataDescriptor) object;
                return target.getBackupLevel();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupMetaDataDescriptor target = (BackupMetaDataDescriptor) object;
                    target.setBackupLevel((com.drabenix.server.dataobjects.types.BackupLevel) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.BackupLevel.class, handler));
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _backupContentsList
        desc = new XMLFieldDescriptorImpl(BackupContents.class, "_backupContentsList", "backup-contents", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupMetaDataDescriptor target = (BackupMetaDataDescriptor) object;
                // Returns the whole array of entries; because the field is multivalued, each array
                // element is marshalled as its own backup-contents element.
                return target.getBackupContents();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupMetaDataDescriptor target = (BackupMetaDataDescriptor) object;
                    // Called once per unmarshalled entry, so the list grows in document order
                    // instead of being replaced.
                    target.addBackupContents((BackupContents) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Gives Castor a fresh BackupContents to fill from the child element before it is
                // passed to setValue.
                return new BackupContents();
            }
        });
        desc.setHandler(handler);
        // Only this element field is given the tig namespace; the two attribute fields have none
        // set.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Marks the field as repeatable, which matches a getter that returns an array and a setter
        // that appends.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // No occurrence bounds are set on this validator, unlike the minimum of one on the
        // metadata element of the bin descriptor.
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.BackupMetaDataDescriptorDescriptor()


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
        return com.drabenix.server.dataobjects.BackupMetaDataDescriptor.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor serves as its own type validator and applies the field validators registered
     * in the constructor.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
