package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * A privilege held on a grant: the group it is granted to, and whether it is active.
 */
public class PrivilegeName implements java.io.Serializable {

    private java.lang.String _group;
    private boolean _active;
    private boolean _has_active;


    public PrivilegeName() {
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
        if (obj instanceof PrivilegeName) {
            PrivilegeName temp = (PrivilegeName) obj;
            if (!java.util.Objects.equals(this._group, temp._group)) return false;
            if (this._active != temp._active) return false;
            if (this._has_active != temp._has_active) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public boolean getActive() {
        return this._active;
    }//-- boolean getActive() 

    public java.lang.String getGroup() {
        return this._group;
    }//-- java.lang.String getGroup() 

    public boolean hasActive() {
        return this._has_active;
    }//-- boolean hasActive() 

    public boolean isValid() {
        try {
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

    public void setActive(boolean active) {
        this._active = active;
        this._has_active = true;
    }//-- void setActive(boolean) 

    public void setGroup(java.lang.String group) {
        this._group = group;
    }//-- void setGroup(java.lang.String) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
