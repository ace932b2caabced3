/*
 * Tells Castor how Result maps to a result element, with date and time as attributes and a status
 * child element qualified with the tig namespace URI. The constructor registers one anonymous
 * handler per field that forwards to the Result getters and setters. The getters below only report
 * the class, name and namespace fixed there.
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
 * Castor class descriptor that maps Result to the "result" element in the tig namespace.
 */
public class ResultDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so getNameSpacePrefix reports null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public ResultDescriptor() {
        super();
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "result";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _date
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_date", "date", NodeType.Attribute);
        // date is a plain String attribute with no DateFieldHandler, so its text is stored and
        // written back exactly as given, with no parsing or format check.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Result target = (Result) object;
                return target.getDate();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Result target = (Result) object;
                    target.setDate((java.lang.String) value);
                } catch (Exception ex) {
                    // Wraps any failure, such as a value that is not a String, as
                    // IllegalStateException holding only the original exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _time
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_time", "time", NodeType.Attribute);
        // time follows the same rule as date: the text is kept exactly as given.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Result target = (Result) object;
                return target.getTime();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Result target = (Result) object;
                    target.setTime((java.lang.String) value);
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

        //-- _status
        desc = new XMLFieldDescriptorImpl(Status.class, "_status", "status", NodeType.Element);
        // status is the only complex field, so it is not marked immutable and gets its own object
        // from newInstance.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                Result target = (Result) object;
                return target.getStatus();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Result target = (Result) object;
                    target.setStatus((Status) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Castor fills this fresh Status from the child content and then hands it to
                // setValue.
                return new Status();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        // A FieldValidator with no occurrence bounds set is attached to status, the only field
        // here with a validator; date and time are registered without one.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.ResultDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        // null: Result has no parent class descriptor to inherit fields from.
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        // Binds this descriptor to Result, so Castor creates a Result for each result element it
        // unmarshals.
        return com.drabenix.server.dataobjects.Result.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor is its own TypeValidator, so Result.validate runs through the field rules
        // registered above.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
