/*
 * Tells Castor how a Tape maps to a tape XML element with six attributes (id, reel, sequence,
 * type, medium, handle) and four child elements (label, catalog, device, result). The constructor
 * registers one field descriptor per field. Each descriptor pairs an XML name and node type with a
 * handler that reads and writes the value through Tape's getters and setters, plus a
 * FieldValidator holding the occurrence and type rules. Castor's Marshaller, Unmarshaller and
 * Validator, which Tape calls, read these descriptors to turn a Tape into XML, build one from XML,
 * and check it. Attributes are registered first, then elements in their required order.
 */
package com.drabenix.server.dataobjects;

/**
 * Class TapeDescriptor.
 */
public class TapeDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private java.lang.String nsPrefix;
    private java.lang.String nsURI;
    private java.lang.String xmlName;
    private org.exolab.castor.xml.XMLFieldDescriptor identity;


      //----------------/
     //- Constructors -/
    //----------------/

    public TapeDescriptor() 
    {
        super();
        // Namespace of the tape element itself; the same URI is set on each child element
        // descriptor below, so the children are qualified in the same namespace as their parent.
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        // Local name used for the element when a Tape is marshalled and matched when one is
        // unmarshalled.
        xmlName = "tape";
        // fieldValidator holds the string fields' validators and fieldValidator3 the others; both
        // are reassigned to a new FieldValidator before each descriptor, so no two descriptors
        // share a validator object.
        org.exolab.castor.xml.FieldValidator fieldValidator = null;
        // Child elements form a sequence, so label, catalog, device and result are expected in the
        // order they are added further down.
        setCompositorAsSequence();
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc = null;
        org.exolab.castor.xml.FieldValidator fieldValidator3 = null;
        //-- initialize attribute descriptors
        
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.String.class, "_id", "id", org.exolab.castor.xml.NodeType.Attribute);
        // Castor calls getValue when writing the id attribute and setValue when reading it;
        // setValue rewraps any failure, such as a value that is not a String, as an
        // IllegalStateException carrying only the original exception's text.
        desc.setHandler(new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws java.lang.IllegalStateException
            {
                Tape target = (Tape) object;
                return target.getId();
            }
            public void setValue( java.lang.Object object, java.lang.Object value) 
                throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
            {
                try {
                    Tape target = (Tape) object;
                    target.setId( (java.lang.String) value);
                } catch (java.lang.Exception ex) {
                    throw new java.lang.IllegalStateException(ex.toString());
                }
            }
            // Gives the unmarshaller an empty String to start from when it needs a fresh value for
            // this field.
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new java.lang.String();
            }
        } );
        // Marks id as mandatory; together with minOccurs 1 below, validating a Tape whose id is
        // null fails.
        desc.setRequired(true);
        addFieldDescriptor(desc);
        
        //-- validation code for: _id
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        fieldValidator.setMinOccurs(1);
        { //-- local scope
            // The id text must also pass Castor's NameValidator, in the mode selected by the
            // constant passed here.
            org.exolab.castor.xml.validators.NameValidator typeValidator = new org.exolab.castor.xml.validators.NameValidator((short) 1);
            fieldValidator.setValidator(typeValidator);
        }
        desc.setValidator(fieldValidator);
        // reel is an int, so the descriptor uses the primitive type and the handler boxes and
        // unboxes it.
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.Integer.TYPE, "_reel", "reel", org.exolab.castor.xml.NodeType.Attribute);
        desc.setHandler(new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws java.lang.IllegalStateException
            {
                Tape target = (Tape) object;
                // When reel was never set, null is returned, so no reel attribute is written
                // instead of a default 0.
                if(!target.hasReel())
                    return null;
                return new java.lang.Integer(target.getReel());
            }
            public void setValue( java.lang.Object object, java.lang.Object value) 
                throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
            {
                try {
                    Tape target = (Tape) object;
                    // A null value returns early and leaves both the reel value and its has-flag
                    // as they were; unlike sequence and handle, nothing is deleted.
                    if (value == null) {
                        return;
                    }
                    target.setReel( ((java.lang.Integer) value).intValue());
                } catch (java.lang.Exception ex) {
                    throw new java.lang.IllegalStateException(ex.toString());
                }
            }
            // Returns null because a primitive needs no instance created before its value is set.
            public java.lang.Object newInstance(java.lang.Object parent) {
                return null;
            }
        } );
        desc.setRequired(true);
        addFieldDescriptor(desc);
        
        //-- validation code for: _reel
        fieldValidator3 = new org.exolab.castor.xml.FieldValidator();
        // Requires reel to occur once; with the null from getValue above, a Tape whose reel was
        // never set does not meet this rule.
        fieldValidator3.setMinOccurs(1);
        { //-- local scope
            org.exolab.castor.xml.validators.IntegerValidator typeValidator = new org.exolab.castor.xml.validators.IntegerValidator();
            fieldValidator3.setValidator(typeValidator);
        }
        desc.setValidator(fieldValidator3);
        // sequence is optional: unlike reel it gets neither setRequired nor a minOccurs, so
        // leaving it unset is not a validation error.
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.Integer.TYPE, "_sequence", "sequence", org.exolab.castor.xml.NodeType.Attribute);
        desc.setHandler(new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws java.lang.IllegalStateException
            {
                Tape target = (Tape) object;
                if(!target.hasSequence())
                    return null;
                return new java.lang.Integer(target.getSequence());
            }
            public void setValue( java.lang.Object object, java.lang.Object value) 
                throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
            {
                try {
                    Tape target = (Tape) object;
                    // if null, use delete method for optional primitives 
                    if (value == null) {
                        // Clearing the has-flag makes getValue above return null again, so the
                        // attribute is dropped on the next marshal.
                        target.deleteSequence();
                        return;
                    }
                    target.setSequence( ((java.lang.Integer) value).intValue());
                } catch (java.lang.Exception ex) {
                    throw new java.lang.IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                return null;
            }
        } );
        addFieldDescriptor(desc);
        
        //-- validation code for: _sequence
        fieldValidator3 = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            org.exolab.castor.xml.validators.IntegerValidator typeValidator = new org.exolab.castor.xml.validators.IntegerValidator();
            fieldValidator3.setValidator(typeValidator);
        }
        desc.setValidator(fieldValidator3);
        // type maps to a TapeTypeType attribute; the handler below deals only in TapeTypeType
        // objects.
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.TapeTypeType.class, "_type", "type", org.exolab.castor.xml.NodeType.Attribute);
        // This inner handler is not installed directly: it is wrapped by the EnumFieldHandler
        // below, which converts between the attribute's text and a TapeTypeType value before and
        // after delegating to it.
        org.exolab.castor.xml.XMLFieldHandler typeHandler = new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws java.lang.IllegalStateException
            {
                Tape target = (Tape) object;
                return target.getType();
            }
            public void setValue( java.lang.Object object, java.lang.Object value) 
                throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
            {
                try {
                    Tape target = (Tape) object;
                    target.setType( (com.drabenix.server.dataobjects.types.TapeTypeType) value);
                } catch (java.lang.Exception ex) {
                    throw new java.lang.IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                return null;
            }
        } ;
        desc.setHandler(new org.exolab.castor.xml.handlers.EnumFieldHandler(com.drabenix.server.dataobjects.types.TapeTypeType.class, typeHandler));
        // Marks the value as immutable, so Castor sets a whole new TapeTypeType instead of
        // changing the one already held.
        desc.setImmutable(true);
        desc.setRequired(true);
        addFieldDescriptor(desc);
        
        //-- validation code for: _type
        fieldValidator3 = new org.exolab.castor.xml.FieldValidator();
        fieldValidator3.setMinOccurs(1);
        desc.setValidator(fieldValidator3);
        // medium is an optional string attribute; a null medium is simply not written.
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.String.class, "_medium", "medium", org.exolab.castor.xml.NodeType.Attribute);
        desc.setHandler(new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws java.lang.IllegalStateException
            {
                Tape target = (Tape) object;
                return target.getMedium();
            }
            public void setValue( java.lang.Object object, java.lang.Object value) 
                throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
            {
                try {
                    Tape target = (Tape) object;
                    target.setMedium( (java.lang.String) value);
                } catch (java.lang.Exception ex) {
                    throw new java.lang.IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                // As for id, an empty String is the starting instance the unmarshaller may
                // request.
                return new java.lang.String();
            }
        } );
        addFieldDescriptor(desc);
        
        //-- validation code for: _medium
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            // When present, medium must pass the same NameValidator mode as id.
            org.exolab.castor.xml.validators.NameValidator typeValidator = new org.exolab.castor.xml.validators.NameValidator((short) 1);
            fieldValidator.setValidator(typeValidator);
        }
        desc.setValidator(fieldValidator);
        // handle follows the same optional-primitive pattern as sequence: the has-flag decides
        // whether it is written, and a null value clears it.
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.Integer.TYPE, "_handle", "handle", org.exolab.castor.xml.NodeType.Attribute);
        desc.setHandler(new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws java.lang.IllegalStateException
            {
                Tape target = (Tape) object;
                if(!target.hasHandle())
                    return null;
                return new java.lang.Integer(target.getHandle());
            }
            public void setValue( java.lang.Object object, java.lang.Object value) 
                throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
            {
                try {
                    Tape target = (Tape) object;
                    // if null, use delete method for optional primitives 
                    if (value == null) {
                        // Clearing the flag keeps a later getHandle result, still the last stored
                        // int, from being marshalled.
                        target.deleteHandle();
                        return;
                    }
                    target.setHandle( ((java.lang.Integer) value).intValue());
                } catch (java.lang.Exception ex) {
                    throw new java.lang.IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                return null;
            }
        } );
        addFieldDescriptor(desc);
        
        //-- validation code for: _handle
        fieldValidator3 = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            org.exolab.castor.xml.validators.IntegerValidator typeValidator = new org.exolab.castor.xml.validators.IntegerValidator();
            fieldValidator3.setValidator(typeValidator);
        }
        desc.setValidator(fieldValidator3);
        
        //-- initialize element descriptors
        
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.Label.class, "_label", "label", org.exolab.castor.xml.NodeType.Element);
        // Label is the first child element; its getValue and setValue pass the whole Label object
        // through unchanged.
        desc.setHandler(new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws java.lang.IllegalStateException
            {
                Tape target = (Tape) object;
                return target.getLabel();
            }
            public void setValue( java.lang.Object object, java.lang.Object value) 
                throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
            {
                try {
                    Tape target = (Tape) object;
                    target.setLabel( (com.drabenix.server.dataobjects.Label) value);
                } catch (java.lang.Exception ex) {
                    throw new java.lang.IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                // The unmarshaller asks for a new empty Label to fill from the nested XML before
                // setValue attaches it to the Tape.
                return new com.drabenix.server.dataobjects.Label();
            }
        } );
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // label must be present, and setMultivalued(false) limits it to a single occurrence rather
        // than a list.
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        
        //-- validation code for: _label
        fieldValidator3 = new org.exolab.castor.xml.FieldValidator();
        // Validation fails when label is null.
        fieldValidator3.setMinOccurs(1);
        desc.setValidator(fieldValidator3);
        
        // catalog, device and result repeat the label pattern with their own types, in this fixed
        // order required by the sequence compositor.
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.Catalog.class, "_catalog", "catalog", org.exolab.castor.xml.NodeType.Element);
        desc.setHandler(new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws java.lang.IllegalStateException
            {
                Tape target = (Tape) object;
                return target.getCatalog();
            }
            public void setValue( java.lang.Object object, java.lang.Object value) 
                throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
            {
                try {
                    Tape target = (Tape) object;
                    target.setCatalog( (com.drabenix.server.dataobjects.Catalog) value);
                } catch (java.lang.Exception ex) {
                    throw new java.lang.IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drabenix.server.dataobjects.Catalog();
            }
        } );
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // catalog is required exactly as label is.
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        
        //-- validation code for: _catalog
        fieldValidator3 = new org.exolab.castor.xml.FieldValidator();
        fieldValidator3.setMinOccurs(1);
        desc.setValidator(fieldValidator3);
        
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.Device.class, "_device", "device", org.exolab.castor.xml.NodeType.Element);
        desc.setHandler(new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws java.lang.IllegalStateException
            {
                Tape target = (Tape) object;
                return target.getDevice();
            }
            public void setValue( java.lang.Object object, java.lang.Object value) 
                throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
            {
                try {
                    Tape target = (Tape) object;
                    target.setDevice( (com.drabenix.server.dataobjects.Device) value);
                } catch (java.lang.Exception ex) {
                    throw new java.lang.IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drabenix.server.dataobjects.Device();
            }
        } );
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // device is also required, so a Tape missing any of label, catalog or device fails
        // validation.
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        
        //-- validation code for: _device
        fieldValidator3 = new org.exolab.castor.xml.FieldValidator();
        fieldValidator3.setMinOccurs(1);
        desc.setValidator(fieldValidator3);
        
        // result is the only optional child element: it has no setRequired call and no minOccurs
        // below.
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.Result.class, "_result", "result", org.exolab.castor.xml.NodeType.Element);
        desc.setHandler(new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws java.lang.IllegalStateException
            {
                Tape target = (Tape) object;
                return target.getResult();
            }
            public void setValue( java.lang.Object object, java.lang.Object value) 
                throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
            {
                try {
                    Tape target = (Tape) object;
                    target.setResult( (com.drabenix.server.dataobjects.Result) value);
                } catch (java.lang.Exception ex) {
                    throw new java.lang.IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new com.drabenix.server.dataobjects.Result();
            }
        } );
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        
        //-- validation code for: _result
        fieldValidator3 = new org.exolab.castor.xml.FieldValidator();
        // An empty FieldValidator is still attached so result follows the same validation path as
        // the other fields without adding any rule.
        desc.setValidator(fieldValidator3);
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method getAccessMode
     */
    public org.exolab.castor.mapping.AccessMode getAccessMode() 
    {
        return null;
    }

    /**
     * Method getExtends
     */
    public org.exolab.castor.mapping.ClassDescriptor getExtends() 
    {
        return null;
    }

    /**
     * Method getIdentity
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity() 
    {
        return identity;
    }

    /**
     * Method getJavaClass
     */
    public java.lang.Class getJavaClass() 
    {
        // Ties this descriptor to Tape, the class whose instances the handlers above cast their
        // target object to.
        return com.drabenix.server.dataobjects.Tape.class;
    }

    /**
     * Method getNameSpacePrefix
     */
    public java.lang.String getNameSpacePrefix() 
    {
        return nsPrefix;
    }

    /**
     * Method getNameSpaceURI
     */
    public java.lang.String getNameSpaceURI() 
    {
        return nsURI;
    }

    /**
     * Method getValidator
     */
    public org.exolab.castor.xml.TypeValidator getValidator() 
    {
        // The descriptor itself serves as the type validator, so validating a Tape runs each field
        // descriptor's validator registered above.
        return this;
    }

    /**
     * Method getXMLName
     */
    public java.lang.String getXMLName() 
    {
        // Returns the element name set in the constructor.
        return xmlName;
    }

}
