package com.drabenix.server.dataobjects;

import com.drabenix.server.dataobjects.types.TapeTypeType;

import org.exolab.castor.mapping.UnmarshallingContentHandler;
import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class Tape.
 */
public class Tape implements java.io.Serializable 
{

    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/

    private java.lang.String _id;

    /**
     * An int cannot tell "never set" from 0, so _has_reel records whether setReel ran. While it is
     * false, the descriptor returns null and no reel attribute is written.
     */
    private int _reel;

    /**
     * keeps track of state for field: _reel
     */
    private boolean _has_reel;

    /**
     * The explicit 0 matches the int default. Presence is tracked only by _has_sequence, not by
     * this value.
     */
    private int _sequence = (int) 0;

    /**
     * keeps track of state for field: _sequence
     */
    private boolean _has_sequence;

    private TapeTypeType _type;

    private java.lang.String _medium;

    /**
     * Presence is tracked by _has_handle. The descriptor treats handle as an optional attribute.
     */
    private int _handle;

    /**
     * keeps track of state for field: _handle
     */
    private boolean _has_handle;

    private Label _label;

    private Catalog _catalog;

    private Device _device;

    private Result _result;


      //----------------/
     //- Constructors -/
    //----------------/

    public Tape() 
    {
        super();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method clone
     */
    public java.lang.Object clone() 
    {
	    // Copies the tape by marshalling it into SAX events and feeding them straight to an
	    // unmarshal handler. The copy is deep, but it holds only what marshalling writes out.
	    // Fields that print as absent, such as an unset handle or sequence, come back unset.
	    Unmarshaller unmarshaller = new Unmarshaller(this.getClass(),
	    	this.getClass().getClassLoader());

	    UnmarshalHandler handler = unmarshaller.createHandler();

	    try
	    {
		    this.marshal(new UnmarshallingContentHandler(handler));
	    }
	    catch(Exception exce)
	    {
		    throw new IllegalStateException(exce);
	    }

	    return handler.getObject();
    }

    /**
     * Method clone
     */
    public java.lang.Object clone(ClassLoader loader) 
    {
	    // Same round-trip copy as clone(), except that classes for the new object graph are
	    // resolved through the given loader instead of this class's own loader.
	    Unmarshaller unmarshaller = new Unmarshaller(this.getClass(),loader);

	    UnmarshalHandler handler = unmarshaller.createHandler();

	    try
	    {
		    this.marshal(new UnmarshallingContentHandler(handler));
	    }
	    catch(Exception exce)
	    {
		    throw new IllegalStateException(exce);
	    }

	    return handler.getObject();
    }

    /**
     * Method deleteHandle
     */
    public void deleteHandle() 
    {
        // Only the flag is cleared. _handle keeps its old value and getHandle still returns it, so
        // callers must check hasHandle first.
        this._has_handle= false;
    }

    /**
     * Method deleteSequence
     */
    public void deleteSequence() 
    {
        // Only the flag is cleared. _sequence keeps its old value, which equals() still compares.
        this._has_sequence= false;
    }

    /**
     * Method equals
     * 
     * @param obj
     */
    public boolean equals(java.lang.Object obj) 
    {
        // Value equality over every field, including the presence flags and the raw ints behind
        // them. Two tapes that both lack a handle still differ if their leftover _handle values
        // differ.
        if ( this == obj )
            return true;
        
        if (obj instanceof Tape) {
        
            Tape temp = (Tape)obj;
            if (this._id != null) {
                if (temp._id == null) return false;
                else if (!(this._id.equals(temp._id))) 
                    return false;
            }
            else if (temp._id != null)
                return false;
            // Both the int and its flag must match. A reel set to 0 is not equal to a reel never
            // set.
            if (this._reel != temp._reel)
                return false;
            if (this._has_reel != temp._has_reel)
                return false;
            if (this._sequence != temp._sequence)
                return false;
            if (this._has_sequence != temp._has_sequence)
                return false;
            if (this._type != null) {
                if (temp._type == null) return false;
                else if (!(this._type.equals(temp._type))) 
                    return false;
            }
            else if (temp._type != null)
                return false;
            if (this._medium != null) {
                if (temp._medium == null) return false;
                else if (!(this._medium.equals(temp._medium))) 
                    return false;
            }
            else if (temp._medium != null)
                return false;
            if (this._handle != temp._handle)
                return false;
            if (this._has_handle != temp._has_handle)
                return false;
            // Child objects are compared through their own equals; two nulls count as equal.
            if (this._label != null) {
                if (temp._label == null) return false;
                else if (!(this._label.equals(temp._label))) 
                    return false;
            }
            else if (temp._label != null)
                return false;
            if (this._catalog != null) {
                if (temp._catalog == null) return false;
                else if (!(this._catalog.equals(temp._catalog))) 
                    return false;
            }
            else if (temp._catalog != null)
                return false;
            if (this._device != null) {
                if (temp._device == null) return false;
                else if (!(this._device.equals(temp._device))) 
                    return false;
            }
            else if (temp._device != null)
                return false;
            if (this._result != null) {
                if (temp._result == null) return false;
                else if (!(this._result.equals(temp._result))) 
                    return false;
            }
            else if (temp._result != null)
                return false;
            
            return true;
        }
        return false;
    }

    /**
     * Returns the value of field 'catalog'.
     * 
     * @return Catalog
     * @return the value of field 'catalog'.
     */
    public Catalog getCatalog() 
    {
        return this._catalog;
    }

    /**
     * Returns the value of field 'device'.
     * 
     * @return Device
     * @return the value of field 'device'.
     */
    public Device getDevice() 
    {
        return this._device;
    }

    /**
     * Returns the value of field 'handle'.
     * 
     * @return int
     * @return the value of field 'handle'.
     */
    public int getHandle() 
    {
        return this._handle;
    }

    /**
     * Returns the value of field 'id'.
     * 
     * @return String
     * @return the value of field 'id'.
     */
    public java.lang.String getId() 
    {
        return this._id;
    }

    /**
     * Returns the value of field 'label'.
     * 
     * @return Label
     * @return the value of field 'label'.
     */
    public Label getLabel() 
    {
        return this._label;
    }

    /**
     * Returns the value of field 'medium'.
     * 
     * @return String
     * @return the value of field 'medium'.
     */
    public java.lang.String getMedium() 
    {
        return this._medium;
    }

    /**
     * Returns the value of field 'reel'.
     * 
     * @return int
     * @return the value of field 'reel'.
     */
    public int getReel() 
    {
        return this._reel;
    }

    /**
     * Returns the value of field 'result'.
     * 
     * @return Result
     * @return the value of field 'result'.
     */
    public Result getResult() 
    {
        return this._result;
    }

    /**
     * Returns the value of field 'sequence'.
     * 
     * @return int
     * @return the value of field 'sequence'.
     */
    public int getSequence() 
    {
        return this._sequence;
    }

    /**
     * Returns the value of field 'type'.
     * 
     * @return TapeTypeType
     * @return the value of field 'type'.
     */
    public TapeTypeType getType() 
    {
        return this._type;
    }

    /**
     * Method hasHandle
     */
    public boolean hasHandle() 
    {
        return this._has_handle;
    }

    /**
     * Method hasReel
     */
    public boolean hasReel() 
    {
        return this._has_reel;
    }

    /**
     * Method hasSequence
     */
    public boolean hasSequence() 
    {
        return this._has_sequence;
    }

    /**
     * Method isValid
     */
    public boolean isValid() 
    {
        // Only ValidationException is mapped to false. Any other exception thrown by validate
        // propagates to the caller.
        try {
            this.validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method marshal
     * 
     * @param out
     */
    public void marshal(java.io.Writer out) 
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException 
    {
        // The element name, namespace and attribute set come from TapeDescriptor.
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    /**
     * Method marshal
     * 
     * @param handler
     */
    public void marshal(org.xml.sax.ContentHandler handler) 
        throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException 
    {
        org.exolab.castor.xml.Marshaller.marshal(this, handler);
    }

    /**
     * Sets the value of field 'catalog'.
     * 
     * @param catalog the value of field 'catalog'.
     */
    public void setCatalog(Catalog catalog) 
    {
        this._catalog = catalog;
    }

    /**
     * Sets the value of field 'device'.
     * 
     * @param device the value of field 'device'.
     */
    public void setDevice(Device device) 
    {
        this._device = device;
    }

    /**
     * Sets the value of field 'handle'.
     * 
     * @param handle the value of field 'handle'.
     */
    public void setHandle(int handle) 
    {
        this._handle = handle;
        // Setting any value, including 0, marks the handle present. deleteHandle is the only way
        // to clear it.
        this._has_handle = true;
    }

    /**
     * Sets the value of field 'id'.
     * 
     * @param id the value of field 'id'.
     */
    public void setId(java.lang.String id) 
    {
        this._id = id;
    }

    /**
     * Sets the value of field 'label'.
     * 
     * @param label the value of field 'label'.
     */
    public void setLabel(Label label) 
    {
        this._label = label;
    }

    /**
     * Sets the value of field 'medium'.
     * 
     * @param medium the value of field 'medium'.
     */
    public void setMedium(java.lang.String medium) 
    {
        this._medium = medium;
    }

    /**
     * Sets the value of field 'reel'.
     * 
     * @param reel the value of field 'reel'.
     */
    public void setReel(int reel) 
    {
        this._reel = reel;
        // Reel has no delete method, so once set it stays present for the life of the object.
        this._has_reel = true;
    }

    /**
     * Sets the value of field 'result'.
     * 
     * @param result the value of field 'result'.
     */
    public void setResult(Result result) 
    {
        this._result = result;
    }

    /**
     * Sets the value of field 'sequence'.
     * 
     * @param sequence the value of field 'sequence'.
     */
    public void setSequence(int sequence) 
    {
        this._sequence = sequence;
        this._has_sequence = true;
    }

    /**
     * Sets the value of field 'type'.
     * 
     * @param type the value of field 'type'.
     */
    public void setType(TapeTypeType type) 
    {
        this._type = type;
    }

    /**
     * Method unmarshalTape
     * 
     * @param reader
     */
    public static com.drabenix.server.dataobjects.Tape unmarshalTape(java.io.Reader reader) 
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException 
    {
        // The cast holds because Castor builds the object for the class passed in.
        return (com.drabenix.server.dataobjects.Tape) org.exolab.castor.xml.Unmarshaller.unmarshal(com.drabenix.server.dataobjects.Tape.class, reader);
    }

    /**
     * Method validate
     */
    public void validate() 
        throws org.exolab.castor.xml.ValidationException 
    {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        // Applies the TapeDescriptor rules. id, reel, type, label, catalog and device are
        // required; sequence, medium, handle and result are optional.
        validator.validate(this);
    }

}
