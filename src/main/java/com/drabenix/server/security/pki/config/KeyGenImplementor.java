package com.drabenix.server.security.pki.config;

import org.exolab.castor.mapping.UnmarshallingContentHandler;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Describes one <code>KeyPairGenerator</code> implementation: the class to use,<br/>
 * the key generation algorithm it implements and, optionally, the key size.
 */
public class KeyGenImplementor implements java.io.Serializable {
	
	/**
	 * The class name that will be used for producing keys.
	 */
	private java.lang.String _className;
	
	/**
	 * The keygen algorithm name that the above class shall implement.
	 */
	private java.lang.String _algorithmName;
	
	/**
	 * The key size to use with this algorithm.
	 */
	private int _keySize = 512;
	
	/**
	 * keeps track of state for field: keySize
	 */
	private boolean _has_keySize;
	
	public KeyGenImplementor() {
		super();
	}
	
	/**
	 * Copies the object by streaming its marshal events straight into a Castor unmarshal handler,
	 * which builds a separate object tree without writing any text. Any exception from marshal is
	 * rethrown as an unchecked IllegalStateException, so no partial copy is returned.
	 */
	public Object clone() {
		UnmarshalHandler unmFinal = new Unmarshaller(this.getClass(), this.getClass().getClassLoader()).createHandler();
		try {
			this.marshal(new UnmarshallingContentHandler(unmFinal));		
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
		return unmFinal.getObject();
	}
	
	public Object clone(ClassLoader cl) {
		// The given loader is used to load the class being rebuilt, so the copy can belong to a
		// different class loader than this instance.
		UnmarshalHandler unmFinal = new Unmarshaller(this.getClass(), cl).createHandler();
		try {
			this.marshal(new UnmarshallingContentHandler(unmFinal));		
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
		return unmFinal.getObject();
	}

	
	
	public void deleteKeySize() {
		// Only the flag is cleared. _keySize keeps its last value, and getKeySize still returns
		// it.
		_has_keySize= false;
	}

	
	public boolean equals(
			final java.lang.Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj instanceof KeyGenImplementor) {
			KeyGenImplementor temp = (KeyGenImplementor) obj;
			if (this._className != null) {
				if (temp._className == null) { return false; }
				else if (!(this._className.equals(temp._className))) { return false; }
			}
			else if (temp._className != null) { return false; }
			if (this._algorithmName != null) {
				if (temp._algorithmName == null) { return false; }
				else if (!(this._algorithmName.equals(temp._algorithmName))) { return false; }
			}
			else if (temp._algorithmName != null) { return false; }
			// _keySize is compared even when no key size is set. An instance given
			// setKeySize(1024) and then deleteKeySize() differs from a fresh one, which holds 512.
			if (this._keySize != temp._keySize) { return false; }
			if (this._has_keySize != temp._has_keySize) { return false; }
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the value of field 'algorithmName'. The field
	 * 'algorithmName' has the following description: The keygen
	 * algorithm name that the above class shall implement.
	 * 
	 * @return the value of field 'AlgorithmName'.
	 */
	public java.lang.String getAlgorithmName(
	) {
		return this._algorithmName;
	}
	
	/**
	 * Returns the value of field 'className'. The field
	 * 'className' has the following description: The class name
	 * that will be used for producing keys.
	 * 
	 * @return the value of field 'ClassName'.
	 */
	public java.lang.String getClassName(
	) {
		return this._className;
	}
	
	/**
	 * Returns the value of field 'keySize'. The field 'keySize'
	 * has the following description: The key size to use with this
	 * algorithm.
	 * 
	 * @return the value of field 'KeySize'.
	 */
	public int getKeySize(
	) {
		return this._keySize;
	}
	
	
	public boolean hasKeySize(
	) {
		return this._has_keySize;
	}
	
	
	public boolean isValid(
	) {
		try {
			// Only ValidationException maps to false; runtime exceptions from validation
			// propagate.
			validate();
		} catch (org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	}
	
	/**
	 *
	 * 
	 * @param out
	 * @throws org.exolab.castor.xml.MarshalException if object is
	 * null or if any SAXException is thrown during marshaling
	 * @throws org.exolab.castor.xml.ValidationException if this
	 * object is an invalid instance according to the schema
	 */
	public void marshal(
			final java.io.Writer out)
	throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		Marshaller.marshal(this, out);
	}
	
	/**
	 *
	 * 
	 * @param handler
	 * @throws java.io.IOException if an IOException occurs during
	 * marshaling
	 * @throws org.exolab.castor.xml.ValidationException if this
	 * object is an invalid instance according to the schema
	 * @throws org.exolab.castor.xml.MarshalException if object is
	 * null or if any SAXException is thrown during marshaling
	 */
	public void marshal(
			final org.xml.sax.ContentHandler handler)
	throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		Marshaller.marshal(this, handler);
	}
	
	/**
	 * Sets the value of field 'algorithmName'. The field
	 * 'algorithmName' has the following description: The keygen
	 * algorithm name that the above class shall implement.
	 * 
	 * @param algorithmName the value of field 'algorithmName'.
	 */
	public void setAlgorithmName(
			final java.lang.String algorithmName) {
		this._algorithmName = algorithmName;
	}
	
	/**
	 * Sets the value of field 'className'. The field 'className'
	 * has the following description: The class name that will be
	 * used for producing keys.
	 * 
	 * @param className the value of field 'className'.
	 */
	public void setClassName(
			final java.lang.String className) {
		this._className = className;
	}
	
	/**
	 * Sets the value of field 'keySize'. The field 'keySize' has
	 * the following description: The key size to use with this
	 * algorithm.
	 * 
	 * @param keySize the value of field 'keySize'.
	 */
	public void setKeySize(
			final int keySize) {
		this._keySize = keySize;
		// Setting the flag makes the descriptor write key-size on marshal. While it is false,
		// getKeySize returns the field default of 512, but the attribute is left out.
		this._has_keySize = true;
	}
	
	/**
	 * Method unmarshal
	 * 
	 * @param reader
	 * @throws org.exolab.castor.xml.MarshalException if object is
	 * null or if any SAXException is thrown during marshaling
	 * @throws org.exolab.castor.xml.ValidationException if this
	 * object is an invalid instance according to the schema
	 * @return the unmarshaled com.drabenix.server.security.pki.config.KeyGenImplementor
	 */
	public static com.drabenix.server.security.pki.config.KeyGenImplementor unmarshal(
			final java.io.Reader reader)
	throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Builds a new instance from the reader. The cast holds because the class argument fixes
		// the result type.
		return (com.drabenix.server.security.pki.config.KeyGenImplementor) Unmarshaller.unmarshal(com.drabenix.server.security.pki.config.KeyGenImplementor.class, reader);
	}
	
	
	public void validate(
	)
	throws org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}
	
}
