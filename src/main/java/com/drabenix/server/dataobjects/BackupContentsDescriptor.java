/*
 * Describes to Castor XML how a BackupContents object maps to and from a "backup-contents"
 * element: one backup-level attribute, then repeated backup-database and backup-collection child
 * elements. The constructor builds one field descriptor per mapped field. Each descriptor has an
 * anonymous handler: the marshaller calls its getValue to read from a BackupContents, and the
 * unmarshaller calls its setValue to store into one. The accessor methods at the end report the
 * element name, namespace and target class that Castor looks up when it meets this type.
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
 * Castor class descriptor that maps BackupContents to the "backup-contents" element in the tig
 * namespace.
 */
public class BackupContentsDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned here, so getNameSpacePrefix always returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned, so getIdentity returns null and the mapping has no identity field.
     */
    private XMLFieldDescriptor identity;


    public BackupContentsDescriptor() {
        super();
        // Child elements are handled as a sequence, in the order their descriptors are added
        // below: backup-database before backup-collection.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "backup-contents";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _backupLevel
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.BackupLevel.class, "_backupLevel", "backup-level", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupContents target = (BackupContents) object;
                return target.getBackupLevel();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupContents target = (BackupContents) object;
                    // Any failure here, such as a value that is not a BackupLevel, is rethrown as
                    // IllegalStateException carrying only the original exception's text, not the
                    // exception itself.
                    target.setBackupLevel((com.drabenix.server.dataobjects.types.BackupLevel) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Returns null: the attribute value is built from its text, so there is no child
                // object to create first.
                return null;
            }
        });
        // The plain handler is wrapped in an EnumFieldHandler, which converts between the
        // attribute text and BackupLevel values, so the inner setValue already receives a
        // BackupLevel.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.BackupLevel.class, handler));
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _backupDatabasesList
        desc = new XMLFieldDescriptorImpl(BackupDatabaseMetaData.class, "_backupDatabasesList", "backup-database", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupContents target = (BackupContents) object;
                // Returns the array copy from getBackupDatabases; the marshaller writes one
                // backup-database element per entry, and none for an empty array.
                return target.getBackupDatabases();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupContents target = (BackupContents) object;
                    // Appends rather than replaces: the unmarshaller calls this once per
                    // backup-database element, so N elements leave N entries in document order.
                    target.addBackupDatabases((BackupDatabaseMetaData) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Gives the unmarshaller an empty BackupDatabaseMetaData to fill from the
                // element's attributes and children before it is passed to setValue.
                return new BackupDatabaseMetaData();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Marks a repeating element, so the array from getValue is treated as many values and
        // setValue is called per item.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        // No occurrence bounds are set on this validator, unlike the required fields in the other
        // descriptors.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _backupCollectionsList
        desc = new XMLFieldDescriptorImpl(BackupCollectionMetaData.class, "_backupCollectionsList", "backup-collection", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupContents target = (BackupContents) object;
                return target.getBackupCollections();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupContents target = (BackupContents) object;
                    // Same append-per-element pattern as backup-database; these backup-collection
                    // elements sit directly under backup-contents, apart from those nested inside
                    // each backup-database.
                    target.addBackupCollections((BackupCollectionMetaData) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new BackupCollectionMetaData();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.BackupContentsDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    /**
     * No parent descriptor: BackupContents is mapped without inherited fields.
     */
    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        // Ties this descriptor to BackupContents; Castor pairs the two by this value.
        return com.drabenix.server.dataobjects.BackupContents.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor is its own type validator, so validating a BackupContents runs the field
        // validators set in the constructor.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
