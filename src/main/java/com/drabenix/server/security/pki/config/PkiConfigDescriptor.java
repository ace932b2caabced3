/*
 * Tells Castor how a PkiConfig maps to a pki-config XML element holding one description child
 * followed by one or more key-gen-implementor children. The constructor registers a field
 * descriptor for each child, with handlers that reach PkiConfig only through its public accessors.
 * Each nested entry is created here and then filled by Castor from its own element.
 * PkiConfig.validate uses the FieldValidators attached below, because this descriptor returns
 * itself as the type validator.
 */
package com.drabenix.server.security.pki.config;

/**
 * Class PkiConfigDescriptor.
 * 
 */
public class PkiConfigDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {
	
	
	private java.lang.String nsPrefix;
	private java.lang.String nsURI;
	private java.lang.String xmlName;
	private org.exolab.castor.xml.XMLFieldDescriptor identity;
	
	public PkiConfigDescriptor() {
		super();
		nsURI                 = null;
		xmlName               = "pki-config"; 
		nsPrefix              = null;
		// With a sequence compositor the children must appear in the order their descriptors are
		// added, so description has to come before the first key-gen-implementor.
		setCompositorAsSequence();
		
		
		// -- create element descriptors
		
		org.exolab.castor.xml.util.XMLFieldDescriptorImpl fieldDescriptor  = null;
		org.exolab.castor.xml.FieldValidator         fieldValidator         = null;
		org.exolab.castor.xml.XMLFieldHandler        handler                = null;
		org.exolab.castor.mapping.FieldDescriptor    fieldMapDescriptor     = null;  
		
		
		// -- _description
		fieldDescriptor     = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(
				java.lang.String.class, "_description", "description", org.exolab.castor.xml.NodeType.Element);
		fieldDescriptor.setImmutable(true);
		fieldDescriptor.setHandler(
				new org.exolab.castor.xml.XMLFieldHandler() {
					public java.lang.Object getValue( final java.lang.Object target ) 
							throws java.lang.IllegalStateException {
						return ((com.drabenix.server.security.pki.config.PkiConfig)target).getDescription();
					}
					public void setValue( final java.lang.Object target, final java.lang.Object value) 
							throws java.lang.IllegalStateException, java.lang.IllegalArgumentException {
						try {
							((com.drabenix.server.security.pki.config.PkiConfig)target).setDescription( (java.lang.String) value);
						}
						catch (java.lang.Exception ex) {
							throw new java.lang.IllegalStateException(ex.toString());
						}
					}
					public java.lang.Object newInstance( final java.lang.Object parent ) {
						return null;
					}
				}
				);
		// description is a required child element; with minOccurs 1, a pki-config without it fails
		// validate and isValid returns false.
		fieldDescriptor.setRequired(true);
		// Single-valued, so setValue replaces the description rather than accumulating values.
		fieldDescriptor.setMultivalued(false);
		addFieldDescriptor(fieldDescriptor);
		
		//-- validation code for: _description
		fieldValidator = new org.exolab.castor.xml.FieldValidator();
		fieldValidator.setMinOccurs(1);
		{ //-- local scope
			org.exolab.castor.xml.validators.StringValidator typeValidator;
			typeValidator = new org.exolab.castor.xml.validators.StringValidator();
			typeValidator.setWhiteSpace("preserve");
			fieldValidator.setValidator(typeValidator);
		}
		fieldDescriptor.setValidator(fieldValidator);
		// -- _keyGenImplementorList
		fieldDescriptor     = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(
				com.drabenix.server.security.pki.config.KeyGenImplementor.class, 
				"_keyGenImplementorList", 
				"key-gen-implementor", 
				org.exolab.castor.xml.NodeType.Element);
		fieldDescriptor.setHandler(
				new org.exolab.castor.xml.XMLFieldHandler() {
					public java.lang.Object getValue( final java.lang.Object target ) 
							throws java.lang.IllegalStateException {
						// Returns a new array built from the list, so the marshaller writes one
						// key-gen-implementor element per entry, in list order.
						return ((com.drabenix.server.security.pki.config.PkiConfig)target).getKeyGenImplementor();
					}
					public void setValue( final java.lang.Object target, final java.lang.Object value) 
							throws java.lang.IllegalStateException, java.lang.IllegalArgumentException {
						// Called once for each unmarshalled element and appends it, so entries
						// keep document order; unmarshalling into an object that already holds
						// entries adds to them rather than replacing them.
						try {
							((com.drabenix.server.security.pki.config.PkiConfig)target).addKeyGenImplementor( (com.drabenix.server.security.pki.config.KeyGenImplementor) value);
						}
						catch (java.lang.Exception ex) {
							throw new java.lang.IllegalStateException(ex.toString());
						}
					}
					public java.lang.Object newInstance( final java.lang.Object parent ) {
						// Gives Castor an empty KeyGenImplementor for each key-gen-implementor
						// element, and its attributes are filled in afterwards, so keySize stays
						// at 512 with hasKeySize false when key-size is absent.
						return new com.drabenix.server.security.pki.config.KeyGenImplementor();
					}
				}
				);
		fieldDescriptor.setRequired(true);
		// Multivalued makes Castor call setValue once for each occurrence instead of expecting a
		// single value.
		fieldDescriptor.setMultivalued(true);
		addFieldDescriptor(fieldDescriptor);
		
		//-- validation code for: _keyGenImplementorList
		fieldValidator = new org.exolab.castor.xml.FieldValidator();
		// At least one entry is needed to pass validation, and no maximum is set, so any larger
		// number of entries is accepted.
		fieldValidator.setMinOccurs(1);
		fieldDescriptor.setValidator(fieldValidator);
	}
	
	/**
	 * Method getAccessMode.
	 * 
	 * @return the access mode specified for this class.
	 */
	public org.exolab.castor.mapping.AccessMode getAccessMode(
	) {
		return null;
	}
	
	/**
	 * Method getExtends.
	 * 
	 * @return the extended ClassDescriptor
	 */
	public org.exolab.castor.mapping.ClassDescriptor getExtends(
	) {
		return null;
	}
	
	/**
	 * Method getIdentity.
	 * 
	 * @return the identity FieldDescriptor
	 */
	public org.exolab.castor.mapping.FieldDescriptor getIdentity(
	) {
		// identity is never assigned, so this returns null.
		return identity;
	}
	
	/**
	 * Method getJavaClass.
	 * 
	 * @return the Java class represented by this descriptor.
	 */
	public java.lang.Class getJavaClass(
	) {
		return com.drabenix.server.security.pki.config.PkiConfig.class;
	}
	
	/**
	 * Method getNameSpacePrefix.
	 * 
	 * @return the namespace prefix to use when marshaling as XML.
	 */
	public java.lang.String getNameSpacePrefix(
	) {
		return nsPrefix;
	}
	
	/**
	 * Method getNameSpaceURI.
	 * 
	 * @return the namespace URI used when marshaling and 
	 * unmarshaling as XML.
	 */
	public java.lang.String getNameSpaceURI(
	) {
		return nsURI;
	}
	
	/**
	 * Method getValidator.
	 * 
	 * @return a specific validator for the class described by this
	 * ClassDescriptor.
	 */
	public org.exolab.castor.xml.TypeValidator getValidator(
	) {
		return this;
	}
	
	/**
	 * Method getXMLName.
	 * 
	 * @return the XML Name for the Class being described.
	 */
	public java.lang.String getXMLName(
	) {
		return xmlName;
	}
	
}
