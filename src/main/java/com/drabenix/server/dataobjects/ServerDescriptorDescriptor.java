/*
 * Tells Castor how to map a ServerDescriptor to a "server-descriptor" element in the tig namespace
 * that is built only from child elements, with no attributes. Three string elements (product name,
 * product version and dataset version) are followed by three nested objects (permissions,
 * supported versions and resize schedule). The sequence compositor fixes that order on both input
 * and output. For each field, Castor uses an anonymous XMLFieldHandler to read through a
 * ServerDescriptor getter when marshalling and to write through the matching setter when
 * unmarshalling. Only dataset-version is required, and the descriptor serves as its own type
 * validator.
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
 * Castor class descriptor that maps ServerDescriptor to the "server-descriptor" element in the tig
 * namespace.
 */
public class ServerDescriptorDescriptor extends XMLClassDescriptorImpl {

    /**
     * nsPrefix and identity are left unassigned here, so getNameSpacePrefix and getIdentity return
     * null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public ServerDescriptorDescriptor() {
        super();
        // Fixes the child order to match the order of the addFieldDescriptor calls below:
        // product-name, product-version, dataset-version, permissions, supported-versions,
        // resize-schedule.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "server-descriptor";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _productName
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_productName", "product-name", NodeType.Element);
        // Immutable String value: Castor assigns a new one through setValue instead of changing it
        // in place.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ServerDescriptor target = (ServerDescriptor) object;
                return target.getProductName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ServerDescriptor target = (ServerDescriptor) object;
                    // A value of any type other than String fails this cast. The failure is
                    // rethrown below as an IllegalStateException that carries only the message
                    // text.
                    target.setProductName((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Null lets Castor create the String itself from the element text.
                return null;
            }
        });
        desc.setHandler(handler);
        // Each child element gets the tig namespace URI explicitly, so it is matched and written
        // in the same namespace as the enclosing element.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // There is no required flag or validator here, so a missing product-name element is
        // accepted. The same holds for product-version.
        addFieldDescriptor(desc);

        //-- _productVersion
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_productVersion", "product-version", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ServerDescriptor target = (ServerDescriptor) object;
                return target.getProductVersion();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ServerDescriptor target = (ServerDescriptor) object;
                    target.setProductVersion((java.lang.String) value);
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

        //-- _datasetVersion
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_datasetVersion", "dataset-version", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ServerDescriptor target = (ServerDescriptor) object;
                return target.getDatasetVersion();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ServerDescriptor target = (ServerDescriptor) object;
                    target.setDatasetVersion((java.lang.String) value);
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
        // dataset-version is the one required field. With minOccurs 1 below, validate fails
        // whenever getDatasetVersion() returns null.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _permissions
        desc = new XMLFieldDescriptorImpl(GrantList.class, "_permissions", "permissions", NodeType.Element);
        // The three nested fields have no setImmutable call. Castor builds each object through
        // newInstance and fills it from the element's children.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ServerDescriptor target = (ServerDescriptor) object;
                return target.getPermissions();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ServerDescriptor target = (ServerDescriptor) object;
                    target.setPermissions((GrantList) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Returns an empty GrantList, which Castor populates from the permissions
                // element's content before setValue stores it.
                return new GrantList();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        // A validator with no bounds set, so permissions may be absent. The same pattern follows
        // for supported-versions and resize-schedule.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _supportedVersions
        desc = new XMLFieldDescriptorImpl(SupportedVersions.class, "_supportedVersions", "supported-versions", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ServerDescriptor target = (ServerDescriptor) object;
                return target.getSupportedVersions();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ServerDescriptor target = (ServerDescriptor) object;
                    // Replaces any SupportedVersions stored earlier, since this field holds a
                    // single value.
                    target.setSupportedVersions((SupportedVersions) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // An empty SupportedVersions for Castor to fill from the supported-versions
                // element.
                return new SupportedVersions();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _resizeSchedule
        desc = new XMLFieldDescriptorImpl(ResizingSchedule.class, "_resizeSchedule", "resize-schedule", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ServerDescriptor target = (ServerDescriptor) object;
                return target.getResizeSchedule();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ServerDescriptor target = (ServerDescriptor) object;
                    target.setResizeSchedule((ResizingSchedule) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // An empty ResizingSchedule for Castor to fill from the resize-schedule element
                // before setValue stores it.
                return new ResizingSchedule();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.ServerDescriptorDescriptor()


    /**
     * No access mode and no superclass descriptor are declared.
     */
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
     * Ties this descriptor to ServerDescriptor. Castor uses it to choose the class to create when
     * reading a server-descriptor element.
     */
    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.ServerDescriptor.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * Validating a ServerDescriptor runs through this descriptor's field validators, which is
     * where the dataset-version minimum is applied.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
