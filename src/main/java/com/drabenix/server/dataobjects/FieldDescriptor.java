/*
 * Describes Field to Castor, mapping it to an element named "Field" with no namespace set. The
 * element has a required int "number" attribute and a sequence of zero or more "Values" child
 * elements. The constructor builds one field descriptor per member. Each gets an anonymous handler
 * that goes through Field's public methods and a FieldValidator that sets occurrence limits.
 * Castor reads the name, namespace and Java class through the getters below.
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
import org.exolab.castor.xml.validators.IntegerValidator;

public class FieldDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;

    //-- default constructor
    public FieldDescriptor() {
        super();
        setCompositorAsSequence();
        // Unlike the sibling descriptors, no nsURI is assigned, so getNameSpaceURI returns null.
        xmlName = "Field";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _number
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_number", "number", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Field target = (Field) object;
                // Returning null for an unset number keeps the attribute out of the output. The
                // required flag then lets validation reject such a field.
                if (!target.hasNumber()) return null;
                return new Integer(target.getNumber());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Field target = (Field) object;
                    // ignore null values for non optional primitives
                    if (value == null) return;
                    // The unmarshaller supplies the parsed attribute as an Integer. For example,
                    // number="7" becomes setNumber(7), which also sets the has-number flag.
                    target.setNumber(((Integer) value).intValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // A primitive int has nothing to construct, so the value arrives whole in
                // setValue.
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            // No minimum or maximum is set on this IntegerValidator.
            IntegerValidator iv = new IntegerValidator();
            fieldValidator.setMinOccurs(1);
            fieldValidator.setValidator(iv);
        }
        desc.setValidator(fieldValidator);

        //-- initialize element descriptors

        //-- _valuesList
        desc = new XMLFieldDescriptorImpl(Values.class, "_valuesList", "Values", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Field target = (Field) object;
                return target.getValues();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Field target = (Field) object;
                    // Each parsed Values element is appended, which keeps document order.
                    target.addValues((Values) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Gives the unmarshaller an empty Values object to fill from the child element
                // before setValue appends it.
                return new Values();
            }
        });
        desc.setHandler(handler);
        // Multivalued, so marshalling writes one Values element per entry of the array that
        // getValues returns.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(0);
        }
        desc.setValidator(fieldValidator);
    }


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
        return com.drabenix.server.dataobjects.Field.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
