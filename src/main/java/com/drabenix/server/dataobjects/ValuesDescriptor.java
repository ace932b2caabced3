/*
 * Tells Castor how a Values object maps to a "Values" element with no namespace, whose children
 * LogicalOffset, PhysicalOffset and Length must appear in that order. The constructor builds, per
 * field, an int field descriptor, an anonymous handler that goes through the Values accessors, and
 * a FieldValidator that requires one occurrence. On output each getValue returns null while the
 * field's has-flag is false, so the element is left out. On input setValue stores the converted
 * Integer through the setter, which also raises the flag.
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
 * Castor class descriptor that maps Values to the "Values" element.
 */
public class ValuesDescriptor extends XMLClassDescriptorImpl {

    /**
     * nsPrefix and identity are never assigned in this class, so getNameSpacePrefix and
     * getIdentity return null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public ValuesDescriptor() {
        super();
        // A sequence compositor makes element order matter: the children follow the order in which
        // their descriptors are added below.
        setCompositorAsSequence();
        nsURI = null;
        xmlName = "Values";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _logicalOffset
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_logicalOffset", "LogicalOffset", NodeType.Element);
        // getValue boxes the int only when hasLogicalOffset is true; for a freshly built Values it
        // returns null, and no LogicalOffset child is written.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Values target = (Values) object;
                if (!target.hasLogicalOffset()) return null;
                return Integer.valueOf(target.getLogicalOffset());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    // A value that is not an Integer fails the cast below, and that or any other
                    // exception is rethrown as IllegalStateException carrying only the original's
                    // toString text.
                    Values target = (Values) object;
                    // a null value clears the optional element
                    if (value == null) {
                        // Returning here leaves both the stored offset and its has-flag exactly as
                        // they were before the call.
                        return;
                    }
                    target.setLogicalOffset(((Integer) value).intValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            // The field is a primitive int, so there is no child object to create and null is
            // returned.
            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Being required, with a minimum of one occurrence set below, means validation rejects any
        // Values whose logical offset was never set.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _physicalOffset
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_physicalOffset", "PhysicalOffset", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Values target = (Values) object;
                // Same pattern as the logical offset handler, bound to the physical offset
                // accessors and flag.
                if (!target.hasPhysicalOffset()) return null;
                return Integer.valueOf(target.getPhysicalOffset());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Values target = (Values) object;
                    // a null value clears the optional element
                    if (value == null) {
                        return;
                    }
                    target.setPhysicalOffset(((Integer) value).intValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Required in the same way, so a missing PhysicalOffset element or an unset physical
        // offset fails validation.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _length
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_length", "Length", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Values target = (Values) object;
                // An unset length is reported as null, and the Length element is left out on
                // output.
                if (!target.hasLength()) return null;
                return Integer.valueOf(target.getLength());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Values target = (Values) object;
                    // a null value clears the optional element
                    if (value == null) {
                        return;
                    }
                    target.setLength(((Integer) value).intValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // The last required child; together with the two above, all three elements must be present
        // for a Values to validate.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.ValuesDescriptor()


    /**
     * No access mode is declared for this class; the method just returns null.
     */
    public AccessMode getAccessMode() {
        return null;
    }

    /**
     * No parent descriptor: Values inherits no mapped fields, unlike
     * ReplicationConfigurationDescriptor, which sets one.
     */
    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.Values.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor acts as its own TypeValidator, so validating a Values runs the field
     * validators registered in the constructor.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
