/*
 * Replays a binary-encoded XML document from an InputStream into an OutputSequence, one packet at
 * a time. process checks a protocol header and a fixed four-byte version, skips one leading
 * string, then loops: it reads a two-byte tag and dispatches to a read method. That method pulls
 * the packet's fields in wire order and calls the matching store method on the sequence. All
 * readers share one 8 KB buffer through m_offset and m_length: stream refills it once it is fully
 * consumed, and ensureStream refills it when a fixed number of bytes must be present. Element and
 * attribute names arrive as stream ids that earlier name packets map to QName table unique ids
 * through m_nameLUT.
 */
package com.drabenix.server.replication.redo;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.Marshalling;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValueFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * One instance reads one stream: process consumes it to the end and closes it, and nothing resets
 * the buffer, offsets or name mappings for reuse.
 */
public class DocumentRedoLogReader {
  /**
   * Unread bytes are m_stream[m_offset .. m_length); stream and ensureStream are the only code
   * that replaces the buffer contents.
   */
  private   byte[]                 m_stream                    = null;
  private   int                    m_offset                    = 0;
  /**
   * Becomes -1 when stream() hits end of input, which is how process and the readers detect the
   * end.
   */
  private   int                    m_length                    = 0;
  private   OutputSequence         m_outputSequence            = null;
  private   InputStream            m_inputStream               = null;
  private   QNameTable             m_qNameTable                = null;
  /**
   * Indexed by the name id written in the stream, holding the unique id from m_qNameTable; slots
   * never assigned keep the int default 0.
   */
  private   int[]                  m_nameLUT                   = null;
  /**
   * Reallocated by each readString call at the decoded char count, so no string shares this array
   * with another.
   */
  private   char[]                 m_tempCharArray             = null;
  private   CharArrayReference     m_namespaceURI              = null;
  private   CharArrayReference     m_localName                 = null;
  /**
   * These three hold the most recent element or attribute name, attribute value and text; each
   * string is released right after its store call.
   */
  private   QName                  m_name                      = null;
  private   CharArrayReference     m_attributeValue            = null;
  private   CharArrayReference     m_text                      = null;

  /**
   * Size of m_stream, and also the bound that readString asserts for a string's length prefix.
   */
  private static final int      STREAM_BUFFER_SIZE          = 8 * 1024;
  /**
   * Minimum size of m_nameLUT and the slack added each time addNameMapping grows it.
   */
  private static final int      NAME_LUT_SIZE               = 256;
  

  public DocumentRedoLogReader( OutputSequence outputSequence, InputStream inputStream ) {
    m_outputSequence      = outputSequence;
    m_inputStream         = inputStream;
    // When the sequence has its own name table it is used, so the resolved unique ids belong to
    // that table; otherwise names resolve into a private table.
    m_qNameTable          = (outputSequence.getNameTable( ) != null) ? outputSequence.getNameTable( ) : new QNameTable( );
    // Takes the larger of the table size and 256: a 1000-name table gives 1000 slots, an empty
    // table 256.
    m_nameLUT             = new int[ (m_qNameTable.getSize( ) > NAME_LUT_SIZE) ? m_qNameTable.getSize( ) : NAME_LUT_SIZE ];
    // m_offset and m_length both start at 0, so the first ensureStream call in process performs
    // the first read.
    m_stream              = new byte[ STREAM_BUFFER_SIZE ];
    m_tempCharArray       = null;
    m_localName           = new CharString( );
    m_namespaceURI        = new CharString( );

  }

  public void process( ) throws TLException, IOException {
    int j;
    int tag;
    //
    // check the version
    //
    ensureStream( Marshalling.PROTOCOL_HEADER.length + 4 );
    for ( j = 0; j < Marshalling.PROTOCOL_HEADER.length; ++j, ++m_offset ) {
      if ( m_stream[ m_offset ] != Marshalling.PROTOCOL_HEADER[ j ] ) {
         //
         // The protocol header does not match
         //
         throw new IOException( "truncated header" );
      }
    }
    // Version bytes must be exactly 0, 1, 0, 0 in that order; short-circuiting stops at the first
    // mismatch, which throws.
    if ( (m_stream[ m_offset++ ] != 0) || (m_stream[ m_offset++ ] != 1) || (m_stream[ m_offset++ ] != 0) || (m_stream[ m_offset++ ] != 0) ) {
      //
      // The document version is invalid
      //
      throw new IOException( "invalid version" );
    }
    //
    // skip the leading string
    //
    readString( );
    //
    // now parse the stream
    //
    for ( ;; ) {
      // Refills only when the previous packet used every buffered byte; a packet that ends
      // mid-buffer leaves the rest for the next tag.
      if ( m_length <= m_offset ) {
         stream( );
         // InputStream.read returns -1 only at end of input, so the loop ends only between
         // packets; end of input inside a packet throws from ensureStream, readString or
         // readBinary instead.
         if ( m_length < 0 ) {
            //
            // The stream ended
            //
            break;
         }
      }
      //
      // the high bit of the tag is a flag, the rest is the packet type
      //
      switch ( (char) ((tag = readShort( )) & ~0x8000) ) {
      // readShort sign-extends, so a flagged tag is negative: bytes 0x80 0x01 give -32767, masking
      // with ~0x8000 leaves 0xFFFF0001, and the char cast yields 0x0001, while tag itself keeps
      // the flag for the reader.
      case 0x0000:
           //
           // This is an XML declaration.
           //
           readXMLDeclaration( tag );
           break;
      case 0x0001:
           //
           // This is an Element node.
           //
           readElement( tag );
           break;
      case 0x0002:
           //
           // This is an attribute node.
           //
           readAttribute( tag );
           break;
      case 0x0003:
           //
           // This is a Text node.
           //
           readText( tag );
           break;
      case 0x0004:
           //
           // This is a CData node.
           //
           readCData( tag );
           break;
      case 0x0007:
           //
           // This is a processing instruction.
           //
           readProcessingInstruction( tag );
           break;
      case 0x0008:
           //
           // This is a comment.
           //
           readComment( tag );
           break;
      case 0x0009:
           //
           // This is a document node.
           //
           readDocument( );
           // Document and typed-value packets are dispatched without the tag, so their flag bit
           // has no effect.
           break;
      case 0x000A:
           //
           // This is a document type declaration.
           //
           readDocTypeDeclaration( tag );
           break;
      case 0x000D:
           //
           // This is a Namespace node.
           //
           readNamespace( tag );
           break;
      case 0x0010:
           //
           // This is a typed value.
           //
           readTypedValue( );
           break;
      case 0x0012:
           //
           // This is binary content.
           //
           readBinary( tag );
           break;
      case 0x7FFC:
           //
           // This is white space.
           //
           readWhiteSpace( tag );
           break;
      case 0x7FFD:
           //
           // This is an event populating the QName table.
           //
           readName( );
           break;
      // The message carries the full signed tag: an unknown type 0x0011 with the flag set prints
      // -32751.
      default:
           //
           // Not implemented yet.
           //
           throw new UnsupportedOperationException( "unhandled packet: " + tag );
      }
    }
    //
    // Mark the output sequence to be completed.
    //
    assert( m_outputSequence != null ):"OutputSequenceUnmarshaller::process(): m_outputSequence is null.";
    // Runs only after end of input between packets; an exception from any reader propagates before
    // both calls.
    m_outputSequence.setComplete( );
    m_inputStream.close( );
  }
  
  protected void readXMLDeclaration( int tag ) throws TLException, IOException {
    assert( m_outputSequence != null ):"OutputSequenceUnmarshaller::readXMLDeclaration(): m_outputSequence is null.";
    CharArrayReference version = null;
    CharArrayReference encoding = null;
    CharArrayReference standalone = null;

    // Each of the three strings may be null when its length prefix is negative, which is why only
    // non-null ones are released below.
    version = readString( );
    encoding = readString( );
    standalone = readString( );

    m_outputSequence.storeXMLDeclaration( 1, version, encoding, standalone, CharArrayReference.NULL_REFERENCE );
    if ( version != null ) version.release( );
    if ( encoding != null ) encoding.release( );
    if ( standalone != null ) standalone.release( );
  }
  
  protected void readDocTypeDeclaration( int tag ) throws TLException, IOException {
    assert( m_outputSequence != null ):"OutputSequenceUnmarshaller::readDocTypeDeclaration(): m_outputSequence is null.";
    CharArrayReference name = null;
    CharArrayReference systemLiteral = null;
    CharArrayReference publicLiteral = null;

    name = readString( );
    systemLiteral = readString( );
    publicLiteral = readString( );
    assert( name != null ):"OutputSequenceUnmarshaller::readDocTypeDeclaration(): name is null.";
    // This short is not forwarded, but it must still be read to keep every following packet
    // aligned.
    readShort( );
    // Passes true when the tag's high bit is clear, as most readers here do.
    m_outputSequence.storeDocTypeDeclaration( 1, name, systemLiteral, publicLiteral, null, ((tag & 0x8000) == 0) );

    name.release( );
    if ( systemLiteral != null ) systemLiteral.release( );
    if ( publicLiteral != null ) publicLiteral.release( );
  }

  protected void readElement( int tag ) throws TLException, IOException {
     int           annotation;
     CharArrayReference          prefix;
     int           zero;
     
     assert( m_outputSequence != null ):"OutputSequenceUnmarshaller::readElement(): m_outputSequence is null.";
     assert( m_qNameTable != null ):"OutputSequenceUnmarshaller::readElement(): m_qNameTable is null.";

     // Wire order: annotation, stream name id, a short asserted to be 0, then the prefix string.
     annotation = readShort( );
     // An id outside the LUT throws IOException; an id inside it that was never announced reads
     // the default slot value 0.
     m_name = m_qNameTable.get( mappedNameId( readShort( ) ) );
     assert( m_name != null ):"OutputSequenceUnmarshaller::readElement(): name is null.";
     zero = readShort( );
     assert( zero == 0 ):"OutputSequenceUnmarshaller::readElement(): annotation is not zero.";
     prefix = readString( );
     // Unlike the other readers, this one passes true when the tag's high bit is set.
     m_outputSequence.storeElement( 1, prefix, m_name, annotation, null, (tag & 0x8000) != 0 );
     if ( prefix != null ) prefix.release( );
  }
  
  protected void readAttribute( int tag ) throws TLException, IOException {
     CharArrayReference          prefix;
     int           annotation;
     
     assert( m_outputSequence != null ):"OutputSequenceUnmarshaller::readAttribute(): m_outputSequence is null.";
     assert( m_qNameTable != null ):"OutputSequenceUnmarshaller::readElement(): m_qNameTable is null.";

     // Wire order: prefix, name id, value, annotation, then two shorts consumed only to stay
     // aligned.
     prefix = readString( );
     m_name = m_qNameTable.get( mappedNameId( readShort( ) ) );
     m_attributeValue = readString( );
     assert( m_attributeValue != null ):"OutputSequenceUnmarshaller::readAttribute(): value is null.";
     annotation = readShort( );
     readShort( );
     readShort( );
     m_outputSequence.storeAttribute( 1, prefix, m_name, m_attributeValue, annotation, null, null, ((tag & 0x8000) == 0) );
     if ( m_attributeValue != null ) m_attributeValue.release( );
     if ( prefix != null )           prefix.release( );
  }
  
  protected void readNamespace( int tag ) throws TLException, IOException {
     CharArrayReference          prefix;
     CharArrayReference          uri;
     int           annotation;

     assert( m_outputSequence != null ):"OutputSequenceUnmarshaller::readAttribute(): m_outputSequence is null.";
     assert( m_qNameTable != null ):"OutputSequenceUnmarshaller::readElement(): m_qNameTable is null.";

     // Wire order: prefix, URI, annotation and one skipped short; prefix and URI may each be null.
     prefix = readString( );
     uri = readString( );
     annotation = readShort( );
     readShort( );
     m_outputSequence.storeNamespace( 1, prefix, uri, annotation, null, ((tag & 0x8000) == 0) );
     if ( prefix != null ) prefix.release( );
     if ( uri != null ) uri.release( );
  }
  
  protected void readText( int tag ) throws TLException, IOException {
     int           annotation;
    
     assert( m_outputSequence != null ):"OutputSequenceUnmarshaller::readText(): m_outputSequence is null.";
     // Text, whitespace, comment and CDATA packets share this layout: annotation first, then one
     // non-null string.
     annotation = readShort( );
     m_text = readString( );
     assert( m_text != null ):"OutputSequenceUnmarshaller::readText(): text is null.";
     m_outputSequence.storeText( 1, m_text, annotation, ((tag & 0x8000) == 0) );
     m_text.release( );
  }

  protected void readWhiteSpace( int tag ) throws TLException, IOException {
     int           annotation;
     CharArrayReference          ws;
    
     assert( m_outputSequence != null ):"OutputSequenceUnmarshaller::readWhiteSpace(): m_outputSequence is null.";
     annotation = readShort( );
     ws = readString( );
     assert( ws != null ):"OutputSequenceUnmarshaller::readWhiteSpace(): whitespace is null.";
     // Whitespace packets (type 0x7FFC) go to storeWhiteSpace rather than storeText, so they stay
     // distinct in the sequence.
     m_outputSequence.storeWhiteSpace( 1, ws, annotation, ((tag & 0x8000) == 0) );
     ws.release( );
  }

  protected void readComment( int tag ) throws TLException, IOException {
     int           annotation;
     CharArrayReference          data;
    
     assert( m_outputSequence != null ):"OutputSequenceUnmarshaller::readComment(): m_outputSequence is null.";
     annotation = readShort( );
     data = readString( );
     assert( data != null ):"OutputSequenceUnmarshaller::readComment(): data is null.";
     m_outputSequence.storeComment( 1, data, annotation, ((tag & 0x8000) == 0) );
     data.release( );
  }
  
  protected void readCData( int tag ) throws TLException, IOException {
     int           annotation;
     CharArrayReference          data;
    
     assert( m_outputSequence != null ):"OutputSequenceUnmarshaller::readCData(): m_outputSequence is null.";
     annotation = readShort( );
     data = readString( );
     assert( data != null ):"OutputSequenceUnmarshaller::readCData(): data is null.";
     m_outputSequence.storeCData( 1, data, annotation, ((tag & 0x8000) == 0) );
     data.release( );
  }
  
  protected void readProcessingInstruction( int tag ) throws TLException, IOException {
    int annotation;
    CharArrayReference target;
    CharArrayReference whiteSpace;
    CharArrayReference data;

    assert (m_outputSequence != null): "OutputSequenceUnmarshaller::readProcessingInstruction(): m_outputSequence is null.";

    annotation = readShort();
    target = readString();
    assert (target != null): "OutputSequenceUnmarshaller::readProcessingInstruction(): target is null.";
    whiteSpace = readString();
    assert (whiteSpace != null): "OutputSequenceUnmarshaller::readProcessingInstruction(): whiteSpace is null.";
    data = readString();
    assert (data != null): "OutputSequenceUnmarshaller::readProcessingInstruction(): data is null.";
    // Wire order is target, whitespace, data, but storePI takes data before whitespace; keep this
    // argument order when editing.
    m_outputSequence.storePI(1, target, data, annotation, whiteSpace, ((tag & 0x8000) == 0));
    target.release();
    whiteSpace.release();
    data.release();
  }

  protected void readDocument( ) throws TLException, IOException {
     CharArrayReference          name;
    
     assert( m_outputSequence != null ):"OutputSequenceUnmarshaller::readDocument(): m_outputSequence is null.";
     // A document packet carries only a name string, which may be null, and no annotation.
     name = readString( );
     m_outputSequence.storeDocument( name );
     if ( name != null ) name.release( );
  }

  protected void readBinary( int tag ) throws TLException, IOException {
     CharArrayReference          name;
     int           annotation;
     int           length;
     int           offset;
     
     assert( m_outputSequence != null ):"OutputSequenceUnmarshaller::readBinary(): m_outputSequence is null.";
     name = readString( );
     annotation = readShort( );
     // The payload length is a signed short, so at most 32767 bytes; a negative value skips both
     // store calls and consumes no payload.
     length = readShort( );
     offset = 0;
     // While the remaining payload exceeds what is buffered, the whole buffered tail goes out as
     // an intermediate chunk with flag false and a refill follows. Example: length 10 with 4 bytes
     // buffered delivers 4, refills, then the final call delivers 6. If the length short ended the
     // buffer, the first chunk is empty.
     for ( ; (length - offset) > (m_length - m_offset); ) {
        offset += (m_length - m_offset);
        // The chunk points into m_stream itself, which the stream call right after overwrites.
        m_outputSequence.storeBinary( 1, name, m_stream, m_offset, (m_length - m_offset), annotation, false );
        stream( );
        if ( m_length < 0 ) {
           throw new IOException( "truncated stream" );
        }
     }
     // After the loop offset is below length unless length is 0, so this final chunk with the
     // packet's flag is empty only for a zero-length payload.
     if ( length >= offset ) {
        m_outputSequence.storeBinary( 1, name, m_stream, m_offset, (length - offset), annotation, ((tag & 0x8000) == 0) );
        m_offset += (length - offset);
     }
     if ( name != null ) name.release( );
  }
  
  protected void readTypedValue( ) throws TLException, IOException {
     int                      type;
     CharArrayReference       typedValueString;

     assert( m_outputSequence != null ):"OutputSequenceUnmarshaller::readTypedValue(): m_outputSequence is null.";

     type = readShort( );
     typedValueString = readString( );
     // The type code and string go to TypedValueFactory together; a negative string length hands
     // it null.
     m_outputSequence.storeTypedValue( TypedValueFactory.typedValueFor( type, typedValueString ) );
     if ( typedValueString != null ) typedValueString.release( );
  }
  
  protected void readName( ) throws IOException {
    int     id;
    
    id = readShort( );
    // Valid ids are 0 to 32767, because readShort turns a set high bit into a negative value.
    if ( id < 0 ) {
       throw new IOException( "invalid name id: " + id );
    }
    // These assignments replace the CharString instances created in the constructor with the
    // strings just read.
    m_namespaceURI = readString( );
    m_localName = readString( );
    assert( m_localName != null ):"OutputSequenceUnmarshaller::readName(): localName is null.";
    // Maps the stream id to the unique id the table gives for this URI and local name; a later
    // name packet with the same id overwrites the mapping.
    addNameMapping( id, m_qNameTable.get( m_namespaceURI, m_localName ).getUniqueId( ) );
    if ( m_namespaceURI != null ) m_namespaceURI.release( );
    m_localName.release( );
  }
  
  private int mappedNameId( int id ) throws IOException {
    if ( (id < 0) || (id >= m_nameLUT.length) ) {
       throw new IOException( "invalid name id: " + id );
    }
    return( m_nameLUT[ id ] );
  }

  protected void addNameMapping( int fromId, int toId ) {
    assert( (fromId >= 0) && (toId >= 0) ):"OutputSequenceUnmarshaller::addNameMapping(): fromId or toId negative.";
    if ( fromId >= m_nameLUT.length ) {
       int     newLUT[];
       // Growing to fromId + 256 leaves room for nearby ids: fromId 300 on a 256-slot LUT gives
       // 556 slots, with the new slots 0.
       newLUT = new int[ fromId + NAME_LUT_SIZE ];
       System.arraycopy( m_nameLUT, 0, newLUT, 0, m_nameLUT.length );
       m_nameLUT = newLUT;
    }
    m_nameLUT[ fromId ] = toId;
  }
  
  protected int readShort( ) throws IOException {
    ensureStream( 2 );

    // Big-endian, and the short cast on the high byte sign-extends: 0x00 0x05 gives 5, 0xFF 0xFE
    // gives -2, 0x80 0x00 gives -32768.
    return ((short)((m_stream[ m_offset++ ] & 0xFF) << 8) | (m_stream[ m_offset++ ] & 0xFF));
  }
  
  protected CharArrayReference readString( ) throws IOException {
     byte     b;
     int      length;
     int      i;
     int      n;
     
     // The prefix counts chars, not bytes, so a multi-byte char adds one to the count but two or
     // three to the bytes read.
     length = readShort( );
     assert( length < STREAM_BUFFER_SIZE ):"Scenario not yet handled.";
     if ( length >= 0 ) {
       //
       // The length is read as a short; a negative length means null.
       //
       m_tempCharArray = new char[ length ];
       // i counts chars and n counts bytes; each multi-byte char raises length by its extra bytes,
       // so length - n drops by exactly 1 per char. Example: prefix 2 with bytes 0x61, 0xE2 0x82
       // 0xAC ends with n 4, length 4 and i 2.
       for ( i = 0, n = 0; n < length; ++n, ++i ) {
         // stream() is safe here because every buffered byte has been consumed; at end of input
         // m_length is -1, so the recheck throws.
         if ( m_offset >= m_length ) {
             stream( );
             if ( m_offset >= m_length ) {
                throw new IOException( "truncated stream" );
             }
         }
         if ( ((b = m_stream[ m_offset++ ]) & 0x80) == 0 ) m_tempCharArray[ i ] = (char) b;
         else if ( (b & 0xE0) == 0xE0 ) {
              //
              // three bytes
              //
              ensureStream( 2 );
              // Lead bytes 0xE0 and above land here: 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C =
              // 0x20AC.
              m_tempCharArray[ i ] = (char) (((b & 0x1F) << 12) | ((m_stream[ m_offset++ ] & 0x3F) << 6) | (m_stream[ m_offset++ ] & 0x3F));
              n   += 2;
              length += 2;
         } else {
              // Any other byte with the high bit set, including 10xxxxxx, is taken as the lead of
              // a two-byte sequence.
              ensureStream( 1 );
              m_tempCharArray[ i ] = (char) (((b & 0x1F) << 6) | (m_stream[ m_offset++ ] & 0x3F));
              ++n;
              ++length;
         }
       }
       // i equals the prefixed char count here, so the whole array is used.
       return( new CharString( m_tempCharArray, 0, i ) );
    }
    return( null );
  }

  protected void stream( ) throws IOException {
     // Discards any unread bytes, so it is only called once m_offset has reached m_length; a
     // result of -1 is left in m_length for callers to test.
     m_offset = 0;
     m_length = m_inputStream.read( m_stream );
  }

  /**
   * Moves the unread tail to the front and reads until enough bytes are present. At end of input
   * the read returns -1, so with 1 byte left and 2 needed m_length stays 1 and the check throws.
   */
  protected final void ensureStream( int length ) throws IOException {
    int toShift;
    int read;

    if ((toShift = m_length - m_offset) < length) {
      // Shift here.
      System.arraycopy(m_stream, m_offset, m_stream, 0, toShift);
      m_offset = 0;
      m_length = toShift;
      // Reads into the free tail until length bytes are present; a read returning -1 ends the
      // loop, leaving the check below to throw.
      while (m_length < length && (read = m_inputStream.read(m_stream, m_length, m_stream.length - m_length)) > 0) {
        m_length += read;
      }
    }
    if (m_length < length) {
      throw new IOException("Truncated stream.");
    }
  }
}
