/*
 * Tells Castor how a ReplicationConfiguration maps to a "replication-configuration" element and
 * its children, all in the tig namespace. The constructor first sets the descriptor of
 * DataSourceInstanceData as the parent, so the inherited fields are mapped there. It then adds one
 * field descriptor for each own field, in the order vendor, host, port, user-name, password,
 * queue-manager, channel, domain, container, broker. Each field gets an anonymous handler that
 * reads and writes through the matching ReplicationConfiguration accessor, and the vendor handler
 * is wrapped so that element text is converted to and from JmsVendors. Only vendor is marked
 * required and given a validator.
 */
package com.drabenix.server.dataobjects.replication;

import com.drabenix.server.dataobjects.DataSourceInstanceDataDescriptor;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.EnumFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps ReplicationConfiguration to the "replication-configuration"
 * element in the tig namespace.
 */
public class ReplicationConfigurationDescriptor extends XMLClassDescriptorImpl {

    /**
     * nsPrefix and identity are never assigned in this class, so the prefix and identity getters
     * return null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public ReplicationConfigurationDescriptor() {
        super();
        // The parent descriptor maps the DataSourceInstanceData fields of the same object, so only
        // the fields declared in ReplicationConfiguration are added below.
        setExtends(new DataSourceInstanceDataDescriptor());
        // The sequence compositor makes the children's order significant: they must follow the
        // order in which the descriptors are added.
        setCompositorAsSequence();
        // The element's own namespace; each field descriptor below sets the same URI again, so the
        // child elements are qualified the same way as this element.
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "replication-configuration";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _vendor
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.replication.types.JmsVendors.class, "_vendor", "vendor", NodeType.Element);
        // Marked immutable, so the vendor is replaced as a whole through setValue rather than
        // changed in place.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ReplicationConfiguration target = (ReplicationConfiguration) object;
                // Vendor has no has-flag: a null vendor is returned as null and no vendor element
                // is written.
                return target.getVendor();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ReplicationConfiguration target = (ReplicationConfiguration) object;
                    // A null value is passed through and clears the vendor, unlike the port
                    // handler, which ignores null; a value of another type fails the cast and
                    // becomes an IllegalStateException carrying only the original's toString text.
                    target.setVendor((com.drabenix.server.dataobjects.replication.types.JmsVendors) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // The enum handler sits between Castor and the anonymous handler and converts between
        // element text and JmsVendors, so the inner setValue receives typed values.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.replication.types.JmsVendors.class, handler));
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Together with the minimum of one occurrence set below, this makes validation fail when
        // the vendor element is missing.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _host
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_host", "host", NodeType.Element);
        // Unlike vendor, host has neither a required mark nor a validator, so it is optional, and
        // a null host leaves the element out.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ReplicationConfiguration target = (ReplicationConfiguration) object;
                return target.getHost();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ReplicationConfiguration target = (ReplicationConfiguration) object;
                    // Stores the String as given, null included; no check is made on its content.
                    target.setHost((java.lang.String) value);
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

        //-- _port
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_port", "port", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ReplicationConfiguration target = (ReplicationConfiguration) object;
                // getValue returns null until setPort has run, so an unset port is left out of the
                // output rather than written as 0.
                if (!target.hasPort()) return null;
                return Integer.valueOf(target.getPort());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ReplicationConfiguration target = (ReplicationConfiguration) object;
                    // a null value clears the optional element
                    if (value == null) {
                        // A null value leaves both the port and its flag untouched.
                        return;
                    }
                    // The Integer is unboxed into the primitive field, and setPort raises the
                    // has-flag.
                    target.setPort(((Integer) value).intValue());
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
        // Port has no validator and no immutable mark, so it is optional and any int is accepted.
        addFieldDescriptor(desc);

        //-- _userName
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_userName", "user-name", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ReplicationConfiguration target = (ReplicationConfiguration) object;
                return target.getUserName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ReplicationConfiguration target = (ReplicationConfiguration) object;
                    // Like host, the user name is stored as given, and a null value clears it.
                    target.setUserName((java.lang.String) value);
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

        //-- _password
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_password", "password", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ReplicationConfiguration target = (ReplicationConfiguration) object;
                return target.getPassword();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ReplicationConfiguration target = (ReplicationConfiguration) object;
                    // The password is stored exactly as this handler receives it, with no
                    // conversion.
                    target.setPassword((java.lang.String) value);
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
        // Optional like the other string fields: no required mark and no validator are set.
        addFieldDescriptor(desc);

        //-- _queueManager
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_queueManager", "queue-manager", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ReplicationConfiguration target = (ReplicationConfiguration) object;
                return target.getQueueManager();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ReplicationConfiguration target = (ReplicationConfiguration) object;
                    // The queue manager follows the same pass-through pattern, and a value that is
                    // not a String fails the cast and is rethrown as IllegalStateException.
                    target.setQueueManager((java.lang.String) value);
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

        //-- _channel
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_channel", "channel", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ReplicationConfiguration target = (ReplicationConfiguration) object;
                return target.getChannel();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ReplicationConfiguration target = (ReplicationConfiguration) object;
                    // The channel handler applies no check of its own; any String, or null, is
                    // stored.
                    target.setChannel((java.lang.String) value);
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

        //-- _domain
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_domain", "domain", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ReplicationConfiguration target = (ReplicationConfiguration) object;
                return target.getDomain();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ReplicationConfiguration target = (ReplicationConfiguration) object;
                    // The domain is handled like the other optional strings, so an absent domain
                    // element leaves the field null.
                    target.setDomain((java.lang.String) value);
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

        //-- _container
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_container", "container", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ReplicationConfiguration target = (ReplicationConfiguration) object;
                return target.getContainer();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ReplicationConfiguration target = (ReplicationConfiguration) object;
                    // The container is read and written as plain text through its accessors, with
                    // no conversion.
                    target.setContainer((java.lang.String) value);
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

        //-- _broker
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_broker", "broker", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ReplicationConfiguration target = (ReplicationConfiguration) object;
                return target.getBroker();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ReplicationConfiguration target = (ReplicationConfiguration) object;
                    // The broker is stored as given; null leaves the broker absent on output.
                    target.setBroker((java.lang.String) value);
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
        // Broker is the last child in the sequence, so a descriptor added after it would expect
        // its element after broker.
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.replication.ReplicationConfigurationDescriptor()


    /**
     * No access mode is declared for this class; the method just returns null.
     */
    public AccessMode getAccessMode() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    /**
     * Binds this descriptor to ReplicationConfiguration, so its field handlers can safely cast the
     * object they receive to that class.
     */
    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.replication.ReplicationConfiguration.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The class descriptor acts as its own validator, so validating an instance runs the vendor
     * field's minimum-occurrence check registered in the constructor.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
