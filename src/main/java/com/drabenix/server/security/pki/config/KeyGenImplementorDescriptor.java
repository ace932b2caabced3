/*
 * Tells Castor how a KeyGenImplementor maps to a key-gen-implementor XML element with three
 * attributes, class-name, algorithm-name and key-size, which are read and written through the
 * bean's getters and setters. The constructor registers one field descriptor per attribute, each
 * with an anonymous handler and a field validator, so marshal, unmarshal and validate on
 * KeyGenImplementor all go through these descriptors. The two names are required strings, while
 * key-size is optional and tracked by the bean's has-flag.
 */
package com.drabenix.server.security.pki.config;

/**
 * Class KeyGenImplementorDescriptor.
 * 
 */
public class KeyGenImplementorDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {
	
	
	private java.lang.String nsPrefix;
	private java.lang.String nsURI;
	private java.lang.String xmlName;
	/**
	 * Never assigned in this class, so getIdentity returns null and the element has no identity
	 * field.
	 */
	private org.exolab.castor.xml.XMLFieldDescriptor identity;
	
	public KeyGenImplementorDescriptor() {
		super();
		nsURI                 = null;
		// Element name used both when writing and when matching incoming XML; with nsURI and
		// nsPrefix null the element is unqualified.
		xmlName               = "key-gen-implementor";
		nsPrefix              = null;
		
		// -- create element descriptor
		org.exolab.castor.xml.util.XMLFieldDescriptorImpl xmlFD = null;
		org.exolab.castor.xml.FieldValidator fieldVal      = null;
		org.exolab.castor.xml.XMLFieldHandler handler      = null;
		org.exolab.castor.mapping.FieldDescriptor fd       = null;
		
		//--- _className
		xmlFD          = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(
				java.lang.String.class, "_className", "class-name", org.exolab.castor.xml.NodeType.Attribute);
		xmlFD.setImmutable(true);
		xmlFD.setHandler(new org.exolab.castor.xml.XMLFieldHandler() {
			
			public java.lang.Object getValue(
					final java.lang.Object target)
			throws java.lang.IllegalStateException {
				return ((KeyGenImplementor) target).getClassName();
			}
			
			public void setValue(
					final java.lang.Object target, final java.lang.Object value)
			throws java.lang.IllegalStateException, java.lang.IllegalArgumentException {
				// Any failure, such as a value that is not a String, is rethrown as
				// IllegalStateException carrying only the original exception's text.
				try {
					((KeyGenImplementor) target).setClassName((java.lang.String) value);
				} catch (java.lang.Exception ex) {
					throw new java.lang.IllegalStateException(ex.toString());
				}
			}
			
			// Returns null because the attribute value is a plain String, not a nested object for
			// the handler to construct.
			public java.lang.Object newInstance(
					final java.lang.Object parent) {
				return null;
			}
			
		});
		// Required, together with minOccurs 1 below, so an element without class-name fails
		// validate and isValid returns false.
		xmlFD.setRequired(true);
		addFieldDescriptor(xmlFD);
		
		//-- validation code for: _className
		fieldVal = new org.exolab.castor.xml.FieldValidator();
		fieldVal.setMinOccurs(1);
		{ //-- local scope
			org.exolab.castor.xml.validators.StringValidator typeVal = new org.exolab.castor.xml.validators.StringValidator();
			// preserve keeps the attribute text exactly as read, so spaces around a class name are
			// not trimmed or collapsed.
			typeVal.setWhiteSpace("preserve");
			fieldVal.setValidator(typeVal);
		}
		xmlFD.setValidator(fieldVal);
		//-- _algorithmName
		xmlFD          = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(
				java.lang.String.class, "_algorithmName", "algorithm-name", org.exolab.castor.xml.NodeType.Attribute);
		xmlFD.setImmutable(true);
		xmlFD.setHandler(new org.exolab.castor.xml.XMLFieldHandler() {
			
			public java.lang.Object getValue(
					final java.lang.Object target)
			throws java.lang.IllegalStateException {
				return ((KeyGenImplementor) target).getAlgorithmName();
			}
			
			public void setValue(
					final java.lang.Object target, final java.lang.Object value)
			throws java.lang.IllegalStateException, java.lang.IllegalArgumentException {
				try {
					((KeyGenImplementor) target).setAlgorithmName((java.lang.String) value);
				} catch (java.lang.Exception ex) {
					throw new java.lang.IllegalStateException(ex.toString());
				}
			}
			
			public java.lang.Object newInstance(
					final java.lang.Object parent) {
				return null;
			}
			
		});
		// algorithm-name follows the same rules as class-name: it is required, needs at least one
		// occurrence and keeps its whitespace as is.
		xmlFD.setRequired(true);
		addFieldDescriptor(xmlFD);
		
		//-- validation code for: _algorithmName
		fieldVal = new org.exolab.castor.xml.FieldValidator();
		fieldVal.setMinOccurs(1);
		{ //-- local scope
			org.exolab.castor.xml.validators.StringValidator typeVal = new org.exolab.castor.xml.validators.StringValidator();
			typeVal.setWhiteSpace("preserve");
			fieldVal.setValidator(typeVal);
		}
		xmlFD.setValidator(fieldVal);
		//-- _keySize
		xmlFD          = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(
				int.class, "_keySize", "key-size", org.exolab.castor.xml.NodeType.Attribute);
		// No setRequired call for this field, so key-size may be absent from the XML.
		xmlFD.setHandler(new org.exolab.castor.xml.XMLFieldHandler() {
			
			public java.lang.Object getValue(
					final java.lang.Object target)
			throws java.lang.IllegalStateException {
				KeyGenImplementor tsi = (KeyGenImplementor) target;
				// When the size was never set or was deleted, null makes the marshaller omit the
				// attribute, even though the field still holds its default of 512.
				if (!tsi.hasKeySize()) { return null; }
				return new java.lang.Integer(tsi.getKeySize());
			}
			
			public void setValue(
					final java.lang.Object target, final java.lang.Object value)
			throws java.lang.IllegalStateException, java.lang.IllegalArgumentException {
				try {
					KeyGenImplementor tsi = (KeyGenImplementor) target;
					// A null value clears the has-flag instead of storing a number, so hasKeySize
					// turns false while getKeySize keeps its last value.
					if (value == null) {
						tsi.deleteKeySize();
						return;
					}
					// Castor delivers the parsed attribute as an Integer, and setKeySize also sets
					// the has-flag, so key-size="1024" leaves getKeySize at 1024 and hasKeySize
					// true.
					tsi.setKeySize(((java.lang.Integer) value).intValue());
				} catch (java.lang.Exception ex) {
					throw new java.lang.IllegalStateException(ex.toString());
				}
			}
			
			public java.lang.Object newInstance(
					final java.lang.Object parent) {
				return null;
			}
			
		});
		addFieldDescriptor(xmlFD);
		
		//-- validation code for: _keySize
		fieldVal = new org.exolab.castor.xml.FieldValidator();
		{ //-- local scope
			// The IntegerValidator is given no bounds, so any int passes this check, including 0
			// or a negative size.
			org.exolab.castor.xml.validators.IntegerValidator typeVal = new org.exolab.castor.xml.validators.IntegerValidator();
			fieldVal.setValidator(typeVal);
		}
		xmlFD.setValidator(fieldVal);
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
		return identity;
	}
	
	/**
	 * Method getJavaClass.
	 * 
	 * @return the Java class represented by this descriptor.
	 */
	public java.lang.Class getJavaClass(
	) {
		return com.drabenix.server.security.pki.config.KeyGenImplementor.class;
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
		// The descriptor acts as its own TypeValidator, so Castor's Validator checks each field
		// against the FieldValidators set in the constructor.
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
