package com.drabenix.server.security;

import com.drabenix.error.TLException;

/**
 * @name Password
 * <p>
 * This interface is a standard way of getting and setting a users password for
 * encryption or decryption.
 */

public interface Password {
    /**
     * Sets the raw password string
     *
     * @param string
     *                the new password
     */
    void setPassword(String string) throws TLException;

    /**
     * Gets the raw password string.
     *
     * @return the password encrypted or decrypted
     */
    String getPassword() throws TLException;
}
