package com.drabenix.server.dataobjects;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class Subscriberconfiguration.
 */
public class Subscriberconfiguration implements java.io.Serializable {


      //----------------/
     //- Constructors -/
    //----------------/

    public Subscriberconfiguration() {
        super();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
    * Creates a clone of this instance.
    */
    public Object clone()
    {
      //-- copy using castor classes
      Unmarshaller unm = new Unmarshaller(this.getClass(), this.getClass().getClassLoader());
      
      // The handler receives the SAX events that marshal emits, so the copy is built by an XML
      // round trip rather than field by field. Only what the descriptor maps is carried over.
      org.exolab.castor.xml.UnmarshalHandler u = unm.createHandler();

      //-- marshal / unmarshal
      try {
        // If marshalling throws, the exception is rethrown unchecked, so no partly built or null
        // result is returned.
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
      
      // Same round trip as clone(), but classes are resolved through the given loader, so the copy
      // may belong to a different class loader than this instance.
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
     * Method equals.
     * 
     * @param obj
     * @return true if the objects are equal.
     */
    public boolean equals(Object obj) {
    	if ( this == obj )
    		return true;
    		
        // Anything that is not a Subscriberconfiguration, including null, ends at the final return
        // false. Each field matches if both are null or if equals holds. Publisher and Subscriber
        // use their own equals.
        if (obj instanceof Subscriberconfiguration) {
    		Subscriberconfiguration temp = (Subscriberconfiguration)obj;
            if (this._publisher != null) {
                if (temp._publisher == null) return false;
                else if (!(this._publisher.equals(temp._publisher))) 
                    return false;
            }
            else if (temp._publisher != null)
                return false;
    		
            if (this._subscriber != null) {
                if (temp._subscriber == null) return false;
                else if (!(this._subscriber.equals(temp._subscriber))) 
                    return false;
            }
            else if (temp._subscriber != null)
                return false;
    		
            if (this._tempdirectory != null) {
                if (temp._tempdirectory == null) return false;
                else if (!(this._tempdirectory.equals(temp._tempdirectory))) 
                    return false;
            }
            else if (temp._tempdirectory != null)
                return false;
    		
            if (this._backuppath != null) {
                if (temp._backuppath == null) return false;
                else if (!(this._backuppath.equals(temp._backuppath))) 
                    return false;
            }
            else if (temp._backuppath != null)
                return false;
    		
            if (this._backupname != null) {
                if (temp._backupname == null) return false;
                else if (!(this._backupname.equals(temp._backupname))) 
                    return false;
            }
            else if (temp._backupname != null)
                return false;
    		
    		return true;
    	}
    	return false;
    }

    /**
     * Method hashCode. Uses only the string fields, which keeps it consistent with equals.
     * 
     * @return a hash code value for this object.
     */
    public int hashCode() {
        int result = 17;
        if (this._tempdirectory != null) result = 37 * result + this._tempdirectory.hashCode();
        if (this._backuppath != null) result = 37 * result + this._backuppath.hashCode();
        if (this._backupname != null) result = 37 * result + this._backupname.hashCode();
        return result;
    }

    /**
     * Returns the value of field 'backupname'.
     * 
     * @return the value of field 'backupname'.
     */
    public String getBackupname() {
        return this._backupname;
    }

    /**
     * Returns the value of field 'backuppath'.
     * 
     * @return the value of field 'backuppath'.
     */
    public String getBackuppath() {
        return this._backuppath;
    }

    /**
     * Returns the value of field 'publisher'.
     * 
     * @return the value of field 'publisher'.
     */
    public Publisher getPublisher() {
        return this._publisher;
    }

    /**
     * Returns the value of field 'subscriber'.
     * 
     * @return the value of field 'subscriber'.
     */
    public Subscriber getSubscriber() {
        return this._subscriber;
    }

    /**
     * Returns the value of field 'tempdirectory'.
     * 
     * @return the value of field 'tempdirectory'.
     */
    public String getTempdirectory() {
        return this._tempdirectory;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Only a ValidationException turns into false. Any other runtime exception from validate
        // propagates to the caller.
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
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Castor finds SubscriberconfigurationDescriptor by class name and takes the element
        // names, namespace and order from it.
        Marshaller.marshal(this, out);
    }

    /**
     * Method marshal.
     * 
     * @param handler
     */
    public void marshal(org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }

    /**
     * Sets the value of field 'backupname'.
     * 
     * @param backupname the value of field 'backupname'.
     */
    public void setBackupname(String backupname) {
        this._backupname = backupname;
    }

    /**
     * Sets the value of field 'backuppath'.
     * 
     * @param backuppath the value of field 'backuppath'.
     */
    public void setBackuppath(String backuppath) {
        this._backuppath = backuppath;
    }

    /**
     * Sets the value of field 'publisher'.
     * 
     * @param publisher the value of field 'publisher'.
     */
    public void setPublisher(Publisher publisher) {
        this._publisher = publisher;
    }

    /**
     * Sets the value of field 'subscriber'.
     * 
     * @param subscriber the value of field 'subscriber'.
     */
    public void setSubscriber(Subscriber subscriber) {
        this._subscriber = subscriber;
    }

    /**
     * Sets the value of field 'tempdirectory'.
     * 
     * @param tempdirectory the value of field 'tempdirectory'.
     */
    public void setTempdirectory(String tempdirectory) {
        this._tempdirectory = tempdirectory;
    }

    /**
     * Method unmarshalSubscriberconfiguration.
     * 
     * @param reader
     */
    public static Subscriberconfiguration unmarshalSubscriberconfiguration(java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The cast assumes the document's root element maps to Subscriberconfiguration.
        return (Subscriberconfiguration) Unmarshaller.unmarshal(Subscriberconfiguration.class, reader);
    }

    /**
     * Method validate.
     */
    public void validate()
    throws org.exolab.castor.xml.ValidationException {
        // The checks come from the descriptor: each of the five child elements must occur once
        // (minOccurs 1), and backupname also goes through a string validator.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }


      //-------------------------------------/
     //- Private Members : Data Declaration -/
    //-------------------------------------/

    /**
     * Field _publisher
     */
    private Publisher _publisher;

    /**
     * Field _subscriber
     */
    private Subscriber _subscriber;

    /**
     * Field _tempdirectory
     */
    private String _tempdirectory;

    /**
     * Field _backuppath
     */
    private String _backuppath;

    /**
     * Field _backupname
     */
    private String _backupname;

}
