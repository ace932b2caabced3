/*
 * Stand-in for sun.io.ByteToCharConverter, which the JDK no longer ships.
 * Only the members the project calls; decoding is done by java.nio charsets.
 */
package sun.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

public class ByteToCharConverter {
	private final Charset m_charset;

	private ByteToCharConverter(Charset charset) {
		m_charset = charset;
	}

	/**
	 * Returns a converter for the named encoding.
	 */
	public static ByteToCharConverter getConverter(String encoding) throws UnsupportedEncodingException {
		try {
			return new ByteToCharConverter(Charset.forName(encoding));
		} catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException(encoding);
		}
	}

	/**
	 * Decodes all of the given bytes; malformed input is an error.
	 */
	public char[] convertAll(byte[] input) throws CharacterCodingException {
		CharBuffer chars = m_charset.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT)
			.decode(ByteBuffer.wrap(input));
		char[] result = new char[chars.remaining()];
		chars.get(result);
		return result;
	}
}
