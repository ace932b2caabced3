/*
 * Maps PolicyScheduleType to a schedule-policy element: id, type, status, begin and end go into
 * attributes, and recurs goes into a single child element. Each field has an anonymous
 * XMLFieldHandler that calls the matching getter when writing and setter when reading. The two
 * enumerated attributes are wrapped in EnumFieldHandler and the two dates in DateFieldHandler, so
 * the inner handlers only see typed objects, never raw attribute text. The attributes are
 * unqualified, while the recurs element is placed in the tig namespace.
 */
package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.DateFieldHandler;
import org.exolab.castor.xml.handlers.EnumFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps PolicyScheduleType to the "schedule-policy" element in the tig
 * namespace.
 */
public class PolicyScheduleTypeDescriptor extends XMLClassDescriptorImpl {

    /**
     * nsPrefix and identity are never assigned here, so their getters return null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public PolicyScheduleTypeDescriptor() {
        super();
        // With a sequence compositor, child elements follow the order they are added; recurs is
        // the only element, and the attributes are unordered.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "schedule-policy";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _id
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_id", "id", NodeType.Attribute);
        // Set from the attribute text as one whole value, never filled in as a child object.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PolicyScheduleType target = (PolicyScheduleType) object;
                return target.getId();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PolicyScheduleType target = (PolicyScheduleType) object;
                    target.setId((java.lang.String) value);
                } catch (Exception ex) {
                    // A wrongly typed value, such as a non-String id, is rethrown as
                    // IllegalStateException with only the original exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Null because the attribute text itself becomes the String value.
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _type
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.BackupType.class, "_type", "type", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PolicyScheduleType target = (PolicyScheduleType) object;
                return target.getType();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PolicyScheduleType target = (PolicyScheduleType) object;
                    target.setType((com.drabenix.server.dataobjects.types.BackupType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Null for the enum field too; EnumFieldHandler builds the BackupType from the
                // attribute text instead.
                return null;
            }
        });
        // EnumFieldHandler converts the type attribute's text to a BackupType instance and back,
        // so setType is only ever handed that type.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.BackupType.class, handler));
        addFieldDescriptor(desc);

        //-- _status
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.ScheduleStatusType.class, "_status", "status", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PolicyScheduleType target = (PolicyScheduleType) object;
                return target.getStatus();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PolicyScheduleType target = (PolicyScheduleType) object;
                    target.setStatus((com.drabenix.server.dataobjects.types.ScheduleStatusType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // The same conversion is used for status with ScheduleStatusType, so an unrecognised
        // attribute value fails in the wrapper before reaching setStatus.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.ScheduleStatusType.class, handler));
        addFieldDescriptor(desc);

        //-- _begin
        desc = new XMLFieldDescriptorImpl(java.util.Date.class, "_begin", "begin", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PolicyScheduleType target = (PolicyScheduleType) object;
                return target.getBegin();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PolicyScheduleType target = (PolicyScheduleType) object;
                    target.setBegin((java.util.Date) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Returns a Date set to the current time; the begin value actually stored is
                // parsed from attribute text by the DateFieldHandler wrapped around this handler.
                return new java.util.Date();
            }
        });
        // DateFieldHandler turns the begin attribute's date-time text into a java.util.Date and
        // formats it back when writing.
        desc.setHandler(new DateFieldHandler(handler));
        addFieldDescriptor(desc);

        //-- _end
        desc = new XMLFieldDescriptorImpl(java.util.Date.class, "_end", "end", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PolicyScheduleType target = (PolicyScheduleType) object;
                return target.getEnd();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PolicyScheduleType target = (PolicyScheduleType) object;
                    target.setEnd((java.util.Date) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new java.util.Date();
            }
        });
        // The end attribute uses the same Date conversion as begin. No rule here makes end fall
        // after begin.
        desc.setHandler(new DateFieldHandler(handler));
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _recurs
        desc = new XMLFieldDescriptorImpl(Recurs.class, "_recurs", "recurs", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PolicyScheduleType target = (PolicyScheduleType) object;
                return target.getRecurs();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PolicyScheduleType target = (PolicyScheduleType) object;
                    target.setRecurs((Recurs) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // An empty Recurs is created for the parser to fill from the recurs element's
                // content before setRecurs stores it.
                return new Recurs();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        // Attached after addFieldDescriptor; it still applies because desc is the registered
        // object. Only recurs has a FieldValidator in this descriptor.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.PolicyScheduleTypeDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        // No parent descriptor, so the six fields above are the whole mapping.
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.PolicyScheduleType.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * Returning this makes the descriptor its own TypeValidator, so validate on a
     * PolicyScheduleType runs the recurs field validator registered above.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
