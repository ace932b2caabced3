/*
 * Holds one validation document entry: its text content plus kind, version, base URI and
 * timestamp. It reads and writes itself as XML through Castor using
 * ValidationDocumentUriDescriptor. Only the version has a companion flag, because an int field has
 * no null and a plain 0 would otherwise look the same as unset. Castor's Validator applies the
 * descriptor's rules, under which the text content is required. clone copies the entry through
 * DataObjectCopier.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * A validation document: its URI, kind, version, base URI and when it was set.
 */
public class ValidationDocumentUri implements java.io.Serializable {

    private com.drabenix.server.dataobjects.types.ValidationDocumentUriTypeType _type;
    private int _version;
    /**
     * Set only by setVersion; it lets the descriptor leave out the version attribute and lets
     * equals tell an explicit 0 apart from no version.
     */
    private boolean _has_version;
    private java.lang.String _baseUri;
    /**
     * A mutable Date held by reference, so getTimestamp hands out the same object that
     * setTimestamp received, and changing it changes this entry.
     */
    private java.util.Date _timestamp;
    /**
     * The element's text; the descriptor marks it required, so validate fails while it is null.
     */
    private java.lang.String _content;


    public ValidationDocumentUri() {
        super();
    }


    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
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
        if (obj instanceof ValidationDocumentUri) {
            ValidationDocumentUri temp = (ValidationDocumentUri) obj;
            if (!java.util.Objects.equals(this._type, temp._type)) return false;
            if (this._version != temp._version) return false;
            // For example, two entries that match except that one had setVersion(0) called are
            // unequal, even though getVersion returns 0 for both.
            if (this._has_version != temp._has_version) return false;
            if (!java.util.Objects.equals(this._baseUri, temp._baseUri)) return false;
            // Date equality compares millisecond values, so two distinct Date objects for the same
            // instant match.
            if (!java.util.Objects.equals(this._timestamp, temp._timestamp)) return false;
            if (!java.util.Objects.equals(this._content, temp._content)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getBaseUri() {
        return this._baseUri;
    }//-- java.lang.String getBaseUri() 

    public java.lang.String getContent() {
        return this._content;
    }//-- java.lang.String getContent() 

    public java.util.Date getTimestamp() {
        return this._timestamp;
    }//-- java.util.Date getTimestamp() 

    public com.drabenix.server.dataobjects.types.ValidationDocumentUriTypeType getType() {
        return this._type;
    }//-- com.drabenix.server.dataobjects.types.ValidationDocumentUriTypeType getType() 

    public int getVersion() {
        return this._version;
    }//-- int getVersion() 

    public boolean hasVersion() {
        return this._has_version;
    }//-- boolean hasVersion() 

    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            // Only a ValidationException, such as one caused by null content, becomes false; other
            // runtime exceptions still propagate.
            return false;
        }
        return true;
    }//-- boolean isValid() 

    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setBaseUri(java.lang.String baseUri) {
        this._baseUri = baseUri;
    }//-- void setBaseUri(java.lang.String) 

    public void setContent(java.lang.String content) {
        this._content = content;
    }//-- void setContent(java.lang.String) 

    public void setTimestamp(java.util.Date timestamp) {
        this._timestamp = timestamp;
    }//-- void setTimestamp(java.util.Date) 

    public void setType(com.drabenix.server.dataobjects.types.ValidationDocumentUriTypeType type) {
        this._type = type;
    }//-- void setType(com.drabenix.server.dataobjects.types.ValidationDocumentUriTypeType) 

    public void setVersion(int version) {
        this._version = version;
        this._has_version = true;
    }//-- void setVersion(int) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
