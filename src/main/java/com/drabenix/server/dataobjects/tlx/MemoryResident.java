/*
 * Holds the memory-resident settings: two int bounds, two boolean switches and a read/write
 * profile. Each primitive field is paired with a has-flag that its setter turns on, so an explicit
 * 0 or false can be told apart from a value never given. MemoryResidentDescriptor reads these
 * flags to decide which attributes to write. Objects start empty and are filled by setters or by
 * Castor unmarshalling; they can then be checked, written out or copied through the Castor
 * methods.
 */
package com.drabenix.server.dataobjects.tlx;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * In-memory caching of a collection: its bounds, whether it is cached at start-up and required
 * in memory, and its access profile.
 */
public class MemoryResident implements java.io.Serializable {

    private int _absoluteMinMemory;
    /**
     * Only setAbsoluteMinMemory sets this flag, and no method here resets it, so once true it
     * stays true; the other three flags follow the same rule.
     */
    private boolean _has_absoluteMinMemory;
    private int _absoluteMaxMemory;
    private boolean _has_absoluteMaxMemory;
    private boolean _cacheOnStartup;
    private boolean _has_cacheOnStartup;
    private boolean _isMemoryRequired;
    private boolean _has_isMemoryRequired;
    /**
     * The profile has no has-flag, so a null profile is what marks it unset.
     */
    private com.drabenix.server.dataobjects.tlx.types.ReadWrite _profile;


    /**
     * All fields start at 0, false or null, with every has-flag false, so no setting counts as
     * given.
     */
    public MemoryResident() {
        super();
    }


    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        // Uses the loader that loaded MemoryResident itself.
        return clone(this.getClass().getClassLoader());
    }//-- java.lang.Object clone() 

    /**
     * Same copy, with the classes of the new objects resolved through the given loader.
     */
    public java.lang.Object clone(java.lang.ClassLoader loader) {
        return DataObjectCopier.copy(this, loader);
    }//-- java.lang.Object clone(java.lang.ClassLoader) 

    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof MemoryResident) {
            MemoryResident temp = (MemoryResident) obj;
            // Values and has-flags are compared separately, so an object given
            // setAbsoluteMinMemory(0) differs from a new one even though both hold 0.
            if (this._absoluteMinMemory != temp._absoluteMinMemory) return false;
            if (this._has_absoluteMinMemory != temp._has_absoluteMinMemory) return false;
            if (this._absoluteMaxMemory != temp._absoluteMaxMemory) return false;
            if (this._has_absoluteMaxMemory != temp._has_absoluteMaxMemory) return false;
            if (this._cacheOnStartup != temp._cacheOnStartup) return false;
            if (this._has_cacheOnStartup != temp._has_cacheOnStartup) return false;
            if (this._isMemoryRequired != temp._isMemoryRequired) return false;
            if (this._has_isMemoryRequired != temp._has_isMemoryRequired) return false;
            // Objects.equals treats two null profiles as equal.
            if (!java.util.Objects.equals(this._profile, temp._profile)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    /**
     * Returns 0 when the value was never set; call hasAbsoluteMaxMemory to tell that case from an
     * explicit 0.
     */
    public int getAbsoluteMaxMemory() {
        return this._absoluteMaxMemory;
    }//-- int getAbsoluteMaxMemory() 

    public int getAbsoluteMinMemory() {
        return this._absoluteMinMemory;
    }//-- int getAbsoluteMinMemory() 

    public boolean getCacheOnStartup() {
        return this._cacheOnStartup;
    }//-- boolean getCacheOnStartup() 

    public boolean getIsMemoryRequired() {
        return this._isMemoryRequired;
    }//-- boolean getIsMemoryRequired() 

    public com.drabenix.server.dataobjects.tlx.types.ReadWrite getProfile() {
        return this._profile;
    }//-- com.drabenix.server.dataobjects.tlx.types.ReadWrite getProfile() 

    public boolean hasAbsoluteMaxMemory() {
        return this._has_absoluteMaxMemory;
    }//-- boolean hasAbsoluteMaxMemory() 

    public boolean hasAbsoluteMinMemory() {
        return this._has_absoluteMinMemory;
    }//-- boolean hasAbsoluteMinMemory() 

    public boolean hasCacheOnStartup() {
        return this._has_cacheOnStartup;
    }//-- boolean hasCacheOnStartup() 

    public boolean hasIsMemoryRequired() {
        return this._has_isMemoryRequired;
    }//-- boolean hasIsMemoryRequired() 

    /**
     * Turns the ValidationException from validate into false and drops its message.
     */
    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }//-- boolean isValid() 

    /**
     * Castor's static marshal finds MemoryResidentDescriptor by the class name plus "Descriptor"
     * and writes the memory-resident element.
     */
    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setAbsoluteMaxMemory(int absoluteMaxMemory) {
        // The value and the flag are set together, so every later getValue in the descriptor sees
        // the attribute as present; any int, including a negative one, is accepted.
        this._absoluteMaxMemory = absoluteMaxMemory;
        this._has_absoluteMaxMemory = true;
    }//-- void setAbsoluteMaxMemory(int) 

    public void setAbsoluteMinMemory(int absoluteMinMemory) {
        this._absoluteMinMemory = absoluteMinMemory;
        this._has_absoluteMinMemory = true;
    }//-- void setAbsoluteMinMemory(int) 

    public void setCacheOnStartup(boolean cacheOnStartup) {
        this._cacheOnStartup = cacheOnStartup;
        this._has_cacheOnStartup = true;
    }//-- void setCacheOnStartup(boolean) 

    public void setIsMemoryRequired(boolean isMemoryRequired) {
        this._isMemoryRequired = isMemoryRequired;
        this._has_isMemoryRequired = true;
    }//-- void setIsMemoryRequired(boolean) 

    public void setProfile(com.drabenix.server.dataobjects.tlx.types.ReadWrite profile) {
        // Passing null returns the profile to its unset state.
        this._profile = profile;
    }//-- void setProfile(com.drabenix.server.dataobjects.tlx.types.ReadWrite) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        // A new Validator on each call checks this object against the rules held in its
        // descriptor.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
