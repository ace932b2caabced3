/*
 * Abstract holder for one named key pair, kept as byte references, together with an algorithm code
 * and a fingerprint computed once in the constructor. The fingerprint is the MD5 digest of the
 * private key bytes, written as sixteen two-character pairs that are lowercased and joined by
 * colons. Signing goes through getSignature, which picks a SHA-1 based signature name from the RSA
 * or DSA code. All three sign overloads reach the offset and length form, which feeds the bytes to
 * that Signature and returns its result.
 */
package com.drabenix.server.security.pki;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterConstants;
import com.drabenix.util.UnsyncStringBuffer;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * This class is thread-safe, i.e. all parts are immutable.
 *
 * Design Note:
 * This class stores the public and private key as byte array so that they
 * may be used in the cache as a normal java object.
 */
public abstract class KeyInfo {
    /**
     * Algorithm codes stored in m_algorithm; getSignature maps each to a SHA-1 based JCA signature
     * name, and any other value hits its assert.
     */
    public static final int RSA = 0;
    public static final int DSA = 1;
    
    private CharArrayReference m_name;
    private ByteArrayReference m_publicKey;
    private ByteArrayReference m_privateKey;
    private CharArrayReference m_fingerPrint;
    private int m_algorithm;
    
    protected KeyInfo(CharArrayReference name, ByteArrayReference pubKey,
     ByteArrayReference privKey, int algorithm) {
        // defensive copy
        m_name = name.copy(true);
        m_publicKey = pubKey;
        m_privateKey = privKey;
        // createFingerPrint reads m_privateKey, so this call must stay after that field is set.
        m_fingerPrint = createFingerPrint();
        m_algorithm = algorithm;
    }
    
    public final CharArrayReference getName() {
        return m_name;
    }
    
    public final CharArrayReference getFingerPrint() {
        return m_fingerPrint;
    }
    
    public final PublicKey getPublicKey() {
        return null;
    }
    
    public final ByteArrayReference getPublicKeyBytes() {
        return m_publicKey;
    }
    
    public final PrivateKey getPrivateKey() {
        return null;
    }
    
    public final ByteArrayReference getPrivateKeyBytes() {
        return m_privateKey;
    }
    
    public final int getAlgorithm() {
        return m_algorithm;
    }
    
    public Signature getSignature() throws GeneralSecurityException {
        String algorithmName = null;
        switch (getAlgorithm()) {
            case RSA:
                // see Javadoc for java.security.Signature for supported types
                algorithmName = "SHA1withRSA";
                break;
            case DSA:
                algorithmName = "SHA1withDSA";
                break;
            default:
                assert false;
        }
        
        Signature signature = null;
        try {
            signature = Signature.getInstance(algorithmName);
            signature.initSign(getPrivateKey());
        }
        catch (NoSuchAlgorithmException nsaex) {
            assert false : "Algorithm  " + algorithmName + " must exist.";
        }
        return signature;
    }
    
    /**
     * Signs the referenced bytes.
     *
     * @return the signature
     * @throws GeneralSecurityException in case of signing errors
     */
    public final byte[] sign(ByteArrayReference bytes)
    throws GeneralSecurityException {
        // Honours the reference's offset and length, so only that slice of the backing array is
        // signed.
        return sign(bytes.getArray(), bytes.getOffset(), bytes.getLength());
    }
    
    /**
     * Signs the given bytes.
     *
     * @return the signature
     * @throws GeneralSecurityException in case of signing errors
     */
    public final byte[] sign(byte[] bytes)
    throws GeneralSecurityException {
        return sign(bytes, 0, bytes.length);
    }
    
    /**
     * Signs <code>length</code> bytes starting at <code>offset</code>.
     *
     * @return the signature
     * @throws GeneralSecurityException in case of signing errors
     */
    public final byte[] sign(byte[] bytes, int offset, int length)
    throws GeneralSecurityException {
        // A new Signature is fetched per call, so separate sign calls never share update state.
        Signature signature = getSignature();
        signature.update(bytes, offset, length);
        return signature.sign();
    }
    
    private CharArrayReference createFingerPrint() {
        // Capacity 48 covers 16 digest bytes as 32 characters plus 15 colons, which is 47
        // characters.
        UnsyncStringBuffer fingerPrint = new UnsyncStringBuffer(16 + 15 + 17);
        
        MessageDigest md5 = getMD5();
        
        // Only the private key bytes go into the digest; the public key and name do not affect the
        // fingerprint.
        md5.update(
          m_privateKey.getArray(),
          m_privateKey.getOffset(),
          m_privateKey.getLength());
        
        byte[] digest = md5.digest();
        assert (digest.length == 16);
        for (int index = 0; index < digest.length; index++) {
            byte value = digest[index];
            // Masking with 0xFF stops sign extension: a byte of -91 would shift to -6, an invalid
            // index, while 165 >> 4 gives 10 and the low nibble is 5.
            int highOctet = (value & 0xFF) >> 4;
            int lowOctet = value & 0x0F;
            fingerPrint.append(Character.toLowerCase(
              CharacterConstants.HEX_CHARACTERS[highOctet]));
            fingerPrint.append(Character.toLowerCase(
              CharacterConstants.HEX_CHARACTERS[lowOctet]));
            fingerPrint.append(':');
        }
        
        // Drops the colon after the sixteenth byte, leaving 47 characters.
        fingerPrint.deleteLastChar();
        
        return fingerPrint;
    }
    
    private MessageDigest getMD5() {
        MessageDigest md5 = null;
        try {
            // Every Java SE platform must supply MD5, so the catch only asserts.
            md5 = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException nsaex) {
            assert false : "Algorithm must exist.";
        }
        return md5;
    }
}
