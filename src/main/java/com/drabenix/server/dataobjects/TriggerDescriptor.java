/*
 * Tells the Castor XML framework how a Trigger object maps to and from a "trigger" element. The
 * constructor builds one field descriptor per mapped field and pairs each with an anonymous
 * handler that reads through a Trigger getter and writes through the matching setter. The
 * attributes id, event and type are registered first, then the child elements groups and content,
 * and the sequence compositor makes that the expected element order. Castor calls getValue when
 * writing XML, and calls newInstance and then setValue when reading it.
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
 * Castor class descriptor that maps Trigger to the "trigger" element in the tig namespace.
 */
public class TriggerDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public TriggerDescriptor() {
        super();
        // Child elements form a sequence, so groups is expected before content, the order in which
        // their descriptors are added below.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "trigger";
        // These three locals are reused for every field. Each addFieldDescriptor call keeps the
        // object desc points to at that moment, so reassigning desc for the next field leaves
        // earlier fields untouched.
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _id
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_id", "id", NodeType.Attribute);
        // A String is treated as a whole value: Castor replaces it through setValue rather than
        // creating an instance and filling it.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Trigger target = (Trigger) object;
                return target.getId();
            }

            // Any failure in the setter, such as a ClassCastException from a value of the wrong
            // type, is rethrown as IllegalStateException whose message is the original exception's
            // text.
            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Trigger target = (Trigger) object;
                    target.setId((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // Returning null tells Castor there is no object to construct for this field; the
            // converted attribute text itself becomes the value.
            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _event
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.TriggerEventType.class, "_event", "event", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Trigger target = (Trigger) object;
                return target.getEvent();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Trigger target = (Trigger) object;
                    target.setEvent((com.drabenix.server.dataobjects.types.TriggerEventType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // The plain handler is wrapped so that attribute text is converted to a TriggerEventType
        // on reading and back to text on writing; the inner handler only ever sees the typed
        // value.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.TriggerEventType.class, handler));
        // The event attribute is mandatory: validation of a Trigger fails when getEvent returns
        // null.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            // minOccurs 1 is the count rule behind the required flag. The validator is attached
            // after addFieldDescriptor, which still takes effect because the registered descriptor
            // is the same object.
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _type
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.TriggerType.class, "_type", "type", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Trigger target = (Trigger) object;
                return target.getType();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Trigger target = (Trigger) object;
                    target.setType((com.drabenix.server.dataobjects.types.TriggerType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // This uses the same enumeration wrapping as event, but type is optional: it has no
        // required flag and no validator, so a missing attribute leaves the value null.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.TriggerType.class, handler));
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _groups
        desc = new XMLFieldDescriptorImpl(Grant.class, "_groups", "groups", NodeType.Element);
        // Unlike the attribute handlers, this element handler supplies a new Grant from
        // newInstance. The unmarshaller fills it from the groups element and then passes it to
        // setValue.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Trigger target = (Trigger) object;
                return target.getGroups();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Trigger target = (Trigger) object;
                    target.setGroups((Grant) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new Grant();
            }
        });
        desc.setHandler(handler);
        // Child elements are qualified with the tig namespace URI. The attribute descriptors above
        // set none, so id, event and type stay unqualified.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        // A default FieldValidator imposes no minimum count, so groups may be absent.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _content
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_content", "content", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Trigger target = (Trigger) object;
                return target.getContent();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Trigger target = (Trigger) object;
                    target.setContent((java.lang.String) value);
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
        // The content element must be present, with at least one occurrence, for a Trigger to
        // validate.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.TriggerDescriptor()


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
        // Links this descriptor to the Trigger class so Castor can resolve which descriptor serves
        // a Trigger instance.
        return com.drabenix.server.dataobjects.Trigger.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor is itself the TypeValidator, so validating a Trigger applies the field
     * validators registered in the constructor.
     */
    public TypeValidator getValidator() {
        return this;
    }

    /**
     * Together with getNameSpaceURI, this name identifies the element a Trigger is written as and
     * read from.
     */
    public String getXMLName() {
        return xmlName;
    }

}
