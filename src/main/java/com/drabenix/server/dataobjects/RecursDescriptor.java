/*
 * Tells the Castor XML binding how a Recurs maps to a "recurs" element whose six fields are all
 * XML attributes: every, period, days, begin, max-duration and count. The constructor creates one
 * field descriptor per attribute and gives it an anonymous XMLFieldHandler that reads and writes
 * through Recurs's getters and setters. It then registers the descriptor and attaches a
 * FieldValidator holding the range rules. Only period is marked required; the others may be
 * absent. The setters parse begin and max-duration from text into Castor Time and Duration
 * objects, and every is converted through an enum handler.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.dataobjects.types.EveryType;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.types.Duration;
import org.exolab.castor.types.Time;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.EnumFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;
import org.exolab.castor.xml.validators.DateTimeValidator;
import org.exolab.castor.xml.validators.DurationValidator;
import org.exolab.castor.xml.validators.IntegerValidator;
import org.exolab.castor.xml.validators.StringValidator;

/**
  * Castor descriptor for recurs xml element
 */

public class RecursDescriptor extends XMLClassDescriptorImpl {
    /**
     * Never assigned, so getNameSpacePrefix returns null.
     */
    private String nsPrefix;
    /**
     * Namespace reported for the recurs element; none of the attribute descriptors set a namespace
     * URI of their own.
     */
    private String nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
    private String xmlName = "recurs";
    private XMLFieldDescriptor identity;

    /**
     * Unlike ReceptionDescriptor, no compositor is set; with attributes only, there is no child
     * element order to fix.
     */
    public RecursDescriptor() {
        super();         
        

	     XMLFieldDescriptorImpl	  		fieldDescriptor;
	     FieldValidator					fieldValidator;
	     //-- initialize attribute descriptors
	     //-- _every
	     fieldDescriptor = new XMLFieldDescriptorImpl(EveryType.class, "_every",
	     				"every", NodeType.Attribute);
	     // Plain handler for every; it works with EveryType values, so it is not installed
	     // directly but wrapped below.
	     XMLFieldHandler handler = (new XMLFieldHandler() {
            @Override
            public Object getValue( Object object ) 
                throws IllegalStateException
            { 
                Recurs target = (Recurs) object;
                return target.getEvery();
            }
            @Override
            public void setValue( Object object, Object value) 
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    Recurs target = (Recurs) object;
                    target.setEvery( (EveryType) value);
                }
                catch(Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            @Override
            public Object newInstance( Object parent ) {
                return null;
            }
        } );
	     // EnumFieldHandler sits between Castor and the plain handler and converts the attribute
	     // text to an EveryType on the way in, so setEvery never receives a raw String.
	     fieldDescriptor.setHandler( new EnumFieldHandler(EveryType.class, handler));
	     fieldDescriptor.setImmutable(true);
	     addFieldDescriptor(fieldDescriptor);
	     
	     //-- validation code for: _every
	     fieldValidator = new FieldValidator();
         // This FieldValidator has neither minOccurs nor a type validator, so every is optional
         // and any value the enum conversion accepts passes.
         fieldDescriptor.setValidator(fieldValidator);
	     //-- _period
	     fieldDescriptor = new XMLFieldDescriptorImpl(int.class, "_period",
	     				"period", NodeType.Attribute);
	     fieldDescriptor.setHandler(
            new XMLFieldHandler() {
                public Object getValue( Object object ) 
                    throws IllegalStateException
                { 
                    Recurs target = (Recurs) object;
                    // Returns null until setPeriod has run, so an object without a period reads as
                    // missing instead of 0, and the required flag below rejects it.
                    if(!target.hasPeriod()) return null;
                    return new Integer(target.getPeriod());
                }
                public void setValue( Object object, Object value) 
                    throws IllegalStateException, IllegalArgumentException
                {
                    try {
                        Recurs target = (Recurs) object;
                        // A null value is ignored and the has-flag stays as it was, whereas the
                        // count handler below clears its field on null.
                        if(value == null) return;
                        target.setPeriod( ((Integer)value).intValue());
                    }
                    catch(Exception ex) {
                        throw new IllegalStateException(ex.toString());
                    }
                }
                public Object newInstance( Object parent ) {
                    return null;
                }
            } );
	     // period is the only attribute of recurs marked required.
	     fieldDescriptor.setRequired(true);
	     addFieldDescriptor(fieldDescriptor);
	     
	     //-- validation code for: _period
	     fieldValidator = new FieldValidator();
	     { //-- local scope
	     	IntegerValidator typeValidator;
             typeValidator = new org.exolab.castor.xml.validators.IntegerValidator();
	     	fieldValidator.setMinOccurs(1);
	     	// Inclusive lower bound of 1: period 1 passes, while 0 or any negative value fails
	     	// validation.
	     	typeValidator.setMinInclusive(1);
	     	fieldValidator.setValidator(typeValidator);
	     }
	     fieldDescriptor.setValidator(fieldValidator);
	     //-- _days
	     fieldDescriptor = new XMLFieldDescriptorImpl(String.class, "_days",
	     				"days", NodeType.Attribute);
	     fieldDescriptor.setImmutable(true);
	     fieldDescriptor.setHandler(
            new XMLFieldHandler() {
                public Object getValue( Object object ) 
                    throws IllegalStateException
                { 
                    Recurs target = (Recurs) object;
                    return target.getDays();
                }
                public void setValue( Object object, Object value) 
                    throws IllegalStateException, IllegalArgumentException
                {
                    try {
                        Recurs target = (Recurs) object;
                        // No null check: null reaches setDays as is.
                        target.setDays( (String) value);
                    }
                    catch(Exception ex) {
                        throw new IllegalStateException(ex.toString());
                    }
                }
                public Object newInstance( Object parent ) {
                    return null;
                }
            } );
	     addFieldDescriptor(fieldDescriptor);
	     
	     //-- validation code for: _days
	     fieldValidator = new FieldValidator();
	     { //-- local scope
	     	StringValidator typeValidator;
             typeValidator = new org.exolab.castor.xml.validators.StringValidator();
	     	// Whitespace is kept as written, and no pattern or length is set, so the format of
	     	// days is not checked here.
	     	typeValidator.setWhiteSpace("preserve");
	     	fieldValidator.setValidator(typeValidator);
	     }
	     fieldDescriptor.setValidator(fieldValidator);
	     //-- _begin
	     fieldDescriptor = new XMLFieldDescriptorImpl(Time.class, "_begin",
	     				"begin", NodeType.Attribute);
	     // begin arrives as text, so setValue parses it, while getValue returns the stored Time
	     // object.
	     fieldDescriptor.setHandler(
            new XMLFieldHandler() {
                public Object getValue( Object object ) 
                    throws IllegalStateException
                { 
                    Recurs target = (Recurs) object;
                    return target.getBegin();
                }
                public void setValue( Object object, Object value) 
                    throws IllegalStateException, IllegalArgumentException
                {
                    try {
                        Recurs target = (Recurs) object;
                        // A value that is not a String fails the cast, and text that
                        // Time.parseTime cannot read throws; both reach the caller as
                        // IllegalStateException carrying only the message text.
                        target.setBegin( Time.parseTime((String)value));
                    }
                    catch(Exception ex) {
                        throw new IllegalStateException(ex.toString());
                    }
                }
                public Object newInstance( Object parent ) {
                    return new Time();
                }
            } );
	     addFieldDescriptor(fieldDescriptor);
	     
	     //-- validation code for: _begin
	     fieldValidator = new FieldValidator();
	     { //-- local scope
	     	org.exolab.castor.xml.validators.DateTimeValidator typeValidator;
             typeValidator = new org.exolab.castor.xml.validators.DateTimeValidator();
	     	fieldValidator.setValidator(typeValidator);
	     }
	     fieldDescriptor.setValidator(fieldValidator);
	     //-- _maxDuration
	     fieldDescriptor = new XMLFieldDescriptorImpl(Duration.class, "_maxDuration",
	     				"max-duration", NodeType.Attribute);
	     // max-duration follows the same parse-in-setter pattern as begin, using
	     // Duration.parseDuration.
	     fieldDescriptor.setHandler(
            new XMLFieldHandler() {
                public Object getValue( Object object ) 
                    throws IllegalStateException
                { 
                    Recurs target = (Recurs) object;
                    return target.getMaxDuration();
                }
                public void setValue( Object object, Object value) 
                    throws IllegalStateException, IllegalArgumentException
                {
                    try {
                        Recurs target = (Recurs) object;
                        target.setMaxDuration( Duration.parseDuration((String)value));
                    }
                    catch(Exception ex) {
                        throw new IllegalStateException(ex.toString());
                    }
                }
                public Object newInstance( Object parent ) {
                    return new Duration();
                }
            } );
	     addFieldDescriptor(fieldDescriptor);
	     
	     //-- validation code for: _maxDuration
	     fieldValidator = new FieldValidator();
	     { //-- local scope
	     	org.exolab.castor.xml.validators.DurationValidator typeValidator;
             typeValidator = new org.exolab.castor.xml.validators.DurationValidator();
	     	// Exclusive lower bound at a zero-length duration: a duration of zero fails, while any
	     	// positive duration, however short, passes.
	     	typeValidator.setMinExclusive(new Duration(0L));
	     	fieldValidator.setValidator(typeValidator);
	     }
	     fieldDescriptor.setValidator(fieldValidator);
	     //-- _count
	     fieldDescriptor = new XMLFieldDescriptorImpl(int.class, "_count",
	     				"count", NodeType.Attribute);
	     // count is optional and tracked with a has-flag, so getValue returns null whenever
	     // hasCount is false.
	     fieldDescriptor.setHandler(
            new XMLFieldHandler() {
                public Object getValue( Object object ) 
                    throws IllegalStateException
                { 
                    Recurs target = (Recurs) object;
                    if(!target.hasCount()) return null;
                    return new Integer(target.getCount());
                }
                public void setValue( Object object, Object value) 
                    throws IllegalStateException, IllegalArgumentException
                {
                    try {
                        Recurs target = (Recurs) object;
                        // A null value calls deleteCount, which lets the attribute be reset to
                        // unset; the period handler has no such path.
                        if(value == null) {
                            target.deleteCount();
                        } else {
                        target.setCount( ((Integer)value).intValue());
                        }
                    }
                    catch(Exception ex) {
                        throw new IllegalStateException(ex.toString());
                    }
                }
                public Object newInstance( Object parent ) {
                    return null;
                }
            } );
	     // Registered without setRequired, and the FieldValidator below sets no minOccurs, so a
	     // recurs without count still validates.
	     addFieldDescriptor(fieldDescriptor);
	     
	     //-- validation code for: _count
	     fieldValidator = new FieldValidator();
	     { //-- local scope
	     	IntegerValidator typeValidator;
             typeValidator = new org.exolab.castor.xml.validators.IntegerValidator();
	     	// When present, count must be at least 1: count 1 passes, 0 fails.
	     	typeValidator.setMinInclusive(1);
	     	fieldValidator.setValidator(typeValidator);
	     }
	     fieldDescriptor.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.RecursDescriptor()

    public AccessMode getAccessMode() {
        return null;
    }
    public ClassDescriptor getExtends() {
        return null;
    }
    /**
     * Always null, since identity is never assigned.
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }
    /**
     * Ties this descriptor to Recurs; every field handler above casts its target to Recurs.
     */
    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.Recurs.class;
    }
    public String getNameSpacePrefix() {
        return nsPrefix;
    }
    public String getNameSpaceURI() {
        return nsURI;
    }
    /**
     * Returns this descriptor as its own TypeValidator, so validating a Recurs uses the
     * FieldValidators attached in the constructor.
     */
    public TypeValidator getValidator() {
        return this;
    }
    public String getXMLName() {
        return xmlName;
    }
}
