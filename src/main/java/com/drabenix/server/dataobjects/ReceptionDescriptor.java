/*
 * Describes to the Castor XML binding how a Reception maps to a "reception" element: one required
 * keyid attribute followed by seven required child elements in a fixed order. The constructor
 * builds one XMLFieldDescriptorImpl per field and gives it an anonymous XMLFieldHandler that reads
 * and writes the value through Reception's getters, setters and has-flags. It then registers the
 * descriptor and attaches a FieldValidator. Because the compositor is a sequence, the order of the
 * addFieldDescriptor calls is the element order. The getters at the end supply the Java class, XML
 * name and namespace that tie this descriptor to the element.
 */
package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;
import org.exolab.castor.xml.validators.IntegerValidator;
import org.exolab.castor.xml.validators.LongValidator;
import org.exolab.castor.xml.validators.StringValidator;

/**
 * The whole field list is built in the constructor; no other method here adds or removes field
 * descriptors.
 */
public class ReceptionDescriptor extends XMLClassDescriptorImpl {
    /**
     * Never assigned, so getNameSpacePrefix returns null and no fixed prefix is supplied for the
     * namespace.
     */
    private String nsPrefix;
    /**
     * Namespace reported by getNameSpaceURI; each child element descriptor below repeats the same
     * literal, so changing it here alone leaves the child elements in the old namespace.
     */
    private String nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
    /**
     * Local element name returned by getXMLName, used when a Reception is written and matched when
     * one is read.
     */
    private String xmlName = "reception";
    /**
     * Never assigned here, so getIdentity returns null and Reception has no identity field.
     */
    private XMLFieldDescriptor identity;

    /**
     * Each field goes through the same steps: create the descriptor with Java type, field name,
     * XML name and node type, set its handler, mark it required and register it, then attach its
     * validator.
     */
    public ReceptionDescriptor() {
        super();         
        // Makes the child elements an ordered sequence, so they must appear in registration order:
        // transaction-id, message-delivery-time, message-processed-time, entry-id, operation-type,
        // operation-level, server-name. A new element must be registered at its intended position.
        setCompositorAsSequence();
	     // Both locals are reused for every field; each block reassigns them first, so a missed
	     // reassignment would silently reconfigure the previous field.
	     XMLFieldDescriptorImpl	  		fieldDescriptor;
	     FieldValidator					fieldValidator;
	     //-- initialize attribute descriptors
	     //-- _keyid
	     fieldDescriptor = new XMLFieldDescriptorImpl(long.class, "_keyid",
	     				"keyid", NodeType.Attribute);
	     // The keyid handler converts between Castor's boxed values and Reception's primitive
	     // long, using the has-flag to tell an unset key from a key of 0.
	     fieldDescriptor.setHandler(
            new XMLFieldHandler() {
                public Object getValue( Object object ) 
                    throws IllegalStateException
                { 
                    Reception target = (Reception) object;
                    // Returning null when setKeyid was never called reports the attribute as
                    // absent rather than as 0, which the required flag below turns into a
                    // validation error.
                    if(!target.hasKeyid()) return null;
                    return new Long(target.getKeyid());
                }
                public void setValue( Object object, Object value) 
                    throws IllegalStateException, IllegalArgumentException
                {
                    try {
                        Reception target = (Reception) object;
                        // A null value leaves both _keyid and _has_keyid untouched, so an object
                        // keeps any key it already had.
                        if(value == null) return;
                        target.setKeyid( ((Long)value).longValue());
                    }
                    catch(Exception ex) {
                        // Any failure, including a ClassCastException when the value is not a
                        // Long, is rethrown as IllegalStateException carrying only the original
                        // exception's text, not the exception as its cause.
                        throw new IllegalStateException(ex.toString());
                    }
                }
                // No instance is created for a primitive long; the value reaches setValue already
                // boxed as a Long.
                public Object newInstance( Object parent ) {
                    return null;
                }
            } );
	     // Marks keyid as mandatory; together with minOccurs 1 below, validation treats a missing
	     // keyid as an error.
	     fieldDescriptor.setRequired(true);
	     addFieldDescriptor(fieldDescriptor);
	     
	     //-- validation code for: _keyid
	     fieldValidator = new FieldValidator();
	     { //-- local scope
	     	org.exolab.castor.xml.validators.LongValidator longValidator =
         new org.exolab.castor.xml.validators.LongValidator();
	     	// The LongValidator has no bounds set, so any long value passes and only presence is
	     	// enforced.
	     	fieldValidator.setMinOccurs(1);
	     	fieldValidator.setValidator(longValidator);
	     }
	     fieldDescriptor.setValidator(fieldValidator);
	     //-- initialize element descriptors
	     //-- _transactionId
        fieldDescriptor = new XMLFieldDescriptorImpl(long.class, "_transactionId", "transaction-id", NodeType.Element); 
        // Same pattern as keyid: getValue returns null until setTransactionId has run, and
        // setValue ignores null, so the has-flag stays false.
        fieldDescriptor.setHandler(new XMLFieldHandler() {
                public Object getValue( Object object ) 
                    throws IllegalStateException
                { 
                    Reception target = (Reception) object;
                    if(!target.hasTransactionId()) return null;
                    return new Long(target.getTransactionId());
                }
                public void setValue( Object object, Object value) 
                    throws IllegalStateException, IllegalArgumentException
                {
                    try {
                        Reception target = (Reception) object;
                        if(value == null) return;
                        target.setTransactionId( ((Long)value).longValue());
                    } catch( Exception ex ) {
                        throw new IllegalStateException(ex.toString());
                    }
                }
                public Object newInstance( Object parent ) {
                    return null;
                }
            } );
        // The element is qualified with the class's namespace, while the keyid attribute above
        // sets no namespace URI.
        fieldDescriptor.setNameSpaceURI( "http://www.rainingdata.com/TigerLogic/namespaces/tig" );
        fieldDescriptor.setRequired(true);
        fieldDescriptor.setMultivalued(false);
        // First element in the sequence, so transaction-id must be the first child inside
        // reception.
        addFieldDescriptor(fieldDescriptor);
        
        //-- validation code for: _transactionId
        fieldValidator = new FieldValidator();
        { //-- local scope
            LongValidator longValidator = new LongValidator();
            // minOccurs 1 mirrors setRequired(true), and setMultivalued(false) maps the element to
            // a single value rather than a collection.
            fieldValidator.setMinOccurs(1);
            fieldValidator.setValidator(longValidator);
        }
        fieldDescriptor.setValidator(fieldValidator);
        //-- _messageDeliveryTime
        fieldDescriptor = new XMLFieldDescriptorImpl(long.class, "_messageDeliveryTime", "message-delivery-time", NodeType.Element); 
        // Delivery and processed times use the same long handler: getValue returns null while the
        // has-flag is false, which validation reports as a missing required element.
        fieldDescriptor.setHandler(new XMLFieldHandler() {
                public Object getValue( Object object ) 
                    throws IllegalStateException
                { 
                    Reception target = (Reception) object;
                    if(!target.hasMessageDeliveryTime()) return null;
                    return new Long(target.getMessageDeliveryTime());
                }
                public void setValue( Object object, Object value) 
                    throws IllegalStateException, IllegalArgumentException
                {
                    try {
                        Reception target = (Reception) object;
                        if(value == null) return;
                        target.setMessageDeliveryTime( ((Long)value).longValue());
                    } catch( Exception ex ) {
                        throw new IllegalStateException(ex.toString());
                    }
                }
                public Object newInstance( Object parent ) {
                    return null;
                }
            } );
        fieldDescriptor.setNameSpaceURI( "http://www.rainingdata.com/TigerLogic/namespaces/tig" );
        fieldDescriptor.setRequired(true);
        fieldDescriptor.setMultivalued(false);
        addFieldDescriptor(fieldDescriptor);
        
        //-- validation code for: _messageDeliveryTime
        fieldValidator = new FieldValidator();
        { //-- local scope
            LongValidator longValidator = new LongValidator();
            fieldValidator.setMinOccurs(1);
            fieldValidator.setValidator(longValidator);
        }
        fieldDescriptor.setValidator(fieldValidator);
        //-- _messageProcessedTime
        fieldDescriptor = new XMLFieldDescriptorImpl(long.class, "_messageProcessedTime", "message-processed-time", NodeType.Element); 
        fieldDescriptor.setHandler(new XMLFieldHandler() {
                public Object getValue( Object object ) 
                    throws IllegalStateException
                { 
                    Reception target = (Reception) object;
                    if(!target.hasMessageProcessedTime()) return null;
                    return new Long(target.getMessageProcessedTime());
                }
                public void setValue( Object object, Object value) 
                    throws IllegalStateException, IllegalArgumentException
                {
                    try {
                        Reception target = (Reception) object;
                        if(value == null) return;
                        target.setMessageProcessedTime( ((Long)value).longValue());
                    } catch( Exception ex ) {
                        throw new IllegalStateException(ex.toString());
                    }
                }
                public Object newInstance( Object parent ) {
                    return null;
                }
            } );
        fieldDescriptor.setNameSpaceURI( "http://www.rainingdata.com/TigerLogic/namespaces/tig" );
        fieldDescriptor.setRequired(true);
        fieldDescriptor.setMultivalued(false);
        addFieldDescriptor(fieldDescriptor);
        
        //-- validation code for: _messageProcessedTime
        fieldValidator = new FieldValidator();
        { //-- local scope
            LongValidator longValidator = new LongValidator();
            fieldValidator.setMinOccurs(1);
            fieldValidator.setValidator(longValidator);
        }
        fieldDescriptor.setValidator(fieldValidator);
        //-- _entryId
        fieldDescriptor = new XMLFieldDescriptorImpl(String.class, "_entryId", "entry-id", NodeType.Element); 
        // entry-id is a String with no has-flag: getValue hands back the field as is, so a null
        // entryId is the only way the element reads as absent.
        fieldDescriptor.setHandler(new XMLFieldHandler() {
                public Object getValue( Object object ) 
                    throws IllegalStateException
                { 
                    Reception target = (Reception) object;
                    return target.getEntryId();
                }
                public void setValue( Object object, Object value) 
                    throws IllegalStateException, IllegalArgumentException
                {
                    try {
                        Reception target = (Reception) object;
                        // Unlike the long handlers, there is no null check, so a null value
                        // overwrites entryId with null; a non-String value fails the cast and
                        // surfaces as IllegalStateException.
                        target.setEntryId( (String) value);
                    } catch( Exception ex ) {
                        throw new IllegalStateException(ex.toString());
                    }
                }
                public Object newInstance( Object parent ) {
                    return new String();
                }
            } );
        fieldDescriptor.setNameSpaceURI( "http://www.rainingdata.com/TigerLogic/namespaces/tig" );
        fieldDescriptor.setRequired(true);
        fieldDescriptor.setMultivalued(false);
        addFieldDescriptor(fieldDescriptor);
        
        //-- validation code for: _entryId
        fieldValidator = new FieldValidator();
        { //-- local scope
            // Only presence is checked here; no StringValidator is attached, unlike server-name
            // below.
            fieldValidator.setMinOccurs(1);
        }
        fieldDescriptor.setValidator(fieldValidator);
        //-- _operationType
        fieldDescriptor = new XMLFieldDescriptorImpl(int.class, "_operationType", "operation-type", NodeType.Element); 
        // Operation type and level are boxed as Integer, so setValue casts to Integer; a Long
        // passed here would fail the cast and surface as IllegalStateException.
        fieldDescriptor.setHandler(new XMLFieldHandler() {
                public Object getValue( Object object ) 
                    throws IllegalStateException
                { 
                    Reception target = (Reception) object;
                    if(!target.hasOperationType()) return null;
                    return new Integer(target.getOperationType());
                }
                public void setValue( Object object, Object value) 
                    throws IllegalStateException, IllegalArgumentException
                {
                    try {
                        Reception target = (Reception) object;
                        if(value == null) return;
                        target.setOperationType( ((Integer)value).intValue());
                    } catch( Exception ex ) {
                        throw new IllegalStateException(ex.toString());
                    }
                }
                public Object newInstance( Object parent ) {
                    return null;
                }
            } );
        fieldDescriptor.setNameSpaceURI( "http://www.rainingdata.com/TigerLogic/namespaces/tig" );
        fieldDescriptor.setRequired(true);
        fieldDescriptor.setMultivalued(false);
        addFieldDescriptor(fieldDescriptor);
        
        //-- validation code for: _operationType
        fieldValidator = new FieldValidator();
        { //-- local scope
            // The IntegerValidator has no range set, so any int passes; particular values are not
            // checked here.
            IntegerValidator integerValidator = new IntegerValidator();
            fieldValidator.setMinOccurs(1);
            fieldValidator.setValidator(integerValidator);
        }
        fieldDescriptor.setValidator(fieldValidator);
        //-- _operationLevel
        fieldDescriptor = new XMLFieldDescriptorImpl(int.class, "_operationLevel", "operation-level", NodeType.Element); 
        fieldDescriptor.setHandler(new XMLFieldHandler() {
                public Object getValue( Object object ) 
                    throws IllegalStateException
                { 
                    Reception target = (Reception) object;
                    if(!target.hasOperationLevel()) return null;
                    return new Integer(target.getOperationLevel());
                }
                public void setValue( Object object, Object value) 
                    throws IllegalStateException, IllegalArgumentException
                {
                    try {
                        Reception target = (Reception) object;
                        if(value == null) return;
                        target.setOperationLevel( ((Integer)value).intValue());
                    } catch( Exception ex ) {
                        throw new IllegalStateException(ex.toString());
                    }
                }
                public Object newInstance( Object parent ) {
                    return null;
                }
            } );
        fieldDescriptor.setNameSpaceURI( "http://www.rainingdata.com/TigerLogic/namespaces/tig" );
        fieldDescriptor.setRequired(true);
        fieldDescriptor.setMultivalued(false);
        addFieldDescriptor(fieldDescriptor);
        
        //-- validation code for: _operationLevel
        fieldValidator = new FieldValidator();
        { //-- local scope
            IntegerValidator integerValidator = new IntegerValidator();
            fieldValidator.setMinOccurs(1);
            fieldValidator.setValidator(integerValidator);
        }
        fieldDescriptor.setValidator(fieldValidator);
        //-- _serverName
        fieldDescriptor = new XMLFieldDescriptorImpl(String.class, "_serverName", "server-name", NodeType.Element); 
        fieldDescriptor.setImmutable(true);
        fieldDescriptor.setHandler(new XMLFieldHandler() {
                public Object getValue( Object object ) 
                    throws IllegalStateException
                { 
                    Reception target = (Reception) object;
                    // Returns the raw field, so a null serverName reads as absent and, being
                    // required, fails validation.
                    return target.getServerName();
                }
                public void setValue( Object object, Object value) 
                    throws IllegalStateException, IllegalArgumentException
                {
                    try {
                        Reception target = (Reception) object;
                        // Null is stored as is, clearing the name; there is no has-flag to reset.
                        target.setServerName( (String) value);
                    } catch( Exception ex ) {
                        throw new IllegalStateException(ex.toString());
                    }
                }
                public Object newInstance( Object parent ) {
                    return null;
                }
            } );
        fieldDescriptor.setNameSpaceURI( "http://www.rainingdata.com/TigerLogic/namespaces/tig" );
        fieldDescriptor.setRequired(true);
        fieldDescriptor.setMultivalued(false);
        addFieldDescriptor(fieldDescriptor);
        
        //-- validation code for: _serverName
        fieldValidator = new FieldValidator();
        { //-- local scope
            StringValidator stringValidator = new StringValidator();
            // "preserve" keeps whitespace exactly as written, so leading or trailing spaces stay
            // part of the name and take part in Reception's equals and hashCode.
            stringValidator.setWhiteSpace("preserve");
            fieldValidator.setMinOccurs(1);
            fieldValidator.setValidator(stringValidator);
        }
        fieldDescriptor.setValidator(fieldValidator);
    } 
    /**
     * No access mode is specified for this class.
     */
    public AccessMode getAccessMode() {
        return null;
    }
    /**
     * No superclass descriptor: none of Reception's mapped fields are inherited from another
     * described type.
     */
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
     * Ties this descriptor to Reception; every field handler above casts its target to Reception.
     */
    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.Reception.class;
    }
    /**
     * Null, because nsPrefix is never assigned.
     */
    public String getNameSpacePrefix() {
        return nsPrefix;
    }
    public String getNameSpaceURI() {
        return nsURI;
    }
    /**
     * Returns this descriptor as its own TypeValidator, so validating a Reception goes through the
     * FieldValidators the constructor attached.
     */
    public TypeValidator getValidator() {
        return this;
    }
    public String getXMLName() {
        return xmlName;
    }
}
