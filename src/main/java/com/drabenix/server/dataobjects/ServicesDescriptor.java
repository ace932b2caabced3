/*
 * Tells Castor how a Services object maps to XML: a services element in the tig namespace whose
 * children are three repeatable elements, connection-pool-service, thread-pool-service and
 * logging-service. Each child has an anonymous XMLFieldHandler that reads through the matching
 * Services array getter and writes through the matching add method, so unmarshalling appends one
 * entry per element read. The constructor registers the three field descriptors in a fixed order,
 * which the sequence compositor turns into the required element order. The remaining getters give
 * Castor the fixed names, the target class and this descriptor as validator.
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
 * Castor class descriptor that maps Services to the "services" element in the tig namespace.
 */
public class ServicesDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so getNameSpacePrefix returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned, so getIdentity returns null; Services has no identity field.
     */
    private XMLFieldDescriptor identity;


    public ServicesDescriptor() {
        super();
        // Sequence compositor: the children must appear in the order their descriptors are added
        // below, connection pools first, then thread pools, then logging.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "services";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _connectionPoolServiceList
        desc = new XMLFieldDescriptorImpl(ConnectionPoolConfig.class, "_connectionPoolServiceList", "connection-pool-service", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Services target = (Services) object;
                // Returns a new array on each call. With the field marked multivalued, Castor
                // writes one connection-pool-service element per array entry, and none for an
                // empty list.
                return target.getConnectionPoolService();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Services target = (Services) object;
                    // Called once per element during unmarshalling, so three
                    // connection-pool-service elements leave three entries. On a Services that
                    // already holds entries, this adds to them rather than replacing them.
                    target.addConnectionPoolService((ConnectionPoolConfig) value);
                } catch (Exception ex) {
                    // Any failure, such as a value of another type failing the cast, surfaces as
                    // an IllegalStateException that carries only the original's toString text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Castor fills this empty ConnectionPoolConfig from the element's content and then
                // passes it to setValue.
                return new ConnectionPoolConfig();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Marks the field as a collection, so Castor walks the getter's array on output and calls
        // setValue once per item on input.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        // No occurrence bounds are set on this validator, so FieldValidator's defaults govern how
        // many connection-pool-service elements are allowed.
        fieldValidator = new FieldValidator();
        // Attaching the validator after addFieldDescriptor still takes effect because the
        // registered descriptor is this same object.
        desc.setValidator(fieldValidator);

        //-- _threadPoolServiceList
        desc = new XMLFieldDescriptorImpl(ThreadPoolConfig.class, "_threadPoolServiceList", "thread-pool-service", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Services target = (Services) object;
                return target.getThreadPoolService();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Services target = (Services) object;
                    // Same append-per-element behaviour as the connection pool handler; the list
                    // only grows.
                    target.addThreadPoolService((ThreadPoolConfig) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new ThreadPoolConfig();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _loggingServiceList
        desc = new XMLFieldDescriptorImpl(LoggingConfig.class, "_loggingServiceList", "logging-service", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Services target = (Services) object;
                return target.getLoggingService();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Services target = (Services) object;
                    // Same append-per-element behaviour; setLoggingService is never used by Castor
                    // here.
                    target.addLoggingService((LoggingConfig) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new LoggingConfig();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.ServicesDescriptor()


    public AccessMode getAccessMode() {
        // No access mode is declared for Services.
        return null;
    }

    public ClassDescriptor getExtends() {
        // Null: there is no parent class descriptor for Services.
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.Services.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor acts as its own TypeValidator, so Castor's Validator checks Services
        // through the field descriptors registered in the constructor.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
