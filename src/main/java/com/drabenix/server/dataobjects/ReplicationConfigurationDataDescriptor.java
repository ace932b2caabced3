/*
 * Describes to Castor how ReplicationConfigurationData maps to an XML element. The element has
 * four child elements in sequence, all in the tig namespace: status, role,
 * heartbeat-status-interval and redolog-configuration. Status and role are enum values converted
 * through EnumFieldHandler, and both are required with a minimum of one occurrence, so validating
 * an object without them fails. The heartbeat interval relies on the data object's has-flag to
 * stay optional. The redo-log child is a nested object that Castor creates through newInstance and
 * fills using its own descriptor.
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
 * Castor class descriptor that maps ReplicationConfigurationData to the
 * "ReplicationConfigurationData" element in the tig namespace.
 */
public class ReplicationConfigurationDataDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public ReplicationConfigurationDataDescriptor() {
        super();
        // The sequence order follows the addFieldDescriptor calls: status, role,
        // heartbeat-status-interval, then redolog-configuration.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "ReplicationConfigurationData";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        // One variable is reused for all validators; each descriptor keeps the FieldValidator that
        // was attached to it.
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _status
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.ReplicationStatus.class, "_status", "status", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ReplicationConfigurationData target = (ReplicationConfigurationData) object;
                return target.getStatus();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ReplicationConfigurationData target = (ReplicationConfigurationData) object;
                    target.setStatus((com.drabenix.server.dataobjects.types.ReplicationStatus) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // EnumFieldHandler converts element text to ReplicationStatus and back, wrapping the plain
        // handler that deals in ReplicationStatus objects.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.ReplicationStatus.class, handler));
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Required, together with minOccurs 1 below, makes the status element mandatory; the
        // Validator rejects an object whose status is null.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        // Attached after addFieldDescriptor, but desc still refers to the same registered
        // descriptor, so the validator takes effect.
        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _role
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.RecoveryRole.class, "_role", "role", NodeType.Element);
        // Role follows the same enum conversion and required rule as status.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ReplicationConfigurationData target = (ReplicationConfigurationData) object;
                return target.getRole();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ReplicationConfigurationData target = (ReplicationConfigurationData) object;
                    target.setRole((com.drabenix.server.dataobjects.types.RecoveryRole) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.RecoveryRole.class, handler));
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _heartbeatStatusInterval
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_heartbeatStatusInterval", "heartbeat-status-interval", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ReplicationConfigurationData target = (ReplicationConfigurationData) object;
                // Returns null for an unset interval so Castor writes no element. Once the flag is
                // set, even 0 is written: setHeartbeatStatusInterval(0) yields an element holding
                // 0.
                if (!target.hasHeartbeatStatusInterval()) return null;
                return Integer.valueOf(target.getHeartbeatStatusInterval());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ReplicationConfigurationData target = (ReplicationConfigurationData) object;
                    // a null value clears the optional element
                    if (value == null) {
                        // Returning here leaves the target unchanged: the flag and the stored
                        // number stay as they were.
                        return;
                    }
                    // A non-Integer value fails the cast and comes back as IllegalStateException
                    // holding the cause's text.
                    target.setHeartbeatStatusInterval(((Integer) value).intValue());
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
        // No required flag and no FieldValidator, so the interval element may be absent.
        addFieldDescriptor(desc);

        //-- _redologConfiguration
        desc = new XMLFieldDescriptorImpl(RedologConfiguration.class, "_redologConfiguration", "redolog-configuration", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ReplicationConfigurationData target = (ReplicationConfigurationData) object;
                return target.getRedologConfiguration();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ReplicationConfigurationData target = (ReplicationConfigurationData) object;
                    // Stores the given instance by reference; a null value sets the field to null.
                    target.setRedologConfiguration((RedologConfiguration) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Gives Castor an empty RedologConfiguration to fill from the child element's own
                // children before setValue stores it.
                return new RedologConfiguration();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        // A default FieldValidator with no minimum, so a missing redolog-configuration element
        // passes validation.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.ReplicationConfigurationDataDescriptor()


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
        return com.drabenix.server.dataobjects.ReplicationConfigurationData.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // Returning this lets the Castor Validator use this descriptor's field validators when it
        // checks an instance.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
