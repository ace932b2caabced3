/*
 * Tells Castor how ResizingStatus maps to a resizing-status element. collection-uri, status and
 * allow-initial become attributes, and each InstanceType becomes a repeated instance child element
 * in the parent's namespace. The constructor registers the three attribute descriptors first and
 * the element descriptor last. Each descriptor has an anonymous handler that casts the target and
 * forwards to its getter or setter. Failures inside those setters surface as
 * IllegalStateException, carrying only the original message text.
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
 * Castor class descriptor that maps ResizingStatus to the "resizing-status" element in the tig
 * namespace.
 */
public class ResizingStatusDescriptor extends XMLClassDescriptorImpl {

    /**
     * nsPrefix and identity are never assigned, so getNameSpacePrefix and getIdentity return null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public ResizingStatusDescriptor() {
        super();
        // Sequence compositor: child elements follow declared order; only the instance field is an
        // element, so the attributes are not affected.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "resizing-status";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _collectionUri
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_collectionUri", "collection-uri", NodeType.Attribute);
        // Marked immutable so that Castor passes a complete String to setValue, which is why
        // newInstance below supplies nothing.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ResizingStatus target = (ResizingStatus) object;
                return target.getCollectionUri();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ResizingStatus target = (ResizingStatus) object;
                    target.setCollectionUri((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // An attribute value is built from its text, so no empty object is offered for
                // Castor to fill.
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _status
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.StatusType.class, "_status", "status", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ResizingStatus target = (ResizingStatus) object;
                return target.getStatus();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ResizingStatus target = (ResizingStatus) object;
                    target.setStatus((com.drabenix.server.dataobjects.types.StatusType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // The plain handler is wrapped in EnumFieldHandler, which converts between attribute text
        // and StatusType, so the inner handler only ever receives StatusType values.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.StatusType.class, handler));
        addFieldDescriptor(desc);

        //-- _allowInitial
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_allowInitial", "allow-initial", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ResizingStatus target = (ResizingStatus) object;
                // Returning null when the flag was never set keeps allow-initial out of the
                // output, so an unset value is not written as false.
                if (!target.hasAllowInitial()) return null;
                return Boolean.valueOf(target.getAllowInitial());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ResizingStatus target = (ResizingStatus) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        // Returns without touching the target, so any earlier value and its
                        // has-flag stay as they were.
                        return;
                    }
                    // For allow-initial="true" the value arrives as Boolean.TRUE, and
                    // setAllowInitial stores true and marks the value as present.
                    target.setAllowInitial(((Boolean) value).booleanValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _instanceList
        desc = new XMLFieldDescriptorImpl(InstanceType.class, "_instanceList", "instance", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                ResizingStatus target = (ResizingStatus) object;
                return target.getInstance();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    ResizingStatus target = (ResizingStatus) object;
                    // Called once for each instance element, appending in document order to the
                    // list already held.
                    target.addInstance((InstanceType) value);
                } catch (Exception ex) {
                    // Only the text of the failure is kept; the original exception is not attached
                    // as a cause.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Castor fills this empty InstanceType from the child element before setValue
                // receives it.
                return new InstanceType();
            }
        });
        desc.setHandler(handler);
        // Only this element descriptor is given the namespace URI; the three attribute descriptors
        // above set none.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Marks the field as a collection so that every instance element is kept, not just the
        // last one.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.ResizingStatusDescriptor()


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
        return com.drabenix.server.dataobjects.ResizingStatus.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor serves as its own TypeValidator for Castor's Validator when
        // ResizingStatus.validate runs.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
