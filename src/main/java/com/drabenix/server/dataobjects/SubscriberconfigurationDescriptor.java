/*
 * Describes to Castor how a Subscriberconfiguration maps to XML: a root element in a fixed
 * namespace URI holding five child elements, publisher, subscriber, tempdirectory, backuppath and
 * backupname, in that order. The constructor registers one field descriptor per property. Each has
 * an anonymous handler that reads through the matching getter when marshalling and writes through
 * the matching setter when unmarshalling. Every field is marked required with a minimum of one
 * occurrence, and the field validators attached here supply the occurrence checks used in
 * validation. The getters at the end return the names set in the constructor, or null for the
 * members left unset.
 */
package com.drabenix.server.dataobjects;

/**
 * Class SubscriberconfigurationDescriptor.
 */


public class SubscriberconfigurationDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl  {


      //-------------------------------/
     //- Private instance variables : -/
    //-------------------------------/

    private String nsPrefix;
    /**
     * Used for the root element and, through getNameSpaceURI, for the whole class; each field
     * descriptor below sets the same URI on its own, so a change here must be repeated in all five
     * places.
     */
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned, so getIdentity returns null and the class has no identity field.
     */
    private org.exolab.castor.xml.XMLFieldDescriptor identity;

      //----------------/
     //- Constructors -/
    //----------------/

    public SubscriberconfigurationDescriptor() {
        super();
        this.nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        // Root element name; it is also what getXMLName returns.
        xmlName = "subscriberconfiguration";
        
        org.exolab.castor.xml.XMLFieldDescriptor  elementDescriptor = null;
        org.exolab.castor.xml.XMLFieldDescriptor  attributeDescriptor = null;
        org.exolab.castor.xml.XMLFieldDescriptor  temp = null;
         
        
        // Child elements form a sequence, so their expected order is the order of the
        // addFieldDescriptor calls below; moving a block changes the element order.
        setCompositorAsSequence();
        //-- initialize element descriptors
        
        //-- _publisher
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl elemDesc = 
            new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(Publisher.class, "_publisher", "publisher", org.exolab.castor.xml.NodeType.Element);
        elemDesc.setHandler( new org.exolab.castor.xml.XMLFieldHandler() {
            // Has no try block, so an object that is not a Subscriberconfiguration raises
            // ClassCastException directly, unlike setValue.
            public Object getValue( Object object ) throws IllegalStateException {
                Subscriberconfiguration target = (Subscriberconfiguration) object;
                return target.getPublisher();
            }
            public void setValue( Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                // Any failure, such as a value that is not a Publisher, reaches the caller as an
                // IllegalStateException carrying only the original exception's text.
                try {
                    Subscriberconfiguration target = (Subscriberconfiguration) object;
                    target.setPublisher( (Publisher) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            
            // Supplies the empty Publisher that is filled from the child element's content before
            // it is passed to setValue.
            public Object newInstance(Object parent) {return new Publisher();
            }
        } );
        elemDesc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Together with minOccurs 1 below, a Subscriberconfiguration whose publisher is null fails
        // validation, so its isValid returns false.
        elemDesc.setRequired(true);
        elemDesc.setMultivalued(false);
        // Registered after the handler, namespace and flags are set; the validator is attached
        // afterwards to the same descriptor object.
        addFieldDescriptor(elemDesc);
        
        //-- validation code for: _publisher
        org.exolab.castor.xml.FieldValidator fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        elemDesc.setValidator(fieldValidator);
        
        //-- _subscriber
        elemDesc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(Subscriber.class, "_subscriber", "subscriber", org.exolab.castor.xml.NodeType.Element);
        // Same pattern as publisher, for the subscriber element, the second child in the sequence.
        elemDesc.setHandler( new org.exolab.castor.xml.XMLFieldHandler() {
            public Object getValue( Object object ) throws IllegalStateException {
                Subscriberconfiguration target = (Subscriberconfiguration) object;
                return target.getSubscriber();
            }
            public void setValue( Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Subscriberconfiguration target = (Subscriberconfiguration) object;
                    target.setSubscriber( (Subscriber) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            
            public Object newInstance(Object parent) {return new Subscriber();
            }
        } );
        elemDesc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        elemDesc.setRequired(true);
        elemDesc.setMultivalued(false);
        addFieldDescriptor(elemDesc);
        
        //-- validation code for: _subscriber
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        // Each field gets its own FieldValidator instance, so the settings of one field never
        // carry over to another.
        elemDesc.setValidator(fieldValidator);
        
        //-- _tempdirectory
        elemDesc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.String.class, "_tempdirectory", "tempdirectory", org.exolab.castor.xml.NodeType.Element);
        elemDesc.setHandler( new org.exolab.castor.xml.XMLFieldHandler() {
            public Object getValue( Object object ) throws IllegalStateException {
                Subscriberconfiguration target = (Subscriberconfiguration) object;
                return target.getTempdirectory();
            }
            public void setValue( Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Subscriberconfiguration target = (Subscriberconfiguration) object;
                    target.setTempdirectory( (String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            
            // The tempdirectory and backuppath handlers start from an empty String, while the
            // backupname handler below returns null.
            public Object newInstance(Object parent) {return new String();
            }
        } );
        elemDesc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // All five elements are required and single-valued, so each maps to exactly one element
        // rather than a list.
        elemDesc.setRequired(true);
	    elemDesc.setMultivalued(false);
        addFieldDescriptor(elemDesc);
        
        //-- validation code for: _tempdirectory
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        elemDesc.setValidator(fieldValidator);
        
        //-- _backuppath
        elemDesc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.String.class, "_backuppath", "backuppath", org.exolab.castor.xml.NodeType.Element);
        elemDesc.setHandler( new org.exolab.castor.xml.XMLFieldHandler() {
            public Object getValue( Object object ) throws IllegalStateException {
                Subscriberconfiguration target = (Subscriberconfiguration) object;
                return target.getBackuppath();
            }
            public void setValue( Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Subscriberconfiguration target = (Subscriberconfiguration) object;
                    target.setBackuppath( (String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            
            public Object newInstance(Object parent) {return new String();
            }
        } );
        elemDesc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        elemDesc.setRequired(true);
		    elemDesc.setMultivalued(false);
        addFieldDescriptor(elemDesc);
        
        //-- validation code for: _backuppath
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        elemDesc.setValidator(fieldValidator);
        
        //-- _backupname
        elemDesc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.String.class, "_backupname", "backupname", org.exolab.castor.xml.NodeType.Element);
        // Of the five fields, only backupname is marked immutable.
        elemDesc.setImmutable(true);        
        elemDesc.setHandler( new org.exolab.castor.xml.XMLFieldHandler() {
            public Object getValue( Object object ) throws IllegalStateException {
                Subscriberconfiguration target = (Subscriberconfiguration) object;
                return target.getBackupname();
            }
            public void setValue( Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    Subscriberconfiguration target = (Subscriberconfiguration) object;
                    target.setBackupname( (String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            
            public Object newInstance(Object parent) {
                // Returns null, so the handler gives no starting instance for this field.
                return null;
            }
        } );
        elemDesc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        elemDesc.setRequired(true);
  	    elemDesc.setMultivalued(false);
        addFieldDescriptor(elemDesc);
        
        //-- validation code for: _backupname
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
          // Only backupname gets a type validator; the other four fields are checked for
          // occurrence alone.
          org.exolab.castor.xml.validators.StringValidator typeValidator;
            typeValidator = new org.exolab.castor.xml.validators.StringValidator();
            // With the preserve whitespace mode, the string is validated as given, without its
            // spaces being replaced or collapsed.
            typeValidator.setWhiteSpace("preserve");
            
            fieldValidator.setValidator(typeValidator);
        }
        elemDesc.setValidator(fieldValidator);
        
    } //-- com.drabenix.server.dataobjects.SubscriberconfigurationDescriptor()


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method getAccessMode.
     * 
     * @return the access mode specified for this class.
     */
    public org.exolab.castor.mapping.AccessMode getAccessMode() {
        // No access mode is declared for the described class.
        return null;
    }

    /**
     * Method getExtends.
     * 
     * @return the extends
     */
    public org.exolab.castor.mapping.ClassDescriptor getExtends() {
        // Null because Subscriberconfiguration has no described superclass; all five fields are
        // registered directly on this descriptor.
        return null;
    }

    /**
     * Method getIdentity.
     * 
     * @return the identity field, null if this class has no
     * identity.
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        // Returns null, as identity is never set.
        return identity;
    }

    
    /**
     * Method getJavaClass.
     * 
     * @return the Java class represented by this descriptor.
     */
    public java.lang.Class getJavaClass() {
        // Ties the descriptor to Subscriberconfiguration; the handlers above cast their target
        // object to this same class.
        return com.drabenix.server.dataobjects.Subscriberconfiguration.class;
    }

    /**
     * Method getNameSpacePrefix.
     * 
     * @return the namespace prefix to use when marshaling as XML.
     */
    public java.lang.String getNameSpacePrefix() {
        // nsPrefix is never assigned, so this returns null and no prefix is fixed for marshalled
        // elements.
        return nsPrefix;
    }

    /**
     * Method getNameSpaceURI.
     * 
     * @return the namespace URI used when marshaling and
     * unmarshaling as XML.
     */
    public java.lang.String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * Method getValidator.
     * 
     * @return a specific validator for the class described by this
     * ClassDescriptor.
     */
    public org.exolab.castor.xml.TypeValidator getValidator() {
        // The descriptor serves as its own type validator, applying the field validators attached
        // in the constructor.
        return this;
    }

    /**
     * Method getXMLName.
     * 
     * @return the XML Name for the Class being described.
     */
    public java.lang.String getXMLName() {
        // Returns "subscriberconfiguration", the root element name set in the constructor.
        return xmlName;
    }

}
