/*
 * Tells Castor how BackupCollectionMetaData maps to a backup-collection element: two fields become
 * attributes and the nested CollectionDescriptor becomes a child element. Each field gets an
 * anonymous handler that moves values through the target's getter and setter, and the descriptor
 * itself serves as the validator for instances. The getters at the end return fixed metadata such
 * as the Java class and the element name.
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
 * Castor class descriptor that maps BackupCollectionMetaData to the "backup-collection" element in
 * the tig namespace.
 */
public class BackupCollectionMetaDataDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so the prefix getter returns null; the same holds for identity below.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public BackupCollectionMetaDataDescriptor() {
        super();
        // Sequence ordering governs child elements only, and this class has just one.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "backup-collection";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _collectionId
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_collectionId", "collection-id", NodeType.Attribute);
        // Attribute values arrive as text, so the String is treated as an immutable value and
        // newInstance returns null.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupCollectionMetaData target = (BackupCollectionMetaData) object;
                return target.getCollectionId();
            }

            // A value of the wrong type surfaces as IllegalStateException holding only the cause's
            // text.
            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupCollectionMetaData target = (BackupCollectionMetaData) object;
                    target.setCollectionId((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // No namespace is set on either attribute, so both are written unqualified, unlike the
        // element below.
        desc.setHandler(handler);
        // Required, with a minimum occurrence of 1: an entry without a collection id fails
        // validation.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _databaseName
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_databaseName", "database-name", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupCollectionMetaData target = (BackupCollectionMetaData) object;
                return target.getDatabaseName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupCollectionMetaData target = (BackupCollectionMetaData) object;
                    target.setDatabaseName((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // Neither required nor given a validator, so a missing database-name attribute is
        // accepted.
        desc.setHandler(handler);
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _collectionDescriptor
        desc = new XMLFieldDescriptorImpl(CollectionDescriptor.class, "_collectionDescriptor", "collection-descriptor", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupCollectionMetaData target = (BackupCollectionMetaData) object;
                return target.getCollectionDescriptor();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupCollectionMetaData target = (BackupCollectionMetaData) object;
                    target.setCollectionDescriptor((CollectionDescriptor) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Supplies an empty CollectionDescriptor for the unmarshaller to fill from the child
            // element.
            public Object newInstance(Object parent) {
                return new CollectionDescriptor();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Optional: the validator below sets no minimum occurrence, so the element may be absent.
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.BackupCollectionMetaDataDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    /**
     * The class created when a backup-collection element is unmarshalled.
     */
    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.BackupCollectionMetaData.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * Returns itself; validation runs each registered field validator, and here only collection-id
     * has a minimum.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
