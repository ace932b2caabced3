package com.drabenix.server.security;

import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.xml.types.XSHexBinary;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
* @name MD5Encryption
* @desc Hashes the passed in String using the MD5 algorithm.
*/

public class MD5Encryption {

	/**
	 * Encodes the digest as a hex string.
	 */
	private static final XSHexBinary HEX_ENCODER = new XSHexBinary();
	private static final MessageDigest MD5;

	// initalize the MD5 variable
	static {
		MessageDigest temp = null;
		try {
			temp = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			TraceLogMessage
					.debug("debug:MD5Encryption() -- Failed to get an MD5 MessageDigest: "
							+ e.getMessage());
		} catch (Exception e) {
			TraceLogMessage
					.debug("debug:MD5Encryption() -- Failed to get an MD5 MessageDigest: "
							+ e.getMessage());
		}
		MD5 = temp;
	}

	MD5Encryption() {
	}

	/**
	 * Returns the hex MD5 digest of the given string followed by a newline.
	 * A null or empty string, or one that fails to hash, is returned
	 * unchanged.
	 * <p>
	 * All of this is done within a synchronized block.
	 * 
	 * @param passwordString
	 *            the String to be MD5 encrypted
	 * @return the encrypted string, based on the passed in String, in String
	 *         format.
	 */
	public static String encrypt(String passwordString) {
		synchronized (MD5) {
			if (passwordString != null && passwordString.length() > 0) {
				try {
					final byte[] msgBytes = passwordString.getBytes();

					// The MD5 variable is a singleton. It is not threadsafe.
					MD5.reset();
					MD5.update(msgBytes);
					final byte[] digest = MD5.digest();

					// this will give us a Hex String
					HEX_ENCODER.attach(digest);
					passwordString = HEX_ENCODER.dumpString() + '\n';
				} catch (Exception e) {
					TraceLogMessage
							.debug("debug:MD5Encryption() -- Failed to get an MD5 MessageDigest.");
				}
			} // end of if

			return passwordString;
		}
	}
}
