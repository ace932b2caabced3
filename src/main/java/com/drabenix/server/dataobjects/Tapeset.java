/*
 * Holds a name, a comment and an ordered list of Tape objects, and converts itself to and from XML
 * through Castor. The list is created in the constructor, and the methods shown only add to, clear
 * or replace entries in it, never swap it for another list, so every list method works on that one
 * ArrayList. clone builds a copy by feeding this object's own marshalling events straight into an
 * unmarshalling handler. equals compares name, comment and the tapes in order.
 */
package com.drabenix.server.dataobjects;

import java.util.ArrayList;

import org.exolab.castor.mapping.UnmarshallingContentHandler;
import org.exolab.castor.util.IteratorEnumeration;
import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class Tapeset.
 */
public class Tapeset implements java.io.Serializable 
{

    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/

    private java.lang.String _name;

    private java.lang.String _comment;

    /**
     * Raw list of Tape entries kept in insertion or index order; elements are cast back to Tape
     * when read.
     */
    private java.util.ArrayList _tapeList;


      //----------------/
     //- Constructors -/
    //----------------/

    public Tapeset() 
    {
        super();
        // Creating the list here lets the add, get and count methods run on a new Tapeset without
        // a null check.
        this._tapeList = new ArrayList();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method addTape
     * 
     * @param vTape
     */
    public void addTape(com.drabenix.server.dataobjects.Tape vTape)
        throws java.lang.IndexOutOfBoundsException
    {
        // Appends at the end; ArrayList also accepts null, which later getTape calls return as is.
        _tapeList.add(vTape);
    }

    /**
     * Method addTape
     * 
     * @param index
     * @param vTape
     */
    public void addTape(int index, com.drabenix.server.dataobjects.Tape vTape)
        throws java.lang.IndexOutOfBoundsException
    {
        // ArrayList allows an index from 0 to the current size; size appends, and anything outside
        // that range throws IndexOutOfBoundsException.
        _tapeList.add(index, vTape);
    }

    /**
     * Method clearTape
     */
    public void clearTape() 
    {
        _tapeList.clear();
    }

    /**
     * Method clone
     */
    public java.lang.Object clone() 
    {
	    // The unmarshaller is bound to this object's class and its class loader, so the handler
	    // builds a new Tapeset.
	    Unmarshaller unmarshaller = new Unmarshaller(this.getClass(),
	    	this.getClass().getClassLoader());

	    UnmarshalHandler handler = unmarshaller.createHandler();

	    try
	    {
		    // Marshalling events go straight into the handler with no text in between, so the copy
		    // gets new Tape objects rebuilt from their XML; any marshalling or validation failure
		    // comes out as a RuntimeException.
		    this.marshal(new UnmarshallingContentHandler(handler));
	    }
	    catch(Exception exce)
	    {
		    throw new RuntimeException(exce);
	    }

	    return handler.getObject();
    }

    /**
     * Method clone
     */
    public java.lang.Object clone(ClassLoader loader) 
    {
	    // Same as clone(), but classes of the copy are resolved through the given loader.
	    Unmarshaller unmarshaller = new Unmarshaller(this.getClass(),loader);

	    UnmarshalHandler handler = unmarshaller.createHandler();

	    try
	    {
		    this.marshal(new UnmarshallingContentHandler(handler));
	    }
	    catch(Exception exce)
	    {
		    throw new RuntimeException(exce);
	    }

	    return handler.getObject();
    }

    /**
     * Method enumerateTape
     */
    public java.util.Enumeration enumerateTape() 
    {
        // The enumeration walks the live list; changing the list while it is being enumerated
        // makes the ArrayList iterator throw ConcurrentModificationException.
        return new IteratorEnumeration( _tapeList.iterator() );
    }

    /**
     * Method equals
     * 
     * @param obj
     */
    public boolean equals(java.lang.Object obj) 
    {
        if ( this == obj )
            return true;
        
        if (obj instanceof Tapeset) {
        
            Tapeset temp = (Tapeset)obj;
            if (this._name != null) {
                if (temp._name == null) return false;
                else if (!(this._name.equals(temp._name))) 
                    return false;
            }
            else if (temp._name != null)
                return false;
            if (this._comment != null) {
                if (temp._comment == null) return false;
                else if (!(this._comment.equals(temp._comment))) 
                    return false;
            }
            else if (temp._comment != null)
                return false;
            // List equality compares size and then each pair of entries in order with Tape.equals,
            // so the same tapes in a different order are not equal.
            if (this._tapeList != null) {
                if (temp._tapeList == null) return false;
                else if (!(this._tapeList.equals(temp._tapeList))) 
                    return false;
            }
            else if (temp._tapeList != null)
                return false;
            
            return true;
        }
        return false;
    }

    /**
     * Returns the value of field 'comment'.
     * 
     * @return String
     * @return the value of field 'comment'.
     */
    public java.lang.String getComment() 
    {
        return this._comment;
    }

    /**
     * Returns the value of field 'name'.
     * 
     * @return String
     * @return the value of field 'name'.
     */
    public java.lang.String getName() 
    {
        return this._name;
    }

    /**
     * Method getTape
     * 
     * @param index
     */
    public com.drabenix.server.dataobjects.Tape getTape(int index)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index<0 || index>_tapeList.size()) {
            // Negative indexes are rejected here before the list is accessed.
            throw new IndexOutOfBoundsException();
        }
        
        return (com.drabenix.server.dataobjects.Tape) _tapeList.get(index);
    }

    /**
     * Method getTape
     */
    public com.drabenix.server.dataobjects.Tape[] getTape() 
    {
        int size = _tapeList.size();
        // Returns a new array each call; rearranging it does not affect the list, but the Tape
        // objects in it are the same ones the list holds.
        com.drabenix.server.dataobjects.Tape[] mArray = new com.drabenix.server.dataobjects.Tape[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (com.drabenix.server.dataobjects.Tape) _tapeList.get(index);
        }
        return mArray;
    }

    /**
     * Method getTapeCount
     */
    public int getTapeCount() 
    {
        // Counts entries, including any null ones added.
        return _tapeList.size();
    }

    /**
     * Method isValid
     */
    public boolean isValid() 
    {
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
     * Method removeTape
     * 
     * @param vTape
     */
    public boolean removeTape(com.drabenix.server.dataobjects.Tape vTape) 
    {
        // Removes only the first entry equal to vTape by Tape.equals and reports whether one was
        // found.
        boolean removed = _tapeList.remove(vTape);
        return removed;
    }

    /**
     * Sets the value of field 'comment'.
     * 
     * @param comment the value of field 'comment'.
     */
    public void setComment(java.lang.String comment) 
    {
        this._comment = comment;
    }

    /**
     * Sets the value of field 'name'.
     * 
     * @param name the value of field 'name'.
     */
    public void setName(java.lang.String name) 
    {
        this._name = name;
    }

    /**
     * Method setTape
     * 
     * @param index
     * @param vTape
     */
    public void setTape(int index, com.drabenix.server.dataobjects.Tape vTape)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index<0 || index>_tapeList.size()) {
            throw new IndexOutOfBoundsException();
        }
        
        // Replaces the entry at index and keeps the list's size.
        _tapeList.set(index, vTape);
    }

    /**
     * Method setTape
     * 
     * @param tapeArray
     */
    public void setTape(com.drabenix.server.dataobjects.Tape[] tapeArray) 
    {
        //-- copy array
        _tapeList.clear();
        
        // The list is already cleared before this loop, so a null tapeArray leaves the set empty
        // and then throws NullPointerException.
        for (int i = 0; i < tapeArray.length; i++) {
            _tapeList.add(tapeArray[i]);
        }
    }

    /**
     * Method unmarshalTapeset
     * 
     * @param reader
     */
    public static com.drabenix.server.dataobjects.Tapeset unmarshalTapeset(java.io.Reader reader) 
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException 
    {
        // Builds a new Tapeset, with its tapes, from XML read from reader.
        return (com.drabenix.server.dataobjects.Tapeset) org.exolab.castor.xml.Unmarshaller.unmarshal(com.drabenix.server.dataobjects.Tapeset.class, reader);
    }

    /**
     * Method validate
     */
    public void validate() 
        throws org.exolab.castor.xml.ValidationException 
    {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        // Checks this object against the rules Castor holds for its fields, throwing
        // ValidationException on the first one broken; isValid turns that into false.
        validator.validate(this);
    }

}
