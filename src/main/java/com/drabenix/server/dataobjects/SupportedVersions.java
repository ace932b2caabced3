package com.drabenix.server.dataobjects;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class SupportedVersions.
 */
public class SupportedVersions implements java.io.Serializable {


      //-------------------------------/
     //- Private instance variables : -/
    //-------------------------------/

    /**
     * Field _versionList
     */
    private java.util.ArrayList _versionList;

    /**
     * Field _upgradeList
     */
    private java.util.ArrayList _upgradeList;

      //----------------/
     //- Constructors -/
    //----------------/

    public SupportedVersions() {
        super();
        // Both lists are created here and never reassigned by any method shown, so the accessors
        // do not null-check them.
        _versionList = new ArrayList();
        _upgradeList = new ArrayList();
    }

      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method addUpgrade
     * 
     * @param vUpgrade
     */
    public void addUpgrade(UpgradeConstraint vUpgrade)
        throws java.lang.IndexOutOfBoundsException {
        // Appends at the end. Duplicates and null entries are accepted.
        _upgradeList.add(vUpgrade);
    }

    /**
     * Method addUpgrade
     * 
     * @param index
     * @param vUpgrade
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addUpgrade(int index, UpgradeConstraint vUpgrade)
        throws java.lang.IndexOutOfBoundsException {
        // Valid indexes are 0 to size inclusive; size appends. Any other index makes ArrayList
        // throw IndexOutOfBoundsException.
        _upgradeList.add(index, vUpgrade);
    }

    /**
     * Method addVersion
     * 
     * @param vVersion
     */
    public void addVersion(CompatibilityVersion vVersion)
        throws java.lang.IndexOutOfBoundsException {
        _versionList.add(vVersion);
    }

    /**
     * Method addVersion
     * 
     * @param index
     * @param vVersion
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addVersion(int index, CompatibilityVersion vVersion)
        throws java.lang.IndexOutOfBoundsException {
        _versionList.add(index, vVersion);
    }

    /**
     * Method clearUpgrade
     */
    public void clearUpgrade() {
        _upgradeList.clear();
    }

    /**
     * Method clearVersion
     */
    public void clearVersion() {
        _versionList.clear();
    }

    /**
     * Method clone.
     * 
     * @return a clone of this instance
     */
    public Object clone()
    {
      //-- copy using castor classes
      Unmarshaller unm = new Unmarshaller(this.getClass(), this.getClass().getClassLoader());
      
      org.exolab.castor.xml.UnmarshalHandler u = unm.createHandler();

      //-- marshal / unmarshal
      try {
        // The round trip rebuilds both lists through addVersion and addUpgrade, so the copy gets
        // new lists holding newly built elements.
        marshal(new org.exolab.castor.mapping.UnmarshallingContentHandler(u));
      }
      catch(Exception e)
      {
        throw new RuntimeException(e);
      }

      //-- return new object
      return u.getObject();
    }
    
    /**
    * Creates a clone of this instance.
    */
    public Object clone(ClassLoader ldr)
    {
      //-- copy using castor classes
      Unmarshaller unm = new Unmarshaller(this.getClass(), ldr);
      
      org.exolab.castor.xml.UnmarshalHandler u = unm.createHandler();

      //-- marshal / unmarshal
      try {
        marshal(new org.exolab.castor.mapping.UnmarshallingContentHandler(u));
      }
      catch(Exception e)
      {
        throw new RuntimeException(e);
      }

      //-- return new object
      return u.getObject();
    }
    
    
    /**
     * Method enumerateUpgrade.
     * 
     * @return an Enumeration over all Upgrade elements
     */
    public java.util.Enumeration enumerateUpgrade() {
        // The enumeration wraps a live iterator. Changing the list while it is in use makes the
        // next step fail with ConcurrentModificationException.
        return new org.exolab.castor.util.IteratorEnumeration(_upgradeList.iterator());
    }

    /**
     * Method enumerateVersion.
     * 
     * @return an Enumeration over all Version elements
     */
    public java.util.Enumeration enumerateVersion() {
        return new org.exolab.castor.util.IteratorEnumeration(_versionList.iterator());
    }

    /**
     * Method equals.
     * 
     * @param obj
     */
    public boolean equals(Object obj) {
    	if ( this == obj )
    		return true;
    		
        if (obj instanceof SupportedVersions) {
    		SupportedVersions temp = (SupportedVersions)obj;
            // Lists compare element by element in order, so the same versions in a different order
            // are not equal.
            if (this._versionList != null) {
                if (temp._versionList == null) return false;
                else if (!(this._versionList.equals(temp._versionList))) 
                    return false;
            }
            else if (temp._versionList != null)
                return false;
    		
            if (this._upgradeList != null) {
                if (temp._upgradeList == null) return false;
                else if (!(this._upgradeList.equals(temp._upgradeList))) 
                    return false;
            }
            else if (temp._upgradeList != null)
                return false;
    		
    		return true;
    	}
    	return false;
    }

    /**
     * Method getUpgrade.
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public UpgradeConstraint getUpgrade(int index)
        throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _upgradeList.size())) {
            throw new IndexOutOfBoundsException();
        }
        
        return (UpgradeConstraint) _upgradeList.get(index);
    }

    /**
     * Method getUpgrade.Returns the contents of the collection
     * in an Array.
     * 
     * @return this collection as an Array
     */
    public UpgradeConstraint[] getUpgrade() {
        // Returns a new array on every call, for example length 3 for three upgrades, and length
        // 0, never null, when the list is empty. Replacing array slots does not touch the list,
        // but the elements themselves are shared.
        int size = _upgradeList.size();
        UpgradeConstraint[] mArray = new UpgradeConstraint[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (UpgradeConstraint) _upgradeList.get(index);
        }
        return mArray;
    }

    /**
     * Method getUpgradeCount.
     * 
     * @return the size of this collection
     */
    public int getUpgradeCount() {
        return _upgradeList.size();
    }

    /**
     * Method getVersion.
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public CompatibilityVersion getVersion(int index)
        throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _versionList.size())) {
            throw new IndexOutOfBoundsException();
        }
        
        return (CompatibilityVersion) _versionList.get(index);
    }

    /**
     * Method getVersion.Returns the contents of the collection in
     * an Array.
     * 
     * @return this collection as an Array
     */
    public CompatibilityVersion[] getVersion() {
        int size = _versionList.size();
        CompatibilityVersion[] mArray = new CompatibilityVersion[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (CompatibilityVersion) _versionList.get(index);
        }
        return mArray;
    }

    /**
     * Method getVersionCount.
     * 
     * @return the size of this collection
     */
    public int getVersionCount() {
        return _versionList.size();
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method marshal.
     * 
     * @param out
     */
    public void marshal(java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }

    /**
     * Method marshal.
     * 
     * @param handler
     */
    public void marshal(org.xml.sax.ContentHandler handler)
        throws java.io.IOException, org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }

    /**
     * Method removeUpgrade.
     * 
     * @param vUpgrade
     * @return true if the object was removed from the collection.
     */
    public boolean removeUpgrade(UpgradeConstraint vUpgrade) {
        // Matches by equals and removes only the first occurrence. Returns false when there is no
        // match.
        boolean removed = _upgradeList.remove(vUpgrade);
        return removed;
    }

    /**
     * Method removeVersion.
     * 
     * @param vVersion
     * @return true if the object was removed from the collection.
     */
    public boolean removeVersion(CompatibilityVersion vVersion) {
        boolean removed = _versionList.remove(vVersion);
        return removed;
    }

    /**
     * Method setUpgrade
     * 
     * @param index
     * @param vUpgrade
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setUpgrade(int index, UpgradeConstraint vUpgrade)
        throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _upgradeList.size())) {
            throw new IndexOutOfBoundsException();
        }
        // Replaces the entry in place; the list size stays the same.
        _upgradeList.set(index, vUpgrade);
    }

    /**
     * Method setUpgrade
     * 
     * @param upgradeArray
     */
    public void setUpgrade(UpgradeConstraint[] upgradeArray) {
        //-- copy array
        _upgradeList.clear();
        
        // The list is cleared before copying, so it ends up holding exactly the array's elements.
        // A null array throws NullPointerException after the clear, leaving the list empty.
        for (int i = 0; i < upgradeArray.length; i++) {
            _upgradeList.add(upgradeArray[i]);
        }
    }

    /**
     * Method setVersion
     * 
     * @param index
     * @param vVersion
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setVersion(int index, CompatibilityVersion vVersion)
        throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _versionList.size())) {
            throw new IndexOutOfBoundsException();
        }
        _versionList.set(index, vVersion);
    }

    /**
     * Method setVersion
     * 
     * @param versionArray
     */
    public void setVersion(CompatibilityVersion[] versionArray) {
        //-- copy array
        _versionList.clear();
        
        // Same replace-all rule as setUpgrade(UpgradeConstraint[]): cleared first, then filled in
        // array order.
        for (int i = 0; i < versionArray.length; i++) {
            _versionList.add(versionArray[i]);
        }
    }

    /**
     * Method unmarshalSupportedVersions.
     * 
     * @param reader
     */
    public static SupportedVersions unmarshalSupportedVersions(java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        return (SupportedVersions) Unmarshaller.unmarshal(com.drabenix.server.dataobjects.SupportedVersions.class, reader);
    }

    /**
     * Method validate.
     */
    public void validate()
        throws org.exolab.castor.xml.ValidationException {
        // The descriptor requires at least one version (minOccurs 1) and allows zero upgrades.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

}
