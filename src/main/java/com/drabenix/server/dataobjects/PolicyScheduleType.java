package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * A schedule policy: when it starts and ends, whether it is active, the backup type it runs, and
 * how it recurs.
 */
public class PolicyScheduleType implements java.io.Serializable {

    private java.lang.String _id;
    private com.drabenix.server.dataobjects.types.BackupType _type;
    private com.drabenix.server.dataobjects.types.ScheduleStatusType _status;
    private java.util.Date _begin;
    private java.util.Date _end;
    private Recurs _recurs;


    public PolicyScheduleType() {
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
        if (obj instanceof PolicyScheduleType) {
            PolicyScheduleType temp = (PolicyScheduleType) obj;
            if (!java.util.Objects.equals(this._id, temp._id)) return false;
            if (!java.util.Objects.equals(this._type, temp._type)) return false;
            if (!java.util.Objects.equals(this._status, temp._status)) return false;
            if (!java.util.Objects.equals(this._begin, temp._begin)) return false;
            if (!java.util.Objects.equals(this._end, temp._end)) return false;
            if (!java.util.Objects.equals(this._recurs, temp._recurs)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.util.Date getBegin() {
        return this._begin;
    }//-- java.util.Date getBegin() 

    public java.util.Date getEnd() {
        return this._end;
    }//-- java.util.Date getEnd() 

    public java.lang.String getId() {
        return this._id;
    }//-- java.lang.String getId() 

    public Recurs getRecurs() {
        return this._recurs;
    }//-- Recurs getRecurs() 

    public com.drabenix.server.dataobjects.types.ScheduleStatusType getStatus() {
        return this._status;
    }//-- com.drabenix.server.dataobjects.types.ScheduleStatusType getStatus() 

    public com.drabenix.server.dataobjects.types.BackupType getType() {
        return this._type;
    }//-- com.drabenix.server.dataobjects.types.BackupType getType() 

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

    public void setBegin(java.util.Date begin) {
        this._begin = begin;
    }//-- void setBegin(java.util.Date) 

    public void setEnd(java.util.Date end) {
        this._end = end;
    }//-- void setEnd(java.util.Date) 

    public void setId(java.lang.String id) {
        this._id = id;
    }//-- void setId(java.lang.String) 

    public void setRecurs(Recurs recurs) {
        this._recurs = recurs;
    }//-- void setRecurs(Recurs) 

    public void setStatus(com.drabenix.server.dataobjects.types.ScheduleStatusType status) {
        this._status = status;
    }//-- void setStatus(com.drabenix.server.dataobjects.types.ScheduleStatusType) 

    public void setType(com.drabenix.server.dataobjects.types.BackupType type) {
        this._type = type;
    }//-- void setType(com.drabenix.server.dataobjects.types.BackupType) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
