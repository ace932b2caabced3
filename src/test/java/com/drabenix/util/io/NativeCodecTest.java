/*
 * Checks NativeReader and NativeWriter, which store values in the machine's byte order, together
 * with NativeByteBuffer, NativeCharBuffer and the hex codec. Values must round-trip through byte
 * arrays, char arrays and streams. Both buffers must produce the same memory image for the same
 * appends, with char buffers counting offsets in chars. Hex text must decode back to the original
 * bytes even when the input arrives in pieces.
 */
package com.drabenix.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteOrder;

import org.junit.Test;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeLong;
import com.drabenix.util.jni.NativeShort;
import com.drabenix.util.nio.NativeBuffer;
import com.drabenix.util.nio.NativeByteBuffer;
import com.drabenix.util.nio.NativeCharBuffer;

/**
 * The machine-byte-order codecs: round trips through byte arrays, char arrays and streams, agreement between
 * the byte and char layouts (a char array is the same memory image), and the hex codec.
 */
public class NativeCodecTest {

	/**
	 * Only the placement of bytes depends on the platform. Values read back must match on either
	 * order.
	 */
	private static final boolean LE = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

	@Test
	public void byteArraysRoundTripInNativeOrder() {
		byte[] bytes = new byte[16];
		NativeWriter.writeInt(0x01020304, bytes, 1);
		// At offset 1, a little-endian machine stores the low byte 4 first, and a big-endian one
		// the high byte 1.
		assertEquals(LE ? 4 : 1, bytes[1]);
		assertEquals(0x01020304, NativeReader.readInt(bytes, 1));
		NativeWriter.writeShort(0xFFFE, bytes, 0);
		// The same two bytes read as -2 signed and 65534 unsigned.
		assertEquals(-2, NativeReader.readShort(bytes, 0));
		assertEquals(0xFFFE, NativeReader.readUnsignedShort(bytes, 0));
		NativeWriter.writeInt(-1, bytes, 4);
		// The unsigned read widens to long, so -1 comes back as 4294967295.
		assertEquals(0xFFFFFFFFL, NativeReader.readUnsignedInt(bytes, 4));
		// MIN_VALUE + 5 sets both the sign bit and low bits, so a lost or swapped half would show.
		NativeWriter.writeLong(Long.MIN_VALUE + 5, bytes, 8);
		assertEquals(Long.MIN_VALUE + 5, NativeReader.readLong(bytes, 8));

		assertEquals(-123456, NativeInteger.byteToInt(NativeInteger.intToByte(-123456)));
		assertEquals(-5L, NativeLong.byteToLong(NativeLong.longToByte(-5L)));
		assertEquals((short) -300, NativeShort.byteToShort(NativeShort.shortToByte(-300)));
	}

	@Test
	public void charArraysHoldTheSameMemoryImage() {
		char[] chars = new char[8];
		// Offsets in a char array count chars: the int fills chars 0-1, the long fills 2-5 and the
		// short fills 6.
		NativeWriter.writeInt(0x12345678, chars, 0);
		NativeWriter.writeLong(-2L, chars, 2);
		NativeWriter.writeShort(-1, chars, 6);
		assertEquals(0x12345678, NativeReader.readInt(chars, 0));
		assertEquals(0x12345678L, NativeReader.readUnsignedInt(chars, 0));
		assertEquals(-2L, NativeReader.readLong(chars, 2));
		assertEquals(-1, NativeReader.readShort(chars, 6));
		assertEquals(0xFFFF, NativeReader.readUnsignedShort(chars, 6));

		NativeByteBuffer bytes = new NativeByteBuffer(32);
		NativeCharBuffer memory = new NativeCharBuffer(16);
		// The chain writes 4 + 8 + 2 + 1 + 2 + 2 + 8 = 27 bytes. The single byte leaves the char
		// and the values after it at odd byte offsets.
		for (NativeBuffer b : new NativeBuffer[] { bytes, memory })
			b.appendInt(0x12345678).appendLong(-2L).appendShort(-1).appendByte((byte) 7).appendChar('\u20ac')
				.appendWord((byte) 0x11, (byte) 0x22).appendDouble(1.25);
		assertEquals(bytes.getLengthInBytes(), memory.getLengthInBytes());
		char[] image = (char[]) memory.getBuffer();
		// Byte i lives in char i >> 1: even bytes are in the low half of the char and odd bytes in
		// the high half.
		for (int i = 0; i < bytes.getLengthInBytes(); i++) {
			char c = image[i >> 1];
			byte expected = bytes.getArray()[i];
			assertEquals("byte " + i, expected, (i & 1) == 0 ? NativeReader.readByteLow(c) : NativeReader.readByteHigh(c));
		}
		// Values written through the buffer can be read from its array with the same char offsets
		// as plain writes.
		assertEquals(0x12345678, NativeReader.readInt(image, 0));
		assertEquals(-2L, NativeReader.readLong(image, 2));
	}

	@Test
	public void offsetsAreInUnitsAndOverwritesLandThere() {
		NativeCharBuffer chars = new NativeCharBuffer(8);
		chars.appendInt(0).appendShort(0);
		// An int and a short are 6 bytes, so the current offset is 3 chars. The capacity of 8
		// chars is 16 bytes, leaving 10 available.
		assertEquals(3, chars.getCurrentOffset());
		assertEquals(6, chars.getLengthInBytes());
		assertEquals(10, chars.getAvailableInBytes());
		// The "AtOffset" writes take char offsets and overwrite in place, without moving the
		// current offset.
		chars.writeShortAtOffset(0xABCD, 2);
		chars.writeIntAtOffset(99, 0);
		assertEquals(0xABCD, NativeReader.readUnsignedShort((char[]) chars.getBuffer(), 2));
		assertEquals(99, NativeReader.readInt((char[]) chars.getBuffer(), 0));
		chars.increaseLengthInBytes(2);
		// Adding 2 bytes to 6 gives 8 bytes, which the length reports as 4 chars.
		assertEquals(4, chars.length());
		chars.clear();
		assertEquals(0, chars.getCurrentOffset());
	}

	@Test
	public void streamsRoundTrip() {
		StringWriter writer = new StringWriter();
		NativeWriter.writeShort(-3, writer);
		// Writing the long 0xFFFFFFF0L through the int writer keeps all 32 bits, so the unsigned
		// read returns the same long.
		NativeWriter.writeInt(0xFFFFFFF0L, writer);
		NativeWriter.writeInt(123456789, writer);
		StringReader reader = new StringReader(writer.toString());
		assertEquals(-3, NativeReader.readShort(reader));
		assertEquals(0xFFFFFFF0L, NativeReader.readUnsignedInt(reader));
		assertEquals(123456789, NativeReader.readInt(reader));
	}

	@Test
	public void hexRoundTrip() {
		byte[] id = { 0, 1, (byte) 0xAB, (byte) 0xFF, 0x7F };
		HexEncoder encoder = new HexEncoder();
		encoder.encode(id, 0, id.length);
		String hex = (String) encoder.getEncodedBytes();
		// The encoder writes two uppercase digits per byte, including leading zeros.
		assertEquals("0001ABFF7F", hex);
		HexDecoder decoder = new HexDecoder();
		char[] chars = hex.toLowerCase().toCharArray();
		// Splitting at 3 leaves half a byte pending between the two decode calls. end() completes
		// the decode before the result is read.
		decoder.decode(chars, 0, 3);
		decoder.decode(chars, 3, chars.length - 3);
		decoder.end();
		ByteArrayReference decoded = decoder.getEncodedCharacters();
		// The decoded bytes are a window of an array, so only offset through offset plus length is
		// compared.
		assertArrayEquals(id, java.util.Arrays.copyOfRange(decoded.getArray(), decoded.getOffset(), decoded.getOffset() + decoded.getLength()));
	}
}
