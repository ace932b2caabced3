package com.drabenix.server.security.pki;

import com.drabenix.error.TLException;
import com.drabenix.server.dataobjects.Key;
import com.drabenix.server.dataobjects.PkiInfo;
import com.drabenix.server.dataobjects.PkiInfoChoice;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * This class is responsible to generate a key pair and wrap it in a
 * <code>PkiInfo</code>.
 *
 */
public class GenerateKey {
    /**
     *  Default constructor
     */
    public GenerateKey() {
    }
    
    /**
     * get the right key generator and create key pair using
     * the algorithm, and size
     *
     * @param algorithm   algorithm
     * @param description description
     * @param author      author
     * @param size        key size
     * @return PKIInfo
     * @throws TLException in case of errors generating the keys
     */
    public static PkiInfo generateKey(String algorithm, String description, String author, int size)
     throws TLException {
        // get key generator
        KeyGenerator keyGen = KeyGenLocator.getInstance().getKeyGenerator(algorithm);
        // generate key pair;
        KeyPair keyPair = keyGen.generateKey(algorithm, size);
        // get PrivateKey
        PrivateKey privateKey = keyPair.getPrivate();
        
        // get PublicKey
        PublicKey publicKey = keyPair.getPublic();
        
        // create PkiInfo
        PkiInfo pkiInfo = new PkiInfo();
        
        // populate the Public Key and Private Key in PkiInfo
        PkiInfoChoice pkiInfoChoice = new PkiInfoChoice();
        
        // set the public Key content
        Key pKey = new Key();
        // The public key is stored in the encoding and format name reported by the provider;
        // KeyAccessor later reads public keys back when that format name is "X509" or "X.509".
        pKey.setContent(publicKey.getEncoded());
        pKey.setKeyFormat(publicKey.getFormat());
        pkiInfoChoice.setPublicKey(pKey);
        // This choice holds only a public key, so KeyAccessor builds the key from it rather than
        // from a certificate.
        pkiInfo.setPkiInfoChoice(pkiInfoChoice);
        
        // set the private Key content
        com.drabenix.server.dataobjects.PrivateKey privateKeyData =
         new com.drabenix.server.dataobjects.PrivateKey();
        privateKeyData.setContent(privateKey.getEncoded());
        privateKeyData.setKeyFormat(privateKey.getFormat());
        privateKeyData.setPassword("");
        pkiInfo.setPrivateKey(privateKeyData);
        // The algorithm is stored exactly as passed; the generator lookup upper-cases it, but
        // KeyAccessor hands the stored name to KeyFactory unchanged.
        pkiInfo.setAlgorithm(algorithm);
        pkiInfo.setDescription(description);
        pkiInfo.setAuthor(author);
        return pkiInfo;
        
    }
    
}
