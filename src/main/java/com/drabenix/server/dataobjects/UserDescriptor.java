/*
 * Holds one user's settings as plain fields and converts them to and from XML with Castor. marshal
 * and unmarshalUserDescriptor delegate to Castor's Marshaller and Unmarshaller, which apply the
 * mapping in UserDescriptorDescriptor; validate runs Castor's Validator against the same mapping.
 * Each of the two primitive fields has a companion _has_ flag that its setter turns on, so an
 * unset value can be told apart from 0 or false. The descriptor's handlers return null when a flag
 * is off, which leaves that attribute out of the written XML.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Descriptor of a user: login, password, groups, default database, locale and personal details.
 */
public class UserDescriptor implements java.io.Serializable {

    private int _internalId;
    /**
     * True only after setInternalId has been called, and it stays true afterwards because no
     * method here resets it.
     */
    private boolean _has_internalId;
    private boolean _lockedByAdministrator;
    /**
     * The same set-once flag for _lockedByAdministrator, so an explicit false differs from a value
     * that was never set.
     */
    private boolean _has_lockedByAdministrator;
    private java.lang.String _login;
    /**
     * Password, PersonalInformation and GroupMembership are nested objects marshalled as child
     * elements; each is null until set.
     */
    private Password _password;
    private java.lang.String _description;
    private java.lang.String _defaultDatabase;
    private java.lang.String _locale;
    private java.lang.String _timeZone;
    private PersonalInformation _personalInformation;
    private GroupMembership _groupMembership;


    public UserDescriptor() {
        super();
    }


    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        // Uses the class's own loader, so the copy's classes resolve the same way UserDescriptor
        // itself was loaded.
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
        if (obj instanceof UserDescriptor) {
            UserDescriptor temp = (UserDescriptor) obj;
            // Both value and flag are compared. A user whose internal id was set to 0 is not equal
            // to a fresh one whose id is 0 only by default, because their _has_internalId flags
            // differ (true versus false).
            if (this._internalId != temp._internalId) return false;
            if (this._has_internalId != temp._has_internalId) return false;
            if (this._lockedByAdministrator != temp._lockedByAdministrator) return false;
            if (this._has_lockedByAdministrator != temp._has_lockedByAdministrator) return false;
            // Objects.equals treats two nulls as equal, so reference fields left unset on both
            // sides still match; nested objects are compared by their own equals.
            if (!java.util.Objects.equals(this._login, temp._login)) return false;
            if (!java.util.Objects.equals(this._password, temp._password)) return false;
            if (!java.util.Objects.equals(this._description, temp._description)) return false;
            if (!java.util.Objects.equals(this._defaultDatabase, temp._defaultDatabase)) return false;
            if (!java.util.Objects.equals(this._locale, temp._locale)) return false;
            if (!java.util.Objects.equals(this._timeZone, temp._timeZone)) return false;
            if (!java.util.Objects.equals(this._personalInformation, temp._personalInformation)) return false;
            if (!java.util.Objects.equals(this._groupMembership, temp._groupMembership)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getDefaultDatabase() {
        return this._defaultDatabase;
    }//-- java.lang.String getDefaultDatabase() 

    public java.lang.String getDescription() {
        return this._description;
    }//-- java.lang.String getDescription() 

    public GroupMembership getGroupMembership() {
        return this._groupMembership;
    }//-- GroupMembership getGroupMembership() 

    public int getInternalId() {
        // Returns 0 when never set; check hasInternalId to tell that case apart from an id that
        // really is 0.
        return this._internalId;
    }//-- int getInternalId() 

    public java.lang.String getLocale() {
        return this._locale;
    }//-- java.lang.String getLocale() 

    public boolean getLockedByAdministrator() {
        // Returns false when never set; hasLockedByAdministrator tells whether false was actually
        // given.
        return this._lockedByAdministrator;
    }//-- boolean getLockedByAdministrator() 

    public java.lang.String getLogin() {
        return this._login;
    }//-- java.lang.String getLogin() 

    public Password getPassword() {
        return this._password;
    }//-- Password getPassword() 

    public PersonalInformation getPersonalInformation() {
        return this._personalInformation;
    }//-- PersonalInformation getPersonalInformation() 

    public java.lang.String getTimeZone() {
        return this._timeZone;
    }//-- java.lang.String getTimeZone() 

    public boolean hasInternalId() {
        return this._has_internalId;
    }//-- boolean hasInternalId() 

    public boolean hasLockedByAdministrator() {
        return this._has_lockedByAdministrator;
    }//-- boolean hasLockedByAdministrator() 

    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }//-- boolean isValid() 

    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Castor's static marshal writes the object as XML to the writer; the declared
        // ValidationException reports content that breaks the mapping rules.
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setDefaultDatabase(java.lang.String defaultDatabase) {
        this._defaultDatabase = defaultDatabase;
    }//-- void setDefaultDatabase(java.lang.String) 

    public void setDescription(java.lang.String description) {
        this._description = description;
    }//-- void setDescription(java.lang.String) 

    public void setGroupMembership(GroupMembership groupMembership) {
        this._groupMembership = groupMembership;
    }//-- void setGroupMembership(GroupMembership) 

    public void setInternalId(int internalId) {
        this._internalId = internalId;
        // Setting the flag is what makes the internal-id attribute appear when the object is
        // marshalled.
        this._has_internalId = true;
    }//-- void setInternalId(int) 

    public void setLocale(java.lang.String locale) {
        this._locale = locale;
    }//-- void setLocale(java.lang.String) 

    public void setLockedByAdministrator(boolean lockedByAdministrator) {
        this._lockedByAdministrator = lockedByAdministrator;
        // Marks the value as given, so a later marshal writes the attribute even when the value is
        // false.
        this._has_lockedByAdministrator = true;
    }//-- void setLockedByAdministrator(boolean) 

    public void setLogin(java.lang.String login) {
        this._login = login;
    }//-- void setLogin(java.lang.String) 

    public void setPassword(Password password) {
        this._password = password;
    }//-- void setPassword(Password) 

    public void setPersonalInformation(PersonalInformation personalInformation) {
        this._personalInformation = personalInformation;
    }//-- void setPersonalInformation(PersonalInformation) 

    public void setTimeZone(java.lang.String timeZone) {
        this._timeZone = timeZone;
    }//-- void setTimeZone(java.lang.String) 

    public static com.drabenix.server.dataobjects.UserDescriptor unmarshalUserDescriptor(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Reads one user-descriptor document from the reader and builds a UserDescriptor from it.
        // Malformed XML, or content that breaks the mapping, surfaces as MarshalException or
        // ValidationException.
        return (com.drabenix.server.dataobjects.UserDescriptor) Unmarshaller.unmarshal(com.drabenix.server.dataobjects.UserDescriptor.class, reader);
    }//-- com.drabenix.server.dataobjects.UserDescriptor unmarshalUserDescriptor(java.io.Reader) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        // Creates a new Validator on each call; it checks this object against the field validators
        // of its class descriptor and throws ValidationException when one fails.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
