package com.drabenix.server.security.pki;

import com.drabenix.error.TLException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Simple default implementation of <code>KeyGenerator</code> which provides
 * basic functionality common to all standard key generators.
 */
public abstract class ProviderTypeKeyGenerator implements KeyGenerator {

    private String m_providerName;

    private int m_keySize;

    /**
     * protected constructor
     *
     * @param providerName security provider name, or null for the default
     */
    protected ProviderTypeKeyGenerator(String providerName) {
        super();
        m_providerName = providerName;
    }

    /**
     * @see KeyGenerator#generateKey(String, int)
     */
    public KeyPair generateKey(String algorithm, int keySize)
            throws TLException {
        try {
            // A zero or negative size falls back to the configured size and from there to
            // DEFAULT_KEY_SIZE, so generateKey(alg, 0) with nothing configured uses 2048.
            if (keySize <= 0) {
                // use default key size
                keySize = getKeySize();
            }
            // get an algorithm-specific generator
            KeyPairGenerator keyPairGenerator = null;
            // Null means the first installed provider that supports the algorithm.
            if (m_providerName != null) {
                keyPairGenerator =
                        KeyPairGenerator.getInstance(algorithm, m_providerName);
            }
            else {
                keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
            }

            // A size the provider rejects throws an unchecked exception that is not wrapped in
            // TLException.
            keyPairGenerator.initialize(keySize);
            return keyPairGenerator.generateKeyPair();
        }
        catch (NoSuchAlgorithmException e) {
            throw new TLException(e);
        }
        catch (NoSuchProviderException e) {
            throw new TLException(e);
        }
    }

    /**
     * get the key size, or the default key size if none is set
     *
     * @return key size
     */
    public int getKeySize() {
        return m_keySize > 0 ? m_keySize : DEFAULT_KEY_SIZE;
    }

    /**
     * set a new key size
     *
     * @param keySize new key size
     */
    public void setKeySize(int keySize) {
        // Zero or negative values are stored but treated as unset by getKeySize().
        m_keySize = keySize;
    }

}
