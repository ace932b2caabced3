/*
 * Tells Castor how PkiInfoChoice is written to and read from XML: a key-info element with two
 * optional-looking child elements, public-key and certificate, both of type Key and both in the
 * tig namespace. Each child gets an anonymous XMLFieldHandler that reads through a PkiInfoChoice
 * getter and writes through the matching setter. On reading, each handler also supplies an empty
 * Key for the parser to fill. The constructor builds the whole field table once, and the
 * overridden getters then report the Java class, XML name and namespace Castor needs to match
 * elements to this class.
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
 * Castor class descriptor that maps PkiInfoChoice to the "key-info" element in the tig namespace.
 */
public class PkiInfoChoiceDescriptor extends XMLClassDescriptorImpl {

    /**
     * No code here assigns nsPrefix or identity, so getNameSpacePrefix and getIdentity return
     * null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public PkiInfoChoiceDescriptor() {
        super();
        // With a sequence compositor, children are written in the order the descriptors are added
        // below: public-key first, then certificate.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "key-info";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _publicKey
        desc = new XMLFieldDescriptorImpl(Key.class, "_publicKey", "public-key", NodeType.Element);
        // Bridges Castor to the bean: getValue reads the slot when marshalling, setValue stores
        // the parsed child when unmarshalling.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PkiInfoChoice target = (PkiInfoChoice) object;
                return target.getPublicKey();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PkiInfoChoice target = (PkiInfoChoice) object;
                    target.setPublicKey((Key) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Gives the unmarshaller an empty Key to fill from the public-key element's
                // content before setValue stores it.
                return new Key();
            }
        });
        desc.setHandler(handler);
        // The child element is qualified with the same namespace URI as key-info itself, so an
        // unqualified public-key element would not match this field.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        // The validator is attached after addFieldDescriptor; it still takes effect because desc
        // is the same object that was registered. No occurrence bounds are set on it here.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _certificate
        desc = new XMLFieldDescriptorImpl(Key.class, "_certificate", "certificate", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PkiInfoChoice target = (PkiInfoChoice) object;
                return target.getCertificate();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PkiInfoChoice target = (PkiInfoChoice) object;
                    target.setCertificate((Key) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Same as for public-key: an empty Key is handed out for the certificate element
                // to be parsed into.
                return new Key();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.PkiInfoChoiceDescriptor()


    /**
     * Null access mode and no parent descriptor, so only the two fields registered above are
     * mapped.
     */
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
        return com.drabenix.server.dataobjects.PkiInfoChoice.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor serves as its own TypeValidator, so validation runs through the field
     * validators registered in the constructor.
     */
    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
