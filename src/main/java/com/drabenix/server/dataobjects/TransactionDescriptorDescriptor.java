/*
 * Maps a TransactionDescriptor to a "transaction-descriptor" element of the tig namespace. xid is
 * written as an attribute, followed by start-time, duration, status, session-id and user as child
 * elements in that order. Most field descriptors are paired with an anonymous handler that reaches
 * the object only through its public getters and setters. Two fields differ: xid uses
 * XIDFieldHandler, and start-time's handler is wrapped in Castor's DateFieldHandler to turn the
 * Date into text and back. Duration uses the has-flag pattern, so an unset duration is left out of
 * the output. The descriptor also serves as the type validator.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.fieldhandlers.XIDFieldHandler;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.DateFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps TransactionDescriptor to the "transaction-descriptor" element
 * in the tig namespace.
 */
public class TransactionDescriptorDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned in this class, so getNameSpacePrefix returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public TransactionDescriptorDescriptor() {
        super();
        // Child elements must follow registration order: start-time, duration, status, session-id,
        // user.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "transaction-descriptor";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        //-- initialize attribute descriptors

        //-- _xid
        desc = new XMLFieldDescriptorImpl(javax.transaction.xa.Xid.class, "_xid", "xid", NodeType.Attribute);
        desc.setHandler(new XIDFieldHandler());
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _startTime
        desc = new XMLFieldDescriptorImpl(java.util.Date.class, "_startTime", "start-time", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                TransactionDescriptor target = (TransactionDescriptor) object;
                return target.getStartTime();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TransactionDescriptor target = (TransactionDescriptor) object;
                    target.setStartTime((java.util.Date) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Unlike the other handlers, this one returns a new Date holding the current time
            // rather than null.
            public Object newInstance(Object parent) {
                return new java.util.Date();
            }
        });
        // The wrapper converts between java.util.Date and its XML date-time text and passes the
        // actual get and set to the inner handler.
        desc.setHandler(new DateFieldHandler(handler));
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        //-- _duration
        desc = new XMLFieldDescriptorImpl(Long.TYPE, "_duration", "duration", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                TransactionDescriptor target = (TransactionDescriptor) object;
                // For an unset duration, returning null lets Castor omit the element; a duration
                // explicitly set to 0 is still written.
                if (!target.hasDuration()) return null;
                return Long.valueOf(target.getDuration());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TransactionDescriptor target = (TransactionDescriptor) object;
                    // a null value clears the optional element
                    if (value == null) {
                        // Leaves both the duration and its has-duration flag as they were.
                        return;
                    }
                    // setDuration also raises the has-duration flag. A value that is not a Long
                    // raises ClassCastException, which is rethrown as IllegalStateException
                    // carrying only its text.
                    target.setDuration(((Long) value).longValue());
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

        //-- _status
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_status", "status", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                TransactionDescriptor target = (TransactionDescriptor) object;
                return target.getStatus();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TransactionDescriptor target = (TransactionDescriptor) object;
                    target.setStatus((java.lang.String) value);
                } catch (Exception ex) {
                    // Only the cause's toString survives in the new exception, not its stack
                    // trace.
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

        //-- _sessionId
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_sessionId", "session-id", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                TransactionDescriptor target = (TransactionDescriptor) object;
                return target.getSessionId();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TransactionDescriptor target = (TransactionDescriptor) object;
                    target.setSessionId((java.lang.String) value);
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

        //-- _user
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_user", "user", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                TransactionDescriptor target = (TransactionDescriptor) object;
                return target.getUser();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    TransactionDescriptor target = (TransactionDescriptor) object;
                    target.setUser((java.lang.String) value);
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
    } //-- com.drabenix.server.dataobjects.TransactionDescriptorDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        // identity is never assigned, so this returns null.
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.TransactionDescriptor.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor is its own validator and checks each registered field of a
        // TransactionDescriptor.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
