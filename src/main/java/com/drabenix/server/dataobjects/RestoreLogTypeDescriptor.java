/*
 * Tells Castor how RestoreLogType maps to XML: four attributes (type, status, start, end) and
 * three child elements (source, uri, error) in that sequence. Each field is reached through an
 * anonymous handler that calls the data object's getters and setters. The constructor builds and
 * registers every field descriptor once, and the getters below only report the class, namespace
 * and name fixed there. While unmarshalling, Castor asks newInstance for a value holder, fills it,
 * then passes it to setValue; while marshalling, it reads values through getValue.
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
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps RestoreLogType to the "restore" element in the tig namespace.
 */
public class RestoreLogTypeDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so getNameSpacePrefix returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned, so getIdentity reports null and no field acts as the identity.
     */
    private XMLFieldDescriptor identity;


    public RestoreLogTypeDescriptor() {
        super();
        // Sequence compositor: child elements are expected in the order they are registered below,
        // source then uri then error.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "restore";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _type
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_type", "type", NodeType.Attribute);
        // An immutable field value is built from the text and passed whole to setValue rather than
        // created and filled, which is why newInstance returns null for the String fields.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                RestoreLogType target = (RestoreLogType) object;
                return target.getType();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    RestoreLogType target = (RestoreLogType) object;
                    target.setType((java.lang.String) value);
                } catch (Exception ex) {
                    // Any failure, such as a ClassCastException from a value of the wrong type, is
                    // rethrown as IllegalStateException carrying only the text of the original
                    // exception.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);

        //-- _status
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_status", "status", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                RestoreLogType target = (RestoreLogType) object;
                return target.getStatus();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    RestoreLogType target = (RestoreLogType) object;
                    target.setStatus((java.lang.String) value);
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

        //-- _start
        desc = new XMLFieldDescriptorImpl(java.util.Date.class, "_start", "start", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                RestoreLogType target = (RestoreLogType) object;
                return target.getStart();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    RestoreLogType target = (RestoreLogType) object;
                    target.setStart((java.util.Date) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Returns a new Date as the value holder; the conversion to and from text happens
                // in the DateFieldHandler wrapper below.
                return new java.util.Date();
            }
        });
        // DateFieldHandler wraps the plain handler so the start attribute is parsed from and
        // formatted to text as a date, while getValue and setValue still deal in java.util.Date.
        desc.setHandler(new DateFieldHandler(handler));
        addFieldDescriptor(desc);

        //-- _end
        desc = new XMLFieldDescriptorImpl(java.util.Date.class, "_end", "end", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                RestoreLogType target = (RestoreLogType) object;
                return target.getEnd();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    RestoreLogType target = (RestoreLogType) object;
                    target.setEnd((java.util.Date) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new java.util.Date();
            }
        });
        // Same date wrapping as start, so both timestamps use one text format.
        desc.setHandler(new DateFieldHandler(handler));
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _source
        desc = new XMLFieldDescriptorImpl(SourceType.class, "_source", "source", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                RestoreLogType target = (RestoreLogType) object;
                return target.getSource();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    RestoreLogType target = (RestoreLogType) object;
                    target.setSource((SourceType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // source is a complex element: Castor needs a fresh SourceType to fill from the
                // child content before setValue stores it, so this field is not marked immutable.
                return new SourceType();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        // Only source gets a FieldValidator in this descriptor, created with no occurrence bounds
        // set; the other fields are registered without one.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _urisList
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_urisList", "uri", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                RestoreLogType target = (RestoreLogType) object;
                // Returns a copied array of all URIs; because the field is multivalued, Castor
                // writes one uri element per array entry.
                return target.getUris();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    RestoreLogType target = (RestoreLogType) object;
                    // Called once per uri element while unmarshalling, so values accumulate
                    // through addUris rather than replacing the list; two elements a then b give
                    // getUris() == {a, b}.
                    target.addUris((java.lang.String) value);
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
        // Multivalued tells Castor to treat the field as a collection of repeated uri elements
        // rather than a single value.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        //-- _error
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_error", "error", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                RestoreLogType target = (RestoreLogType) object;
                return target.getError();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    RestoreLogType target = (RestoreLogType) object;
                    target.setError((java.lang.String) value);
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
    } //-- com.drabenix.server.dataobjects.RestoreLogTypeDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    /**
     * null: RestoreLogType has no parent class descriptor to inherit fields from.
     */
    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        // Links this descriptor to RestoreLogType, the class Castor instantiates for each restore
        // element it unmarshals.
        return com.drabenix.server.dataobjects.RestoreLogType.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor acts as its own TypeValidator, so validating a RestoreLogType runs
        // through the field validator registered above.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
