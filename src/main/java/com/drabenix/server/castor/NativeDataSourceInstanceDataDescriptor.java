/*
 * Tells Castor how NativeDataSourceInstanceData maps to XML. It maps to a native-instance-data
 * element in the tig namespace, with compression as an attribute and database-location and
 * backup-location as required child elements. The constructor builds one field descriptor per
 * field. Each descriptor has an anonymous handler that moves values between the XML and the
 * object's getters and setters. Fields of the base class are mapped by the
 * DataSourceInstanceDataDescriptor set as the extended descriptor.
 */
package com.drabenix.server.castor;

import com.drabenix.server.dataobjects.DataSourceInstanceDataDescriptor;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps NativeDataSourceInstanceData to the "native-instance-data"
 * element in the tig namespace.
 */
public class NativeDataSourceInstanceDataDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public NativeDataSourceInstanceDataDescriptor() {
        super();
        // Inherited fields are mapped by the base descriptor; without this the base class data
        // would be neither read nor written.
        setExtends(new DataSourceInstanceDataDescriptor());
        // Child elements are expected in the order they are added below: database-location, then
        // backup-location.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "native-instance-data";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _compression
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_compression", "compression", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NativeDataSourceInstanceData target = (NativeDataSourceInstanceData) object;
                // An unset compression gives null rather than 0, so marshalling has no value for
                // the attribute. A fresh object gets no compression attribute, while one after
                // setCompression(0) gets compression="0".
                if (!target.hasCompression()) return null;
                return Integer.valueOf(target.getCompression());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NativeDataSourceInstanceData target = (NativeDataSourceInstanceData) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    // The attribute value arrives as an Integer; compression="3" becomes
                    // setCompression(3), which also sets the presence flag. A null value returns
                    // above and leaves both compression fields as they were.
                    target.setCompression(((Integer) value).intValue());
                } catch (Exception ex) {
                    // Any failure, such as a value that is not an Integer, is rethrown as
                    // IllegalStateException carrying only the original exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // The handler builds no child objects, because the field holds a plain int rather
                // than a nested data object.
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _databaseLocation
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_databaseLocation", "database-location", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NativeDataSourceInstanceData target = (NativeDataSourceInstanceData) object;
                return target.getDatabaseLocation();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NativeDataSourceInstanceData target = (NativeDataSourceInstanceData) object;
                    target.setDatabaseLocation((java.lang.String) value);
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
        // Marked required with at least one occurrence, so validation fails for an instance
        // without a database location.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _backupLocation
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_backupLocation", "backup-location", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                NativeDataSourceInstanceData target = (NativeDataSourceInstanceData) object;
                return target.getBackupLocation();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    NativeDataSourceInstanceData target = (NativeDataSourceInstanceData) object;
                    target.setBackupLocation((java.lang.String) value);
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
        // The backup location is required in the same way as the database location.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.castor.NativeDataSourceInstanceDataDescriptor()


    public AccessMode getAccessMode() {
        // No access mode is given for this descriptor.
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        // No identity field is assigned in the constructor, so this returns null.
        return identity;
    }

    public Class getJavaClass() {
        // Ties this descriptor to the data class it maps.
        return com.drabenix.server.castor.NativeDataSourceInstanceData.class;
    }

    public String getNameSpacePrefix() {
        // nsPrefix is never assigned, so no fixed prefix is given for the tig namespace.
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor serves as its own validator, applying the field validators set in the
        // constructor.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
