package com.drabenix.server.datatypes;

import com.drabenix.server.jni.JFile;

import java.math.BigInteger;

// Wraps a BigInteger holding an unsigned value that is converted to the
// byte length and byte order used for longs on this system.
public class UnsignedLong
{
    private final BigInteger m_internalRepresentation;
  
    // parses count characters of theValue, beginning at start, as a decimal number
    public UnsignedLong( char[] theValue, int count, int start )
    {
        // BigInteger throws NumberFormatException for anything but an optionally signed decimal.
        // count comes before start here, the reverse of the String constructor.
        m_internalRepresentation = new BigInteger( new String( theValue, start, count ) );
    }
    
    // tests if the byte array passed in is the proper size (LENGTH_IN_BYTES) to
    // be used for a long
    private boolean byteArrayProperSize( byte[] byteA )
    {
        return byteA.length == LongExtension.LENGTH_IN_BYTES;
    }
    
    // removes the sign bit and copies the bytes into an array of the length of
    // a long; fails if they do not fit
    private byte[] convertByteArrayToProperLength( byte[] byteA )
    {
        byte[] temp = removeSignBit( byteA );
        if( temp.length > LongExtension.LENGTH_IN_BYTES )
        {
            // too many bytes (meaning number is that much larger) we must fail
            throw new NumberFormatException( "The number being converted to an unsigned long exceeds the maximum size of a long." );
        }
        byte[] theFinalArray = new byte[ LongExtension.LENGTH_IN_BYTES ];
        // Shorter input is copied to the end; the leading bytes stay zero.
        System.arraycopy( temp , 0 , theFinalArray , LongExtension.LENGTH_IN_BYTES - temp.length , temp.length );
        return theFinalArray;
    }
    
    // drop the top byte of the byte[], should only be called on arrays which
    // already have their leftmost bit set to 0
    private byte[] dropTopByte( byte[] byteA )
    {
        byte[] returnA = new byte[ byteA.length - 1 ];
        System.arraycopy( byteA , 1 , returnA , 0 , returnA.length );
        return returnA;
    }
    
    // BigInteger writes most significant byte first; this reverses the byte
    // order in place.
    private byte[] flipEndianess( byte[] byteA )
    {
        for( int i =0 ; i < byteA.length / 2 ; i++ )
        {
            byte temp;
            temp = byteA[ i ];
            byteA[ i ] = byteA[ byteA.length - 1 - i ];
            byteA[ byteA.length - 1 - i] = temp;
        }
        return byteA;
    }
    
    // this method tries to return an array of bytes which is equal in length to 
    // the number of bytes needed to hold a long and also has the same endianess as
    // other representations of a long in the system
    public byte[] getBytes()
    {
        // toByteArray gives minimal two's complement, so 2^64 - 1 needs 9 bytes: a leading 0x00
        // sign byte plus eight 0xFF.
        byte[] theValueBytes = m_internalRepresentation.toByteArray();
        
        // Only arrays already eight bytes long skip conversion.
        if( ! byteArrayProperSize( theValueBytes ) )
            theValueBytes = convertByteArrayToProperLength( theValueBytes );
        
        // Reversal happens after the length is fixed at eight, so a returned array is eight bytes
        // long.
        if( JFile.IS_LITTLE_ENDIAN_SYSTEM )
            flipEndianess( theValueBytes );
        
        return theValueBytes;
    }
    
    // takes a byte array passed in and removes the sign bit of the most 
    // significant byte if necessary
    private byte[] removeSignBit( byte[] byteA )
    {
        byte[] theReturnA;
        int bitLength = m_internalRepresentation.bitLength();
        int howFarUp = byteA.length - ( bitLength / 8 ) - 1;
        int bitsInTopByte = bitLength % 8; // could be 0
        
        // A bit length that is a multiple of 8 means the top value byte is full and toByteArray
        // added a zero sign byte in front. E.g. 2^63 has bit length 64 and 9 bytes, trimmed to 8.
        if( ( bitLength % 8 == 0 ) )
            theReturnA = dropTopByte( byteA );
        else
        {
            theReturnA = byteA;
            theReturnA[ howFarUp ] = (byte) ( byteA[ howFarUp ] & (byte) ( Math.pow( 2,  bitsInTopByte ) - 1 ) );
        }

        return theReturnA;
    }
}
