package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.UnmarshallingContentHandler;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class Reception.
 */
public class Reception implements java.io.Serializable {


      //----------------/
     //- Constructors -/
    //----------------/

    public Reception() {
    }


      //-----------/
     //- Methods -/
    //-----------/

    public java.lang.Object clone() {

       // create an unmarshal event handler
       UnmarshalHandler handler = 
       (new Unmarshaller(this.getClass(), this.getClass().getClassLoader())).createHandler();
       
       // marshal the object to a XML content handler
       try {
          // Marshalling into an UnmarshallingContentHandler feeds the SAX events straight into the
          // unmarshal handler, so the copy is built without producing XML text. Only fields known
          // to the descriptor are copied, and unset primitive fields stay unset because their
          // handlers report null for them.
          this.marshal (new UnmarshallingContentHandler(handler));
       }
       catch (Exception ex) {
          throw new RuntimeException(ex);
       }
       
       // The copy is returned as Object, so callers must cast it to Reception.
       return handler.getObject();
       
    }

    /**
     * Makes the same copy as clone(), but the Unmarshaller resolves classes through the given
     * loader rather than the loader of this class.
     */
    public java.lang.Object clone (ClassLoader cloader) {
       // create an unmarshal event handler
       UnmarshalHandler handler = 
       (new Unmarshaller(this.getClass(), cloader)).createHandler();
       
       // marshal the object to a XML content handler
       try {
          this.marshal (new UnmarshallingContentHandler(handler));
       }
       catch (Exception ex) {
          throw new RuntimeException(ex);
       }
       
       return handler.getObject();
    }

    /**
     * Two receptions are equal only when every value and every has-flag match, so equality follows
     * what marshalling would write.
     */
    public boolean equals(java.lang.Object obj) {
        if ( this == obj )
            return true;
        
        if (obj instanceof Reception) {
        
            Reception temp = (Reception)obj;
            // The has-flags are compared as well as the values, so a field explicitly set to 0 is
            // not equal to the same field never set.
            if (this._keyid != temp._keyid)
                return false;
            if (this._has_keyid != temp._has_keyid)
                return false;
            if (this._transactionId != temp._transactionId)
                return false;
            if (this._has_transactionId != temp._has_transactionId)
                return false;
            if (this._messageDeliveryTime != temp._messageDeliveryTime)
                return false;
            if (this._has_messageDeliveryTime != temp._has_messageDeliveryTime)
                return false;
            if (this._messageProcessedTime != temp._messageProcessedTime)
                return false;
            if (this._has_messageProcessedTime != temp._has_messageProcessedTime)
                return false;
            // String fields have no flag; null equals only null, and otherwise String.equals
            // decides.
            if (this._entryId != null) {
                if (temp._entryId == null) return false;
                else if (!(this._entryId.equals(temp._entryId))) 
                    return false;
            }
            else if (temp._entryId != null)
                return false;
            if (this._operationType != temp._operationType)
                return false;
            if (this._has_operationType != temp._has_operationType)
                return false;
            if (this._operationLevel != temp._operationLevel)
                return false;
            if (this._has_operationLevel != temp._has_operationLevel)
                return false;
            if (this._serverName != null) {
                if (temp._serverName == null) return false;
                else if (!(this._serverName.equals(temp._serverName))) 
                    return false;
            }
            else if (temp._serverName != null)
                return false;
            return true;
        }
        return false;
    }

    public int hashCode() {
        int result = 17;
        result = 37 * result + (int)(_keyid ^ (_keyid >>> 32));
        result = 37 * result + (int)(_transactionId ^ (_transactionId >>> 32));
        result = 37 * result + (int)(_messageDeliveryTime ^ (_messageDeliveryTime >>> 32));
        result = 37 * result + (int)(_messageProcessedTime ^ (_messageProcessedTime >>> 32));
        result = 37 * result + (_entryId == null ? 0 : _entryId.hashCode());
        result = 37 * result + _operationType;
        result = 37 * result + _operationLevel;
        result = 37 * result + (_serverName == null ? 0 : _serverName.hashCode());
        return result;
    }

    /**
     * Returns the value of field 'entryId'.
     * 
     * @return the value of field 'entryId'.
     */
    public java.lang.String getEntryId()
    {
        return this._entryId;
    }

    /**
     * Returns the value of field 'keyid'.
     * 
     * @return the value of field 'keyid'.
     */
    public long getKeyid()
    {
        // Returns 0 when keyid was never set; hasKeyid() tells the two cases apart.
        return this._keyid;
    }

    /**
     * Returns the value of field 'messageDeliveryTime'.
     * 
     * @return the value of field 'messageDeliveryTime'.
     */
    public long getMessageDeliveryTime()
    {
        return this._messageDeliveryTime;
    }

    /**
     * Returns the value of field 'messageProcessedTime'.
     * 
     * @return the value of field 'messageProcessedTime'.
     */
    public long getMessageProcessedTime()
    {
        return this._messageProcessedTime;
    }

    /**
     * Returns the value of field 'operationLevel'.
     * 
     * @return the value of field 'operationLevel'.
     */
    public int getOperationLevel()
    {
        return this._operationLevel;
    }

    /**
     * Returns the value of field 'operationType'.
     * 
     * @return the value of field 'operationType'.
     */
    public int getOperationType()
    {
        return this._operationType;
    }

    /**
     * Returns the value of field 'serverName'.
     * 
     * @return the value of field 'serverName'.
     */
    public java.lang.String getServerName()
    {
        return this._serverName;
    }

    /**
     * Returns the value of field 'transactionId'.
     * 
     * @return the value of field 'transactionId'.
     */
    public long getTransactionId()
    {
        return this._transactionId;
    }

    /**
     * Returns whether field 'keyid' has been set.
     */
    public boolean hasKeyid()
    {
        return this._has_keyid;
    }

    /**
     * Returns whether field 'messageDeliveryTime' has been set.
     */
    public boolean hasMessageDeliveryTime()
    {
        return this._has_messageDeliveryTime;
    }

    /**
     * Returns whether field 'messageProcessedTime' has been set.
     */
    public boolean hasMessageProcessedTime()
    {
        return this._has_messageProcessedTime;
    }

    /**
     * Returns whether field 'operationLevel' has been set.
     */
    public boolean hasOperationLevel()
    {
        return this._has_operationLevel;
    }

    /**
     * Returns whether field 'operationType' has been set.
     */
    public boolean hasOperationType()
    {
        return this._has_operationType;
    }

    /**
     * Returns whether field 'transactionId' has been set.
     */
    public boolean hasTransactionId()
    {
        return this._has_transactionId;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid()
    {
        try {
            // Only a ValidationException turns into false; any other exception from the validator
            // propagates to the caller.
            this.validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex) {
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
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // Castor finds ReceptionDescriptor for this class and writes the element with the names
        // and namespace declared there.
        Marshaller.marshal(this, out);
    }

    /**
     * Method marshal.
     * 
     * @param handler
     */
    public void marshal(org.xml.sax.ContentHandler handler)
        throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, handler);
    }

    /**
     * Sets the value of field 'entryId'.
     * 
     * @param entryId the value of field 'entryId'.
     */
    public void setEntryId(java.lang.String entryId)
    {
        // Strings carry no has-flag, so null is the unset state and passing null clears the field.
        this._entryId = entryId;
    }

    /**
     * Sets the value of field 'keyid'.
     * 
     * @param keyid the value of field 'keyid'.
     */
    public void setKeyid(long keyid)
    {
        this._keyid = keyid;
        // The flag is what makes the value visible to marshalling; without it the descriptor's
        // handler returns null and the attribute is left out.
        this._has_keyid = true;
    }

    /**
     * Sets the value of field 'messageDeliveryTime'.
     * 
     * @param messageDeliveryTime the value of field
     * 'messageDeliveryTime'.
     */
    public void setMessageDeliveryTime(long messageDeliveryTime)
    {
        this._messageDeliveryTime = messageDeliveryTime;
        // Once set, a has-flag stays true; no method in this class clears it.
        this._has_messageDeliveryTime = true;
    }

    /**
     * Sets the value of field 'messageProcessedTime'.
     * 
     * @param messageProcessedTime the value of field
     * 'messageProcessedTime'.
     */
    public void setMessageProcessedTime(long messageProcessedTime)
    {
        this._messageProcessedTime = messageProcessedTime;
        this._has_messageProcessedTime = true;
    }

    /**
     * Sets the value of field 'operationLevel'.
     * 
     * @param operationLevel the value of field 'operationLevel'.
     */
    public void setOperationLevel(int operationLevel)
    {
        this._operationLevel = operationLevel;
        this._has_operationLevel = true;
    }

    /**
     * Sets the value of field 'operationType'.
     * 
     * @param operationType the value of field 'operationType'.
     */
    public void setOperationType(int operationType)
    {
        this._operationType = operationType;
        this._has_operationType = true;
    }

    /**
     * Sets the value of field 'serverName'.
     * 
     * @param serverName the value of field 'serverName'.
     */
    public void setServerName(java.lang.String serverName)
    {
        this._serverName = serverName;
    }

    /**
     * Sets the value of field 'transactionId'.
     * 
     * @param transactionId the value of field 'transactionId'.
     */
    public void setTransactionId(long transactionId)
    {
        this._transactionId = transactionId;
        this._has_transactionId = true;
    }

    /**
     * Method unmarshalReception.
     * 
     * @param reader
     * @return the unmarshaled com.drabenix.server.dataobjects.Reception
     */
    public static com.drabenix.server.dataobjects.Reception unmarshalReception(java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        return (com.drabenix.server.dataobjects.Reception) Unmarshaller.unmarshal(com.drabenix.server.dataobjects.Reception.class, reader);
    }

    /**
     * Method validate.
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void validate()
        throws org.exolab.castor.xml.ValidationException
    {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        // Checks each field against the validators registered in ReceptionDescriptor. Every field
        // there has minOccurs 1, so any unset field fails.
        validator.validate(this);
    }

      //-----------/
     //- Members -/
    //-----------/

    private long _keyid;

    /**
     * keeps track of state for field: _keyid
     */
    private boolean _has_keyid;

    /**
     * Each primitive field is paired with a has-flag because 0 is a legal value and cannot mark
     * absence.
     */
    private long _transactionId;

    /**
     * keeps track of state for field: _transactionId
     */
    private boolean _has_transactionId;

    private long _messageDeliveryTime;

    /**
     * keeps track of state for field: _messageDeliveryTime
     */
    private boolean _has_messageDeliveryTime;

    private long _messageProcessedTime;

    /**
     * keeps track of state for field: _messageProcessedTime
     */
    private boolean _has_messageProcessedTime;

    /**
     * Strings use null for absence and so need no flag.
     */
    private java.lang.String _entryId;

    private int _operationType;

    /**
     * keeps track of state for field: _operationType
     */
    private boolean _has_operationType;

    private int _operationLevel;

    /**
     * keeps track of state for field: _operationLevel
     */
    private boolean _has_operationLevel;

    private java.lang.String _serverName;


}
