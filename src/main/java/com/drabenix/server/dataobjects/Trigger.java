package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * A trigger: the event it fires on, its language and body, and the groups it runs as.
 */
public class Trigger implements java.io.Serializable {

    private java.lang.String _id;
    private com.drabenix.server.dataobjects.types.TriggerEventType _event;
    private com.drabenix.server.dataobjects.types.TriggerType _type;
    private Grant _groups;
    private java.lang.String _content;


    public Trigger() {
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
        if (obj instanceof Trigger) {
            Trigger temp = (Trigger) obj;
            if (!java.util.Objects.equals(this._id, temp._id)) return false;
            if (!java.util.Objects.equals(this._event, temp._event)) return false;
            if (!java.util.Objects.equals(this._type, temp._type)) return false;
            if (!java.util.Objects.equals(this._groups, temp._groups)) return false;
            if (!java.util.Objects.equals(this._content, temp._content)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getContent() {
        return this._content;
    }//-- java.lang.String getContent() 

    public com.drabenix.server.dataobjects.types.TriggerEventType getEvent() {
        return this._event;
    }//-- com.drabenix.server.dataobjects.types.TriggerEventType getEvent() 

    public Grant getGroups() {
        return this._groups;
    }//-- Grant getGroups() 

    public java.lang.String getId() {
        return this._id;
    }//-- java.lang.String getId() 

    public com.drabenix.server.dataobjects.types.TriggerType getType() {
        return this._type;
    }//-- com.drabenix.server.dataobjects.types.TriggerType getType() 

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

    public void setContent(java.lang.String content) {
        this._content = content;
    }//-- void setContent(java.lang.String) 

    public void setEvent(com.drabenix.server.dataobjects.types.TriggerEventType event) {
        this._event = event;
    }//-- void setEvent(com.drabenix.server.dataobjects.types.TriggerEventType) 

    public void setGroups(Grant groups) {
        this._groups = groups;
    }//-- void setGroups(Grant) 

    public void setId(java.lang.String id) {
        this._id = id;
    }//-- void setId(java.lang.String) 

    public void setType(com.drabenix.server.dataobjects.types.TriggerType type) {
        this._type = type;
    }//-- void setType(com.drabenix.server.dataobjects.types.TriggerType) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
