package com.drabenix.server.security.pki.config;

import java.util.ArrayList;

import org.exolab.castor.mapping.UnmarshallingContentHandler;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Configuration object for the <code>KeyPairGenerator</code> service of the PKI service.<br/>
 * Holds a description and the list of configured {@link com.drabenix.server.security.pki.config.KeyGenImplementor} entries.
 */
public class PkiConfig implements java.io.Serializable {
	
	/**
	 * The description of this configuration file.<br/>
	 */
	private java.lang.String _description;
	
	/**
	 * The different {@link com.drabenix.server.security.pki.config.KeyGenImplementor} structures, in configuration order.
	 */
	private java.util.ArrayList _keyGenImplementorList;
	
	public PkiConfig() {
		super();
		// The list is created here and never replaced by the methods below, so list operations
		// need no null check. equals still handles a null list.
		_keyGenImplementorList = new ArrayList();
	}
	
	public void addKeyGenImplementor(
			final com.drabenix.server.security.pki.config.KeyGenImplementor vKeyGenImplementor)
	throws java.lang.IndexOutOfBoundsException
	{
		// Unmarshalling calls this once per key-gen-implementor element, so list order follows
		// document order. Null entries are accepted.
		_keyGenImplementorList.add(vKeyGenImplementor);
	}
	
	public void addKeyGenImplementor(
			final int index, final com.drabenix.server.security.pki.config.KeyGenImplementor vKeyGenImplementor)
	throws java.lang.IndexOutOfBoundsException
	{
		// The allowed index range is 0 to size inclusive, and ArrayList throws otherwise. Entries
		// at and after the index shift up by one.
		_keyGenImplementorList.add(index, vKeyGenImplementor);
	}
	
	public void clearKeyGenImplementor(
	)
	{
		_keyGenImplementorList.clear();
	}
	
	public Object clone() {
		// Copies the object through a Castor marshal-to-unmarshal round trip, so nested entries
		// are rebuilt rather than shared. Exceptions are rethrown wrapped in a RuntimeException.
		UnmarshalHandler unmFinal = new Unmarshaller(this.getClass(), this.getClass().getClassLoader()).createHandler();
		try {
			this.marshal(new UnmarshallingContentHandler(unmFinal));		
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		return unmFinal.getObject();
	}
	
	public Object clone(ClassLoader cl) {
		// The given loader is used to load the rebuilt classes, so the copy can belong to another
		// class loader.
		UnmarshalHandler unmFinal = new Unmarshaller(this.getClass(), cl).createHandler();
		try {
			this.marshal(new UnmarshallingContentHandler(unmFinal));		
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		return unmFinal.getObject();
	}

	public java.util.Enumeration enumerateKeyGenImplementor(
	)
	{
		// This wraps a live iterator. Changing the list while enumerating makes the next call
		// throw ConcurrentModificationException.
		return new org.exolab.castor.util.IteratorEnumeration(_keyGenImplementorList.iterator());
	}
	
	
	public boolean equals(
			final java.lang.Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj instanceof PkiConfig) {
			PkiConfig temp = (PkiConfig) obj;
			if (this._description != null) {
				if (temp._description == null) { return false; }
				else if (!(this._description.equals(temp._description))) { return false; }
			}
			else if (temp._description != null) { return false; }
			// ArrayList.equals is order-sensitive and compares entries with
			// KeyGenImplementor.equals, so the same entries in a different order make two configs
			// unequal.
			if (this._keyGenImplementorList != null) {
				if (temp._keyGenImplementorList == null) { return false; }
				else if (!(this._keyGenImplementorList.equals(temp._keyGenImplementorList))) { return false; }
			}
			else if (temp._keyGenImplementorList != null) { return false; }
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the value of field 'description'. The field
	 * 'description' has the following description: The description
	 * of this configuration file.<br/>
	 * 
	 * @return the value of field 'Description'.
	 */
	public java.lang.String getDescription(
	) {
		return this._description;
	}
	
	/**
	 * Method getKeyGenImplementor.
	 * 
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException if the index
	 * given is outside the bounds of the collection
	 * @return the value of the
	 * com.drabenix.server.security.pki.config.KeyGenImplementor at the
	 * given index
	 */
	public com.drabenix.server.security.pki.config.KeyGenImplementor getKeyGenImplementor(
			final int index)
	throws java.lang.IndexOutOfBoundsException {
		//-- check bounds for index
		if (index < 0 || index > _keyGenImplementorList.size()) {
			throw new IndexOutOfBoundsException();
		}
		
		return (com.drabenix.server.security.pki.config.KeyGenImplementor) _keyGenImplementorList.get(index);
	}
	
	/**
	 * Method getKeyGenImplementor.Returns the contents of the
	 * collection in an Array.  <p>Note:  we pass
	 * a 0-length Array of the correct type into the API call. 
	 * This way we <i>know</i> that the Array returned is of
	 * exactly the correct length.
	 * 
	 * @return this collection as an Array
	 */
	public com.drabenix.server.security.pki.config.KeyGenImplementor[] getKeyGenImplementor(
	) {
		com.drabenix.server.security.pki.config.KeyGenImplementor[] array = new com.drabenix.server.security.pki.config.KeyGenImplementor[0];
		// A new array is returned on each call, so replacing its slots does not affect the list,
		// but the entries themselves are shared. An empty list gives a zero-length array.
		return (com.drabenix.server.security.pki.config.KeyGenImplementor[]) this._keyGenImplementorList.toArray(array);
	}
	
	/**
	 * Method getKeyGenImplementorCount.
	 * 
	 * @return the size of this collection
	 */
	public int getKeyGenImplementorCount(
	) {
		return this._keyGenImplementorList.size();
	}
	
	
	public boolean isValid(
	) {
		try {
			// Only ValidationException maps to false; runtime exceptions propagate.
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
	 * Method removeKeyGenImplementor.
	 * 
	 * @param vKeyGenImplementor
	 * @return true if the object was removed from the collection.
	 */
	public boolean removeKeyGenImplementor(
			final com.drabenix.server.security.pki.config.KeyGenImplementor vKeyGenImplementor)
	{
		// Removes the first entry equal by KeyGenImplementor.equals, which need not be the same
		// instance. Returns false if nothing matches.
		boolean removed = _keyGenImplementorList.remove(vKeyGenImplementor);
		return removed;
	}
	
	/**
	 * Sets the value of field 'description'. The field
	 * 'description' has the following description: The description
	 * of this configuration file.<br/>
	 * 
	 * @param description the value of field 'description'.
	 */
	public void setDescription(
			final java.lang.String description) {
		this._description = description;
	}
	
	/**
	 * 
	 * 
	 * @param index
	 * @param vKeyGenImplementor
	 * @throws java.lang.IndexOutOfBoundsException if the index
	 * given is outside the bounds of the collection
	 */
	public void setKeyGenImplementor(
			final int index, final com.drabenix.server.security.pki.config.KeyGenImplementor vKeyGenImplementor)
	throws java.lang.IndexOutOfBoundsException {
		//-- check bounds for index
		if (index < 0 || index > _keyGenImplementorList.size()) {
			throw new IndexOutOfBoundsException();
		}
		
		// The entry is replaced in place, so the list size does not change.
		_keyGenImplementorList.set(index, vKeyGenImplementor);
	}
	
	/**
	 * 
	 * 
	 * @param vKeyGenImplementorArray
	 */
	public void setKeyGenImplementor(
			final com.drabenix.server.security.pki.config.KeyGenImplementor[] vKeyGenImplementorArray) {
		//-- copy array
		_keyGenImplementorList.clear();
		
		// The list is already cleared before the array is read, so a null array throws here and
		// leaves the list empty. Null elements are added as they are.
		for (int i = 0; i < vKeyGenImplementorArray.length; i++) {
			_keyGenImplementorList.add(vKeyGenImplementorArray[i]);
		}
	}
	
	/**
	 * Method unmarshal
	 * 
	 * @param reader
	 * @throws org.exolab.castor.xml.MarshalException if object is
	 * null or if any SAXException is thrown during marshaling
	 * @throws org.exolab.castor.xml.ValidationException if this
	 * object is an invalid instance according to the schema
	 * @return the unmarshaled
	 * com.drabenix.server.security.pki.config.PkiConfig
	 */
	public static com.drabenix.server.security.pki.config.PkiConfig unmarshal(
			final java.io.Reader reader)
	throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Builds a new configuration, including its key-gen-implementor entries, from the reader.
		return (com.drabenix.server.security.pki.config.PkiConfig) Unmarshaller.unmarshal(com.drabenix.server.security.pki.config.PkiConfig.class, reader);
	}
	
	
	public void validate(
	)
	throws org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}
	
}
