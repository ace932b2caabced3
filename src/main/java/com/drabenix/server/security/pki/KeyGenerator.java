package com.drabenix.server.security.pki;

import com.drabenix.error.TLException;

import java.security.KeyPair;

/**
 * Generator of public/private key pairs.
 *
 */
public interface KeyGenerator {
    /**
     * default key size
     */
    public static final int DEFAULT_KEY_SIZE = 2048;
    
    /**
     * generate a pair of a public and private key
     *
     * @param algorithm algorithm name such as 'RSA'
     * @param keySize   the size of the key to be generated
     * @return the generated key.
     * @throws TLException if case of errors generatin the key pair
     */
    public KeyPair generateKey(String algorithm, int keySize) throws TLException;
    
    /**
     * get the key size
     *
     * @return the key size
     */
    public int getKeySize();
    
    /**
     * set the key size
     *
     * @param keySize key size
     */
    public void setKeySize(int keySize);
}
