package com.drabenix.server.security;

import com.drabenix.error.TLException;
import com.drabenix.server.common.TraceLogMessage;

/**
* @name EncryptionHelper
* @desc Helper methods for encrypting, decrypting and hashing passwords.
*/

public class EncryptionHelper {

    private static final Encryption ENCRYPTION = new Encryption();

    /**
     * Decrypts the password of the given instance of Password, hashes it with
     * MD5 and stores the hash back into the instance.
     * 
     * @param siteName
     *                the site name of this password
     * @param passwordInstance
     *                the passed in instance of password.
     * @throws TLException
     *                 any encryption exceptions
     */
    public static void encryptPassword(final String siteName,
	    final Password passwordInstance)
	    throws TLException {
	final String userPassword = passwordInstance.getPassword();
	String encryptedPassword;

	if (userPassword != null && userPassword.length() > 0) {

	    try {
		encryptedPassword = ENCRYPTION.decrypt(siteName, userPassword);
	    } // end of try
	    catch (Exception e) {
		TraceLogMessage.error("EncryptionHelper().encryptPassword() Blowfish "
			+ "exception -- "
			+ e.getMessage());

		final SecurityException se = new SecurityException(
			"error encrpypting use password",
			e);
		se.setCode("17016");
		throw se;
	    }

	    // Hash the decrypted password with MD5.
	    try {
		encryptedPassword = MD5Encryption.encrypt(encryptedPassword);

		passwordInstance.setPassword(encryptedPassword);

	    } // end of try
	    catch (Exception e) {

		TraceLogMessage.error("error:EncryptionHelper().encryptPassword() "
			+ "exception -- "
			+ e.getMessage());

		final SecurityException se = new SecurityException(
			"error encrpypting user password",
			e);

		se.setCode("17016");

		throw se;
	    }

	} // end of if

    } // end of encryptPassword

    /**
     * calls an encryption algorithm to encrypt password.
     * 
     * @param siteName
     *                the site name of this password
     * @param userPassword
     *                the password to encrypt.
     * @return the encrypted password
     * @throws TLException
     *                 if there is no password or the encryption fails.
     */
    public static String encryptPasswordUsingBlowfish(final String siteName,
	    final String userPassword)
	    throws TLException {
	String encryptedPassword = null;
	if (userPassword != null && userPassword.length() > 0) {
	    try {
		encryptedPassword = ENCRYPTION.encrypt(siteName, userPassword);
	    } // end of try
	    catch (Exception e) {
		TraceLogMessage.error("error:EncryptionHelper().encryptPassword() "
			+ "exception.", e);

		final SecurityException se = new SecurityException(
			"error encrypting user password",
			e);

		se.setCode("17016");

		throw se;
	    }

	} // end of if
	else {
	    final SecurityException se = new SecurityException("Error there is no user password to encrypt");
	    se.setCode("17016");
	    throw se;
	}
	return encryptedPassword;
    }

    /**
     * calls an decryption algorithm to decrypt password.
     * 
     * @param siteName
     *                the site name of this password
     * @param userPassword
     *                the passed in instance of password.
     * @return the decrypted password
     * @throws TLException
     *                 if there is no password or the decryption fails.
     */
    public static String decryptPassword(final String siteName,
	    final Password userPassword)
	    throws TLException {
	String decryptedPassword = null;
	final String encryptedPassword = userPassword.getPassword();
	if (encryptedPassword != null && encryptedPassword.length() > 0) {
	    try {
		decryptedPassword = decryptPassword(siteName, encryptedPassword);
	    } // end of try
	    catch (Exception e) {
		TraceLogMessage.error("error:EncryptionHelper().decryptPassword() Blowfish "
			+ "exception.", e);

		final SecurityException se = new SecurityException(
			"error decrypting user password",
			e);

		se.setCode("17017");

		throw se;
	    }

	} // end of if
	else {
	    final SecurityException se = new SecurityException("Error there is no password to decrypt");
	    se.setCode("17017");
	    throw se;
	}
	return decryptedPassword;
    }

    /**
     * Calls the decryption algorithm to decrypt the given raw password.
     * 
     * @param siteName
     * 				the site name of this password
     * @param password
     *            the raw password to be decrypted
     * @return the decrypted password
     */
    public static String decryptPassword(final String siteName, final String password) {
	return ENCRYPTION.decrypt(siteName, password);
    }

    /**
     * Returns the MD5 hash of the given password. A null or empty password,
     * or one that cannot be hashed, is returned unchanged.
     * 
     * @param password
     *                the plain text password.
     * @return the hashed password
     */
    public static String encrypt(final String password) {
	String ret = password;

	/* password is in plain text */
	if (password != null && password.length() > 0) {
	    try {
		ret = MD5Encryption.encrypt(password);
	    } catch (Exception e) {
		ret = password;
		TraceLogMessage.debug("debug:EncryptionHelper().encrypt() "
			+ "exception.", e);
	    }

	} // end of if

	return ret;
    }

    /**
     * Inserts a space after the first 16 characters of the encrypted password
     * and appends a space and a newline at the end.
     * 
     * @param encryptedPassword
     *                the encrypted password
     * @return whitespace added
     */
    public static String addWhitespace(final String encryptedPassword) {
	return encryptedPassword.substring(0, 16) + ' '
		+ encryptedPassword.substring(16) + " \n";
    }

}
