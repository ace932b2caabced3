/*
 * Tells Castor XML how a BackupDatabaseMetaData maps to a "backup-database" element. The element
 * has a required database-id attribute, then one database-descriptor element that is not marked
 * required, then any number of backup-collection elements, in that order. Each field gets an
 * anonymous handler: getValue reads through a BackupDatabaseMetaData getter during marshalling,
 * and setValue writes through a setter or the add method during unmarshalling. The accessor
 * methods at the end give Castor the element name, namespace and target class for lookups.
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
 * Castor class descriptor that maps BackupDatabaseMetaData to the "backup-database" element in the
 * tig namespace.
 */
public class BackupDatabaseMetaDataDescriptor extends XMLClassDescriptorImpl {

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


    public BackupDatabaseMetaDataDescriptor() {
        super();
        // Child elements are taken as a sequence in the order their descriptors are added:
        // database-descriptor, then backup-collection.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "backup-database";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _databaseId
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_databaseId", "database-id", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupDatabaseMetaData target = (BackupDatabaseMetaData) object;
                return target.getDatabaseId();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupDatabaseMetaData target = (BackupDatabaseMetaData) object;
                    // Stores the attribute text as the id; a value of another type fails the cast
                    // and comes out as IllegalStateException carrying only the original message
                    // text.
                    target.setDatabaseId((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Returns null: the id is plain text taken from the attribute, not a child object.
                return null;
            }
        });
        desc.setHandler(handler);
        // The required flag and the minimum of one below go together: a BackupDatabaseMetaData
        // whose id is null fails validation, and isValid returns false for it.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
        //-- initialize element descriptors

        //-- _databaseDescriptor
        desc = new XMLFieldDescriptorImpl(DatabaseDescriptor.class, "_databaseDescriptor", "database-descriptor", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupDatabaseMetaData target = (BackupDatabaseMetaData) object;
                // Single-valued field: at most one database-descriptor element is written.
                return target.getDatabaseDescriptor();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupDatabaseMetaData target = (BackupDatabaseMetaData) object;
                    // A plain set, not an append, so the field holds a single DatabaseDescriptor.
                    target.setDatabaseDescriptor((DatabaseDescriptor) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Supplies the empty DatabaseDescriptor that the unmarshaller fills from the
                // element before passing it to setValue.
                return new DatabaseDescriptor();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // No occurrence bounds are set, and the field is not marked required.
        desc.setValidator(fieldValidator);

        //-- _backupCollectionsList
        desc = new XMLFieldDescriptorImpl(BackupCollectionMetaData.class, "_backupCollectionsList", "backup-collection", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupDatabaseMetaData target = (BackupDatabaseMetaData) object;
                return target.getBackupCollections();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupDatabaseMetaData target = (BackupDatabaseMetaData) object;
                    // Appends one collection per backup-collection element, keeping document
                    // order.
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
        // Repeating element: each entry of the getValue array is written as its own element, and
        // an empty array writes none.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.BackupDatabaseMetaDataDescriptor()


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
        // Links this descriptor to BackupDatabaseMetaData, the class Castor creates for a
        // backup-database element.
        return com.drabenix.server.dataobjects.BackupDatabaseMetaData.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // Acts as its own type validator, so validation runs the field validators set up in the
        // constructor, including the minimum of one database-id.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
