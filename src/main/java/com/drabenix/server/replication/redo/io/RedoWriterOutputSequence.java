package com.drabenix.server.replication.redo.io;

import com.drabenix.error.TLException;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.AdapterRedoHeader;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.exception.ApplicationException;
import com.drabenix.util.jni.NativeShort;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.Marshalling;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;

import java.io.IOException;

/**
 *
 * RedoWriterOutputSequence is a specialized implementation of
 * <code>OutputSequence</code>. This class is to write the input XML doc to
 * output stream using Redo log infrastructure.
 *
 */
public class RedoWriterOutputSequence extends DelegatingOutputSequence {

/**
 * For each XMP doc one header entry would be written into redo log. The header
 * entry would have sequence Flags and sequence Type.
 */
private final AdapterRedoHeader                                                 m_documentEntryHeader;

/**
 * Flag to determine if the redo log entry has been definitely marked.
 */
private boolean                                                                 m_isDefiniteMark = false;

/**
 * Each OuputSequenceMarshaller will have it's own redo log entry, instances'
 * of this class can not share the redo log entry.
 */
private TransactionalRedoLogEntry                                               m_redoLogEntry;

/**
 * Flag to determine if the object header has already been written.
 */
private boolean                                                                 m_isHeaderWritten;

/**
 * Largest length that can be written in a single part.
 */
protected static final int                                                      MAX_ADDRESSABLE_SIZE = 0x7fff;


/**
 * Instantiates <code>RedoWriterOutputSequence</code> instance for writing the
 * stream the object to the redo log.
 *
 */
public RedoWriterOutputSequence(
                        OutputSequence outputSequence,
                        byte sequenceFlags,
                        byte sequenceType)
        throws
            TLException {

    // Each store method forwards to the delegate before logging. If the delegate throws, nothing
    // is written to the redo log for that event.
    super( outputSequence);

    // Create the new redo log entry.
    m_redoLogEntry=
        RedoLogManager.getInstance().getTransactionalRedoLogEntry();

    // Create the new document entry header.
        m_documentEntryHeader= new AdapterRedoHeader( sequenceType, sequenceFlags);


    // The header is registered before any content is written, so every later addLength call
    // accumulates on the header that belongs to this entry. Each instance takes its own entry from
    // RedoLogManager and must not share it.
    m_redoLogEntry.addEntryHeader( m_documentEntryHeader);

}


/**
 * Writes the primary NVPs of object to the redo rolling log.
 *
 * @param namespaceUri
 *        Namespace URI of the document
 */

@Override
public void storeDocument(
                          CharArrayReference namespaceUri )
        throws
            TLException
{

    super.storeDocument( namespaceUri );

    try {

        // Check to see if the header has been written.
        if (!m_isHeaderWritten) writeHeader( null);

        // Make the header complete.
        mark( true);

        // Write the NVP type
        writeShort( 9);

        writeString( namespaceUri);

    } catch (IOException ioe) {

        // I/O errors are rethrown as ApplicationException, keeping the original exception as the
        // cause.
        throw new ApplicationException( ioe.getMessage(), ioe);

    }

}


/**
 * Writes the primary NVPs of object to the redo rolling log.
 *
 * @param namespaceUri
 *        Namespace URI of the document
 * @param propertyAccessor
 *        Property accessor of the document
 */

@Override
public void storeDocument(
                          CharArrayReference namespaceUri,
                          PropertyAccessor propertyAccessor )
        throws
            TLException
{

    super.storeDocument( namespaceUri,
                         propertyAccessor );

    try {

        // Check to see if the header has been written.
        if (!m_isHeaderWritten) writeHeader( null);

        // Make the header complete.
        mark( true);

        // Write the NVP type
        writeShort( 9);

        writeString( namespaceUri);

    } catch (IOException ioe) {

        throw new ApplicationException( ioe.getMessage(), ioe);

    }

}


/**
 * Write a namespace of the object to the redo rolling log.
 *
 * @param depth
 *        Depth of data
 * @param prefix
 *        Prefix used for namespace
 * @param uri
 *        URI for namespace
 * @param sequence
 *        Position of the namespace
 * @param namespaceMap
 *        Markup for the namespace
 * @param isComplete
 *        Is the namespace complete
 */

@Override
public void storeNamespace(
                           int depth,
                           CharArrayReference prefix,
                           CharArrayReference uri,
                           int sequence,
                           AttributeMarkup namespaceMap,
                           boolean isComplete )
        throws
            TLException
{

    super.storeNamespace( depth,
                          prefix,
                          uri,
                          sequence,
                          namespaceMap,
                          isComplete );

    try {

        // Check to see if the header has been written.
        if (!m_isHeaderWritten) writeHeader( null);

        // The rolling log need to keep track of the details of the begining of
        // the redo log entry.

        // If the sequence is zero then mark the begining of the redo log entry.
        if (sequence==0) mark( false);

        // Write the NVP type
        writeShort( 0xd
                    | (isComplete
                        ? 0
                        : 32768));

        // Both branches pass prefix through unchanged, so a null prefix is written as -1.
        writeString( prefix!=null
                        ? prefix
                        : null);

        writeString( uri);

        writeShort( sequence);

        // The namespace map is not written.
        writeShort( 0);

    } catch (IOException ioe) {

        throw new ApplicationException( ioe.getMessage(), ioe);

    }

}


/**
 * Writes the attribute of the object to the redo rolling log.
 *
 * @param depth
 *        Depth of the attribute
 * @param prefix
 *        Namespace prefix used
 * @param name
 *        Name of the attribute
 * @param value
 *        Value of the attribute
 * @param sequenceId
 *        Position of the attribute
 * @param typeAnnotation
 *        Type annotation of the attribute
 * @param namespaceMap
 *        Markup for the attribute
 * @param isComplete
 *        Is the attribute complete.
 */

@Override
public void storeAttribute(
                           int depth,
                           CharArrayReference prefix,
                           QName name,
                           CharArrayReference value,
                           int sequenceId,
                           TypeAnnotation typeAnnotation,
                           AttributeMarkup namespaceMap,
                           boolean isComplete )
        throws
            TLException
{

    super.storeAttribute( depth,
                          prefix,
                          name,
                          value,
                          sequenceId,
                          typeAnnotation,
                          namespaceMap,
                          isComplete );

    try {

        // Check to see if the header has been written.
        if (!m_isHeaderWritten) writeHeader( null);

        // The rolling log need to keep track of the details of the begining of
        // the redo log entry.

        // If the sequence is zero then mark the begining of the redo log entry.
        if (sequenceId==0) mark( false);

        // Get the content array.
        char[] content= value.getArray();
        // Only the referenced slice of the shared array is written, starting at its offset.
        int offset= value.getOffset();
        int remainingLength= value.getLength();

        // If the content is too long to be addressable it is written in
        // incomplete parts.
        while (remainingLength>MAX_ADDRESSABLE_SIZE) {

            // Write the attribute as an incomplete object.
            writeName( name);

            writeShort( 2
                        | 32768);

            writeString( prefix);

            // Name ids are cut to 16 bits by writeShort.
            writeShort( name!=null
                            ? name.getUniqueId()
                            : 0);

            writeString( content,
                         offset,
                         MAX_ADDRESSABLE_SIZE);

            writeShort( sequenceId);

            // Write api specific info, not used.
            writeShort( 0);

            writeShort( 0);

            // Increase the offset and decrease the length.
            offset+= MAX_ADDRESSABLE_SIZE;

            // Offset and remaining length move together, so the final part starts right after the
            // last full part.
            remainingLength-= MAX_ADDRESSABLE_SIZE;

        }

        // The attribute is now addressable.
        writeName( name);

        writeShort( 2
                    | (isComplete
                        ? 0
                        : 32768));

        writeString( prefix);

        writeShort( name!=null
                        ? name.getUniqueId()
                        : 0);

        writeString( content,
                     offset,
                     remainingLength);

        writeShort( sequenceId);

        // Write api specific info, not used.
        writeShort( 0);

        writeShort( 0);

    } catch (IOException ioe) {

        throw new ApplicationException( ioe.getMessage(), ioe);

    }

}


/**
 * Writes the binary of the object to the redo rolling log.
 *
 * @param depth
 *        Depth of the binary
 * @param prefix
 *        Namespace prefix used
 * @param content
 *        Binary content
 * @param offset
 *        Offset into the content the binary starts
 * @param length
 *        Length of binary
 * @param sequence
 *        Position of the binary when a portion of the data is in this format.
 * @param isComplete
 *        Is the binary complete.
 */

@Override
public void storeBinary(
                        int depth,
                        CharArrayReference prefix,
                        byte[] content,
                        int offset,
                        int length,
                        int sequence,
                        boolean isComplete )
        throws
            TLException
{

    super.storeBinary( depth,
                       prefix,
                       content,
                       offset,
                       length,
                       sequence,
                       isComplete );

    try {

        // Check to see if the header has been written.
        if (!m_isHeaderWritten) writeHeader( null);

        // The rolling log need to keep track of the details of the begining of
        // the redo log entry.

        // If the sequence is zero then mark the begining of the redo log entry.
        if (sequence==0&!m_isDefiniteMark) mark( false);


        // Track the remaining length and the current offset.
        int remainingLength= length;

        // writeBytes adds no length prefix, so each binary part writes its byte count explicitly
        // just before the bytes.
        int contentStartOffset= offset;

        // If the content is too long to be addressable it is written in
        // incomplete parts.
        while (remainingLength>MAX_ADDRESSABLE_SIZE) {

            writeShort( 0x12
                        | 32768);

            writeString( prefix);

            writeShort( sequence);

            writeShort( MAX_ADDRESSABLE_SIZE);

            writeBytes( content,
                        contentStartOffset,
                        MAX_ADDRESSABLE_SIZE);

            // Increase the offset and decrease the length.
            contentStartOffset+= MAX_ADDRESSABLE_SIZE;

            remainingLength-= MAX_ADDRESSABLE_SIZE;

        }

        writeShort( 0x12
                    | (isComplete
                        ? 0
                        : 32768));

        writeString( prefix);

        writeShort( sequence);

        // The final length may be 0 when length is an exact multiple of MAX_ADDRESSABLE_SIZE plus
        // zero remainder, or when length is 0. An empty part is still written.
        writeShort( remainingLength);

        writeBytes( content,
                    contentStartOffset,
                    remainingLength);

    } catch (IOException ioe) {

        throw new ApplicationException( ioe.getMessage(), ioe);

    }

}


/**
 * Writes the CDATA section of the object to the redo rolling log.
 *
 * @param depth
 *        Depth of data
 * @param value
 *        Value of CDATA
 * @param sequence
 *        Position of the text
 * @param isComplete
 *        Is the CDATA complete.
 */

@Override
public void storeCData(
                       int depth,
                       CharArrayReference value,
                       int sequence,
                       boolean isComplete )
        throws
            TLException
{

    super.storeCData( depth,
                      value,
                      sequence,
                      isComplete );

    try {

        // Check to see if the header has been written.
        if (!m_isHeaderWritten) writeHeader( null);

        // The rolling log need to keep track of the details of the begining of
        // the redo log entry.

        // If the sequence is zero then mark the begining of the redo log entry.
        if (sequence==0) mark( false);

        // Get the content array.
        char[] content= value.getArray();
        int offset= value.getOffset();
        int remainingLength= value.getLength();

        // If the content is too long to be addressable it is written in
        // incomplete parts.
        while (remainingLength>MAX_ADDRESSABLE_SIZE) {

            // Write the CDATA as an incomplete object.
            writeShort( 4
                        | 32768);

            // CDATA, comment and text parts carry only type, sequence and a slice of the content.
            writeShort( sequence);

            writeString( content,
                         offset,
                         MAX_ADDRESSABLE_SIZE);

            // Increase the offset and decrease the length.
            offset+= MAX_ADDRESSABLE_SIZE;

            remainingLength-= MAX_ADDRESSABLE_SIZE;

        }

        // The content is now addressable.
        writeShort( 4
                    | (isComplete
                        ? 0
                        : 32768));

        writeShort( sequence);

        writeString( content,
                     offset,
                     remainingLength);

    } catch (IOException ioe) {

        throw new ApplicationException( ioe.getMessage(), ioe);

    }

}


/**
 * Writes the comment section of the object to the redo rolling log.
 *
 * @param depth
 *        Depth of comment
 * @param value
 *        Value of comment
 * @param sequence
 *        Position of the comment
 * @param isComplete
 *        Is comment complete.
 */

@Override
public void storeComment(
                         int depth,
                         CharArrayReference value,
                         int sequence,
                         boolean isComplete )
        throws
            TLException
{

    super.storeComment( depth,
                        value,
                        sequence,
                        isComplete );

    try {

        // Check to see if the header has been written.
        if (!m_isHeaderWritten) writeHeader( null);

        // The rolling log need to keep track of the details of the begining of
        // the redo log entry.

        // If the sequence is zero then mark the begining of the redo log entry.
        if (sequence==0&!m_isDefiniteMark) mark( false);


        // Get the content array.
        char[] content= value.getArray();
        int offset= value.getOffset();
        int remainingLength= value.getLength();

        // If the content is too long to be addressable it is written in
        // incomplete parts.
        while (remainingLength>MAX_ADDRESSABLE_SIZE) {

            // Write the comment as an incomplete object.
            writeShort( 8
                        | 32768);

            writeShort( sequence);

            writeString( content,
                         offset,
                         MAX_ADDRESSABLE_SIZE);

            // Increase the offset and decrease the length.
            offset+= MAX_ADDRESSABLE_SIZE;

            remainingLength-= MAX_ADDRESSABLE_SIZE;

        }

        // The content is now addressable.
        writeShort( 8
                    | (isComplete
                        ? 0
                        : 32768));

        writeShort( sequence);

        writeString( content,
                     offset,
                     remainingLength);

    } catch (IOException ioe) {

        throw new ApplicationException( ioe.getMessage(), ioe);

    }

}


/**
 * Write an element of the object to the redo rolling log.
 *
 * @param depth
 *        Depth of data
 * @param prefix
 *        Prefix used for namespace
 * @param elementName
 *        Name of the element
 * @param sequence
 *        Position of the element
 * @param annotation
 *        Annotation for element
 * @param attributes
 *        Attributes of the element
 * @param isComplete
 *        Is the element complete
 */

public void storeElement(
                         int depth,
                         CharArrayReference prefix,
                         QName elementName,
                         int sequence,
                         ElementAnnotation annotation,
                         Attributes attributes,
                         boolean isComplete )
        throws
            TLException
{

    // The element is logged through this class first, then its attributes one level deeper. Each
    // attribute therefore passes through storeAttribute and is logged after its element.
    this.storeElement( depth,
                       prefix,
                       elementName,
                       sequence,
                       annotation,
                       isComplete );

    // attributes must not be null here, since store is called on it directly.
    attributes.store( this,
                      depth+1);

}


/**
 * Write an element of the object to the redo rolling log.
 *
 * @param depth
 *        Depth of data
 * @param prefix
 *        Prefix used for namespace
 * @param elementName
 *        Name of the element
 * @param sequenceId
 *        Position of the element
 * @param annotation
 *        Annotation for element
 * @param isComplete
 *        Is the element complete
 */

@Override
public void storeElement(
                         int depth,
                         CharArrayReference prefix,
                         QName elementName,
                         int sequenceId,
                         ElementAnnotation annotation,
                         boolean isComplete )
        throws
            TLException
{

    super.storeElement( depth,
                        prefix,
                        elementName,
                        sequenceId,
                        annotation,
                        isComplete );

    try {

        if (!m_isHeaderWritten) writeHeader( null);

        // The rolling log need to keep track of the details of the begining of
        // the redo log entry.

        // If the sequence is zero then mark the begining of the redo log entry.
        if (sequenceId==0&!m_isDefiniteMark) mark( false);

        writeName( elementName);

        writeShort( 1
                    | (isComplete
                        ? 32768
                        : 0));

        writeShort( sequenceId);

        writeShort( elementName!=null
                        ? elementName.getUniqueId()
                        : 0);

        // Write an empty namespace map
        writeShort( 0);


        writeString( prefix);

    } catch (IOException ioe) {

        throw new ApplicationException( ioe.getMessage(), ioe);

    }

}


/**
 * Write the PI section of the object to the redo rolling log.
 *
 * @param depth
 *        Depth of PI
 * @param target
 *        Target of the PI
 * @param data
 *        Data of the PI
 * @param sequence
 *        Position of the PI
 * @param version
 *        Version of the PI
 * @param isComplete
 *        Is the PI complete.
 */

@Override
public void storePI(
                    int depth,
                    CharArrayReference target,
                    CharArrayReference data,
                    int sequence,
                    CharArrayReference version,
                    boolean isComplete )
        throws
            TLException
{

    super.storePI( depth,
                   target,
                   data,
                   sequence,
                   version,
                   isComplete );

    try {

        // Check to see if the header has been written.
        if (!m_isHeaderWritten) writeHeader( null);

        // The rolling log need to keep track of the details of the begining of
        // the redo log entry.

        // If the sequence is zero then mark the begining of the redo log entry.
        if (sequence==0&!m_isDefiniteMark) mark( false);


        // Get the content array.
        char[] content= data.getArray();
        int offset= data.getOffset();
        int remainingLength= data.getLength();

        // If the content is too long to be addressable it is written in
        // incomplete parts.
        while (remainingLength>MAX_ADDRESSABLE_SIZE) {

            // Write the PI as an incomplete object.
            writeShort( 7
                        | 32768);

            writeShort( sequence);

            // Target and version are repeated in every PI part, and only the data is split.
            writeString( target);

            writeString( version);

            writeString( content,
                         offset,
                         MAX_ADDRESSABLE_SIZE);

            // Increase the offset and decrease the length.
            offset+= MAX_ADDRESSABLE_SIZE;

            remainingLength-= MAX_ADDRESSABLE_SIZE;

        }

        // The content is now addressable.
        writeShort( 7
                    | (isComplete
                        ? 0
                        : 32768));

        writeShort( sequence);

        writeString( target);

        writeString( version);

        writeString( content,
                     offset,
                     remainingLength);

    } catch (IOException ioe) {

        throw new ApplicationException( ioe.getMessage(), ioe);

    }

}


/**
 * Writes the text section of the object to the redo rolling log.
 *
 * @param depth
 *        Depth of text
 * @param value
 *        Value of text
 * @param sequence
 *        Position of the text
 * @param isComplete
 *        Is the text complete.
 */
@Override
public void storeText(
                      int depth,
                      CharArrayReference value,
                      int sequence,
                      boolean isComplete )
        throws
            TLException
{

    super.storeText( depth,
                     value,
                     sequence,
                     isComplete );

    try {

        // Check to see if the header has been written.
        if (!m_isHeaderWritten) writeHeader( null);

        // The rolling log need to keep track of the details of the begining of
        // the redo log entry.

        // If the sequence is zero then mark the begining of the redo log entry.
        if (sequence==0) mark( false);


        // Get the content array.
        char[] content= value.getArray();
        int offset= value.getOffset();
        int remainingLength= value.getLength();

        // If the content is too long to be addressable it is written in
        // incomplete parts.
        while (remainingLength>MAX_ADDRESSABLE_SIZE) {

            // Write the text as an incomplete object.
            writeShort( 3
                        | 32768);

            writeShort( sequence);

            writeString( content,
                         offset,
                         MAX_ADDRESSABLE_SIZE);

            // Increase the offset and decrease the length.
            offset+= MAX_ADDRESSABLE_SIZE;

            remainingLength-= MAX_ADDRESSABLE_SIZE;

        }

        // The content is now addressable.
        writeShort( 3
                    | (isComplete
                        ? 0
                        : 32768));

        writeShort( sequence);

        writeString( content,
                     offset,
                     remainingLength);

    } catch (IOException ioe) {

        throw new ApplicationException( ioe.getMessage(), ioe);

    }

}


/**
 * Write whitespace section of the object to the redo rolling log.
 *
 * @param depth
 *        Depth of whitespace
 * @param value
 *        Value of whitespace
 * @param sequence
 *        Position of the whitespace
 * @param isComplete
 *        Is whitespace complete.
 */
@Override
public void storeWhiteSpace(
                            int depth,
                            CharArrayReference value,
                            int sequence,
                            boolean isComplete )
        throws
            TLException
{

    super.storeWhiteSpace( depth,
                           value,
                           sequence,
                           isComplete );

    try {

        // Check to see if the header has been written.
        if (!m_isHeaderWritten) writeHeader( null);

        // The rolling log need to keep track of the details of the begining of
        // the redo log entry.

        // This is one of the objects that can not mark the begining of the redo
        // log entry.

        // Get the content array.
        char[] content= value.getArray();
        int offset= value.getOffset();
        int remainingLength= value.getLength();

        // If the content is too long to be addressable it is written in
        // incomplete parts.
        while (remainingLength>MAX_ADDRESSABLE_SIZE) {

            // Write the whitespace as an incomplete object.
            writeShort( 0x7ffc
                        | 32768);

            writeShort( sequence);

            writeString( content,
                         offset,
                         MAX_ADDRESSABLE_SIZE);

            // Increase the offset and decrease the length.
            offset+= MAX_ADDRESSABLE_SIZE;

            remainingLength-= MAX_ADDRESSABLE_SIZE;

        }

        // The content is now addressable.
        writeShort( 0x7ffc
                    | (isComplete
                        ? 0
                        : 32768));

        writeShort( sequence);

        writeString( content,
                     offset,
                     remainingLength);

    } catch (IOException ioe) {

        throw new ApplicationException( ioe.getMessage(), ioe);

    }

}


/**
 * Writes the XML declaration section of the object to the redo rolling log.
 *
 * @param depth
 *        Depth of data
 * @param version
 *        Version provided in the XML declaration
 * @param enoding
 *        Encoding provided in the XML declaration
 * @param standalone
 *        Standalone provided in the XML declaration
 * @param encodingName
 *        Encoding name the ValaueObject encoding name.
 */
@Override
public void storeXMLDeclaration(
                                int depth,
                                CharArrayReference version,
                                CharArrayReference enoding,
                                CharArrayReference standalone,
                                CharArrayReference encodingName )
        throws
            TLException
{

    super.storeXMLDeclaration( depth,
                               version,
                               enoding,
                               standalone,
                               encodingName );

    try {

        // Check to see if the header has been written.
        if (!m_isHeaderWritten) writeHeader( enoding);

        // This is one of the objects that does not mark the redo log entry.

        // Write the NVP type
        writeShort( 0);

        writeString( version);

        writeString( enoding);

        writeString( standalone);

    } catch (IOException ioe) {

        throw new ApplicationException( ioe.getMessage(), ioe);

    }

}


/**
 * Writes the document type section of the object to the redo rolling log.
 *
 * @param depth
 *        Depth of data
 * @param name
 *        Name of the document type
 * @param publicId
 *        Public id of the document type
 * @param systemId
 *        System id of the document type
 * @param markup
 *        Markup of the document type
 * @param isComplete
 *        Is the document type complete.
 */
@Override
public void storeDocTypeDeclaration(
                                    int depth,
                                    CharArrayReference name,
                                    CharArrayReference publicId,
                                    CharArrayReference systemId,
                                    DocTypeMarkup markup,
                                    boolean isComplete )
        throws
            TLException
{

    super.storeDocTypeDeclaration( depth,
                                   name,
                                   publicId,
                                   systemId,
                                   markup,
                                   isComplete );

    try {

        // Check to see if the header has been written.
        if (!m_isHeaderWritten) writeHeader( null);

        // This is one of the objects that does not mark the redo log entry.

        writeShort( 0xa
                    | (isComplete
                        ? 0
                        : 32768));

        writeString( name);

        writeString( publicId);

        writeString( systemId);

        // The doctype markup is not serialised. A 0 is written in its place.
        writeShort( 0);

    } catch (IOException ioe) {

        throw new ApplicationException( ioe.getMessage(), ioe);

    }

}


/**
 * Writes the typed value section of the object to the redo rolling log.
 *
 * @param value
 *        Value of typed value
 */
@Override
public void storeTypedValue(
                            TypedValue value )
        throws
            TLException
{

    super.storeTypedValue( value);

    try {

        // Check to see if the header has been written.
        if (!m_isHeaderWritten) writeHeader( null);

        // The rolling log need to keep track of the details of the begining of
        // the redo log entry.

        // A typed value always marks the redo log entry.
        mark( false);

        // Get the content array.
        char[] content= value.getArray();
        int offset= value.getOffset();
        int remainingLength= value.getLength();

        // If the content is too long to be addressable it is written in
        // incomplete parts.
        while (remainingLength>MAX_ADDRESSABLE_SIZE) {

            // Write the typed value as an incomplete object.
            writeShort( 16
                        | 32768);

            // The type id is repeated in every part of the typed value, and only the characters
            // are split.
            writeShort( value.getTypeId());

            writeString( content,
                         offset,
                         MAX_ADDRESSABLE_SIZE);

            // Increase the offset and decrease the length.
            offset+= MAX_ADDRESSABLE_SIZE;

            remainingLength-= MAX_ADDRESSABLE_SIZE;

        }

        // The content is now addressable.
        writeShort( 16);

        writeShort( value.getTypeId());

        writeString( content,
                     offset,
                     remainingLength);

    } catch (IOException ioe) {

        throw new ApplicationException( ioe.getMessage(), ioe);

    }

}


/**
 * Completes the sequence, writes the header if none was written yet and
 * marks the redo log entry complete.
 */
@Override
public void setComplete()
        throws
            TLException
{

    // super.setComplete() runs inside try/finally so the header is written and the redo entry
    // completed even if the delegate throws. A header I/O error is held and thrown only after the
    // entry is completed. If super also threw, its exception propagates and the held error is
    // dropped.
    ApplicationException error= null;

    try {

        // Call super.
        super.setComplete();

    } finally {

        // Write the header incase the complete object was null.
        if (!m_isHeaderWritten)
            try {
 writeHeader( null);
} catch (IOException ioe) {
 error= new ApplicationException( ioe.getMessage(), ioe);
}


        // Mark the redo log entry complete.
        m_redoLogEntry.setComplete();


    }

    // Only reached when super.setComplete() returned normally.
    if (error!=null) throw error;

}


/**
 * Marks the beginning of the redo log entry. So for those elements that end up
 * being one redo log entry can mark the redo log entry as it is written.
 *
 * @param isDefinitlyMark
 *        boolean
 */
protected final void mark(
                          boolean isDefinitlyMark )
{

    // Only the flag is recorded here; nothing is written. A definite mark set by storeDocument
    // survives later calls to binary, comment, element and PI, which skip mark(false) once it is
    // set. Namespace, attribute, CDATA, text and typed value calls overwrite it with false.
    m_isDefiniteMark= isDefinitlyMark;

}


/**
 * Writes the QName to the the rolling log.
 *
 * @param qname
 *        QName for a node.
 * @throws
 *        IOException for any I/O problems
 */
protected void writeName(
                         QName qname)
        throws
            IOException
{

    // A name is written as a record of its own ahead of the node that uses it. A null name writes
    // nothing here, and the node then carries id 0.
    if (qname!=null) {

        int namespaceId= qname.getUniqueId();

        writeShort( 32765);

        writeShort( namespaceId);

        writeString( qname.getNamespaceURI());

        writeString( qname.getLocalName());

    }

}


/**
 * Appends a short value to the redo log entry
 *
 * @param shortValue
 *        Short value
 * @throws
 *        IOException for any I/O exception.
 */
protected final void writeShort(
                                int shortValue)
        throws
            IOException
{

    // Only the low 16 bits are kept, high byte first, so an argument above 65535 wraps silently.
    // -1 goes out as 0xFF 0xFF, which writeString uses as the null marker, and 32768 sets the top
    // bit used as the incomplete flag on record types.
    byte[] buffer= new byte[NativeShort.LENGTH_IN_BYTES];

    // Write the short in big endian format.
    buffer[0]= (byte)((shortValue & 0xffff) >> 8);

    buffer[1]= (byte)(shortValue & 0xff);

    // Append the bytes to the redo log entry.
    m_redoLogEntry.write( buffer,
                          0,
                          NativeShort.LENGTH_IN_BYTES);

    //  Set the length of the entry header
    m_documentEntryHeader.addLength( NativeShort.LENGTH_IN_BYTES);

}


/**
 * Appends the string to the document entry redo log entry. A null string is
 * written as the length -1.
 *
 * @param string
 *        the string to write, may be null
 * @throws
 *        IOException for any I/O exception.
 */
protected final void writeString(
                                 CharArrayReference string)
        throws
            IOException
{

    // A null reference is written as the length -1 (0xFFFF). An empty one is written as the length
    // 0, so readers can tell the two apart.
    if (string!=null) {

        writeString( string.getArray(),
                     string.getOffset(),
                     string.getLength());

    }

    else {

        writeShort( -1);

    }

}


/**
 * Appends the string to the document entry redo log entry. Each character is
 * written as one to three bytes.
 *
 * @param content
 * @param offset
 * @param length
 *        The length, already checked for addressibility.
 * @throws
 *        IOException for any I/O exception.
 */
protected final void writeString(
                                 char[] content,
                                 int offset,
                                 int length)
        throws
            IOException
{

    // The length prefix counts chars, not encoded bytes. A reader must decode char by char and
    // cannot skip the string by its prefix. The limit is checked only when assertions are enabled.
    assert (length<=MAX_ADDRESSABLE_SIZE) : "OutputSequenceMarshaller::writeString(): length too large.";

    // Write the length of the string.
    writeShort( length);

    // Append the string to the redo log entry.
    for (int i= 0; i<length; i++ ) {

        // Each UTF-16 char is encoded on its own in a UTF-8 style form of one to three bytes. Both
        // halves of a surrogate pair therefore take three bytes each.
        char character= content[i+offset];

        // ASCII - 1 byte of data to write
        if ((character&0xFF80)==0) {

            // Write the character to the entry.
            m_redoLogEntry.write( (byte)character);

            // Increase the length of the entry header.
            m_documentEntryHeader.addLength( 1);

        }

        // 2 Byte Unicode
        else if ((character&0xF800)==0) {

            // Chars from 0x80 to 0x7FF take two bytes. For example, 0xE9 becomes 0xC3 0xA9: the
            // top five bits go after the 0xC0 prefix and the low six bits after the 0x80 prefix.
            byte[] buffer= new byte[2];

            buffer[0]= (byte)(0xC0 | (character>>6));

            buffer[1]= (byte)(0x80 | (character&0x3F));

            // Write the character to the entry.
            m_redoLogEntry.write( buffer,
                                  0,
                                  buffer.length);

            // Increase the length of the entry header.
            m_documentEntryHeader.addLength( buffer.length);

        }

        // Multi-Byte Unicode.
        else {

            // All other chars take three bytes. For example, 0x20AC becomes 0xE2 0x82 0xAC,
            // holding four, six and six bits.
            byte[] buffer= new byte[3];

            buffer[0]= (byte)((0xE0 | (character>>12)));

            buffer[1]= (byte)(0x80 | ((character>>6)&0x3F));

            buffer[2]= (byte)(0x80 | (character&0x3F));

            // Write the character to the entry.
            m_redoLogEntry.write( buffer,
                                  0,
                                  buffer.length);

            // Increase the length of the entry header.
            m_documentEntryHeader.addLength( buffer.length);

        }
    }
}


/**
 * Writes the array to the redo file.
 *
 * @param content
 *        byte[]
 * @param offset
 *        int
 * @param length
 *        int
 * @throws
 *        IOException for any I/O exception.
 */
protected void writeBytes(
                          byte[] content,
                          int offset,
                          int length )
        throws
            IOException
{

    // Also used for the protocol header, so that header must stay within MAX_ADDRESSABLE_SIZE when
    // assertions are enabled.
    assert length<=MAX_ADDRESSABLE_SIZE : "OutputSequenceMarshaller::writeString(): length too large.";

    // Write the bytes.
    m_redoLogEntry.write( content,
                          offset,
                          length);

    // Increase the length of the entry header.
    m_documentEntryHeader.addLength( length);

}


/**
 * Writes the object header to the redo entry/file.
 *
 * @throws
 *        IOException for any I/O exception.
 */
protected void writeHeader(
                           CharArrayReference encoding )
        throws
            IOException
{

    // The flag is set before anything is written. If writing the header throws, it is not
    // attempted again by later store calls.
    m_isHeaderWritten= true;

    // Write the protocol header to the redo entry/file.
    writeBytes( Marshalling.PROTOCOL_HEADER,
                0,
                Marshalling.PROTOCOL_HEADER.length);

    // The object header fields follow the protocol header in a fixed order: 1, then 0, then the
    // encoding string.
    writeShort( 1);

    // Write the object header fields to the redo entry/file.

    // Write the encoding type.
    writeShort( 0);

    // Write the encoding to the redo entry/file.
    writeString( encoding);

}

}
