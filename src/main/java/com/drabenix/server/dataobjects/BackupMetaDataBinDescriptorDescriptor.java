/*
 * Describes to Castor how a BackupMetaDataBinDescriptor maps to XML, and Castor pairs the two by
 * the class name with Descriptor appended. The constructor registers a single element field,
 * metadata. Its handler reads and writes the byte array through the data object's getter and
 * setter, and its validator makes the element mandatory. The getters below give Castor the element
 * name, namespace and Java class when it marshals, unmarshals or validates.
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
 * Castor class descriptor that maps BackupMetaDataBinDescriptor to the "backup-metadata-bin"
 * element in the tig namespace.
 */
public class BackupMetaDataBinDescriptorDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public BackupMetaDataBinDescriptorDescriptor() {
        super();
        // Child elements are handled as an ordered sequence; with only one element field there is
        // no other child to order against.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "backup-metadata-bin";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _metadata
        desc = new XMLFieldDescriptorImpl(byte[].class, "_metadata", "metadata", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupMetaDataBinDescriptor target = (BackupMetaDataBinDescriptor) object;
                return target.getMetadata();
            }

            // Any failure, such as a value that is not a byte array, is rethrown as
            // IllegalStateException carrying only the text of the original exception.
            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupMetaDataBinDescriptor target = (BackupMetaDataBinDescriptor) object;
                    target.setMetadata((byte[]) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Supplies no instance for this field, unlike handlers for element objects that return
            // a new object for Castor to fill.
            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            // Together with setRequired above, a minimum of one occurrence makes validate and
            // isValid on the data object fail while the metadata array is null.
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.BackupMetaDataBinDescriptorDescriptor()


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
        return com.drabenix.server.dataobjects.BackupMetaDataBinDescriptor.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor acts as its own type validator, so validating an instance applies the field
     * validators registered in the constructor.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
