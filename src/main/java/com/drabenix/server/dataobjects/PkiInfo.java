/*
 * Holds one PKI resource record: algorithm, author, description, expiry date, a grant list, a
 * nested public-key/certificate holder and a private key, all reachable only through plain getters
 * and setters. The same setters are called by the anonymous handlers in PkiInfoDescriptor when XML
 * is read back, so the mapping and this class must stay in step. The Castor Marshaller writes an
 * instance to XML and the Unmarshaller rebuilds one, checking it against the descriptor's field
 * validators. The clone methods produce a deep copy through DataObjectCopier instead of copying
 * fields by hand.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * A PKI resource: algorithm, author, description, expiry, permissions, its public key or
 * certificate, and its private key.
 */
public class PkiInfo implements java.io.Serializable {

    /**
     * All seven fields start null and change only through the setters below, which the
     * descriptor's handlers also call while unmarshalling.
     */
    private java.lang.String _algorithm;
    private java.lang.String _author;
    private java.lang.String _description;
    /**
     * Kept as a java.util.Date; the descriptor wraps its handler in a DateFieldHandler, which
     * turns it into XML date text and back.
     */
    private java.util.Date _expirationDate;
    private GrantList _grantList;
    /**
     * Holds the public-key and certificate slots in a separate object, so they nest inside one
     * key-info child element.
     */
    private PkiInfoChoice _pkiInfoChoice;
    private PrivateKey _privateKey;


    public PkiInfo() {
        super();
    }


    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        // Passes this class's own loader, so the copy's classes resolve the same way the
        // original's did.
        return clone(this.getClass().getClassLoader());
    }//-- java.lang.Object clone() 

    /**
     * Same copy, with the classes of the new objects resolved through the given loader.
     */
    public java.lang.Object clone(java.lang.ClassLoader loader) {
        return DataObjectCopier.copy(this, loader);
    }//-- java.lang.Object clone(java.lang.ClassLoader) 

    public boolean equals(java.lang.Object obj) {
        // Same reference is equal without comparing any fields.
        if (this == obj) return true;
        // instanceof rejects null and unrelated types, so those fall through to false.
        if (obj instanceof PkiInfo) {
            PkiInfo temp = (PkiInfo) obj;
            // Objects.equals treats two nulls as equal and a null against a value as unequal. The
            // first field that differs ends the comparison with false.
            if (!java.util.Objects.equals(this._algorithm, temp._algorithm)) return false;
            if (!java.util.Objects.equals(this._author, temp._author)) return false;
            if (!java.util.Objects.equals(this._description, temp._description)) return false;
            if (!java.util.Objects.equals(this._expirationDate, temp._expirationDate)) return false;
            if (!java.util.Objects.equals(this._grantList, temp._grantList)) return false;
            if (!java.util.Objects.equals(this._pkiInfoChoice, temp._pkiInfoChoice)) return false;
            if (!java.util.Objects.equals(this._privateKey, temp._privateKey)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getAlgorithm() {
        return this._algorithm;
    }//-- java.lang.String getAlgorithm() 

    public java.lang.String getAuthor() {
        return this._author;
    }//-- java.lang.String getAuthor() 

    public java.lang.String getDescription() {
        return this._description;
    }//-- java.lang.String getDescription() 

    public java.util.Date getExpirationDate() {
        return this._expirationDate;
    }//-- java.util.Date getExpirationDate() 

    public GrantList getGrantList() {
        return this._grantList;
    }//-- GrantList getGrantList() 

    public PkiInfoChoice getPkiInfoChoice() {
        return this._pkiInfoChoice;
    }//-- PkiInfoChoice getPkiInfoChoice() 

    public PrivateKey getPrivateKey() {
        return this._privateKey;
    }//-- PrivateKey getPrivateKey() 

    public boolean isValid() {
        // A ValidationException is turned into false and its message is dropped; call validate
        // directly to see which rule failed.
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }//-- boolean isValid() 

    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The Castor Marshaller resolves this class's descriptor and writes the pki-info element.
        // Failing validation surfaces as the declared ValidationException.
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setAlgorithm(java.lang.String algorithm) {
        this._algorithm = algorithm;
    }//-- void setAlgorithm(java.lang.String) 

    public void setAuthor(java.lang.String author) {
        this._author = author;
    }//-- void setAuthor(java.lang.String) 

    public void setDescription(java.lang.String description) {
        this._description = description;
    }//-- void setDescription(java.lang.String) 

    public void setExpirationDate(java.util.Date expirationDate) {
        this._expirationDate = expirationDate;
    }//-- void setExpirationDate(java.util.Date) 

    public void setGrantList(GrantList grantList) {
        this._grantList = grantList;
    }//-- void setGrantList(GrantList) 

    public void setPkiInfoChoice(PkiInfoChoice pkiInfoChoice) {
        this._pkiInfoChoice = pkiInfoChoice;
    }//-- void setPkiInfoChoice(PkiInfoChoice) 

    public void setPrivateKey(PrivateKey privateKey) {
        this._privateKey = privateKey;
    }//-- void setPrivateKey(PrivateKey) 

    public static com.drabenix.server.dataobjects.PkiInfo unmarshalPkiInfo(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The cast holds because the unmarshaller is asked for PkiInfo.class; malformed or
        // non-matching XML ends in MarshalException or ValidationException instead.
        return (com.drabenix.server.dataobjects.PkiInfo) Unmarshaller.unmarshal(com.drabenix.server.dataobjects.PkiInfo.class, reader);
    }//-- com.drabenix.server.dataobjects.PkiInfo unmarshalPkiInfo(java.io.Reader) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        // Builds a new Validator on each call, which checks the object against its descriptor's
        // field validators.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
