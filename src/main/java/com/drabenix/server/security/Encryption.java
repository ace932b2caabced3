package com.drabenix.server.security;

import com.drabenix.error.server.InvalidInputException;

/**
* @name Encryption
* @desc Holds the encoding used for password encryption. encrypt() and
*       decrypt() return null.
*/

public class Encryption {
	
	private static final String BLOWFISH = "Blowfish";

    private String encoding = "US-ASCII";

    /**
     * Length of the header, 8 bytes.
     */
    private final int headerLength = 8;

    /**
     * Default constructor.
     */
    public Encryption() {
    }

    /**
     * @param password
     *                not used
     * @throws InvalidInputException
     */
    public Encryption(final String password) throws InvalidInputException {
    }

    /**
     * Encrypts a string with a key.
     * 
     * @param OriginalText
     *                the first argument
     * @param key
     *                the second argument
     * @return always null
     */
    public synchronized String encrypt(final String OriginalText, final String key) {
	return null;
    }

    /**
     * Decrypts a string with a key.
     * 
     * @param EncryptedText
     *                the first argument
     * @param key
     *                the second argument
     * @return always null
     */
    public synchronized String decrypt(final String EncryptedText, final String key) {
	return null;
    }

    /**
     * @return the encoding
     */
    public final String getEncoding() {
	return encoding;
    }

}
