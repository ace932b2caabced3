/*
 * Holds the full-text settings of a single node, a status value and an optional match-by-context
 * switch, and passes itself to Castor for XML output and validation. The switch has a has-flag
 * raised by setMatchByContext, so a stored false differs from a value never set, while a missing
 * status is simply null.
 */
package com.drabenix.server.dataobjects.tlx;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * Full-text settings of a node.
 */
public class FulltextType implements java.io.Serializable {

    /**
     * Null until setStatus is called; setStatus also accepts null to clear it.
     */
    private com.drabenix.server.dataobjects.tlx.types.FulltextStatus _status;
    private boolean _matchByContext;
    /**
     * Set to true by setMatchByContext and never reset in this class, so once a value is given the
     * object keeps reporting it as present.
     */
    private boolean _has_matchByContext;


    public FulltextType() {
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
        if (obj instanceof FulltextType) {
            FulltextType temp = (FulltextType) obj;
            if (!java.util.Objects.equals(this._status, temp._status)) return false;
            if (this._matchByContext != temp._matchByContext) return false;
            // Comparing flags too means a new object and one given setMatchByContext(false) are
            // unequal, though both read false.
            if (this._has_matchByContext != temp._has_matchByContext) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public boolean getMatchByContext() {
        // Returns false when never set; check hasMatchByContext to tell the two cases apart.
        return this._matchByContext;
    }//-- boolean getMatchByContext() 

    public com.drabenix.server.dataobjects.tlx.types.FulltextStatus getStatus() {
        return this._status;
    }//-- com.drabenix.server.dataobjects.tlx.types.FulltextStatus getStatus() 

    public boolean hasMatchByContext() {
        return this._has_matchByContext;
    }//-- boolean hasMatchByContext() 

    public boolean isValid() {
        try {
            // Only a ValidationException becomes false; other exceptions from validation
            // propagate.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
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

    public void setMatchByContext(boolean matchByContext) {
        this._matchByContext = matchByContext;
        this._has_matchByContext = true;
    }//-- void setMatchByContext(boolean) 

    public void setStatus(com.drabenix.server.dataobjects.tlx.types.FulltextStatus status) {
        this._status = status;
    }//-- void setStatus(com.drabenix.server.dataobjects.tlx.types.FulltextStatus) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
