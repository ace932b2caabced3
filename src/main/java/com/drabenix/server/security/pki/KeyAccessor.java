/*
 * Resolves a PKI name to a PublicKey using the cached PkiInfo entry for that name. A certificate
 * in the entry takes precedence and is parsed as X.509 to yield its key. Failing that, a stored
 * public key in X.509 encoding is rebuilt with a KeyFactory for the entry's algorithm. GenerateKey
 * stores public keys with the provider's encoding and format name, which is what this reader
 * expects. Failures from the JCA classes are logged and turned into specific PkiException errors.
 */
package com.drabenix.server.security.pki;

import com.drabenix.error.TLException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.Key;
import com.drabenix.server.dataobjects.PkiInfo;
import com.drabenix.server.dataobjects.PkiInfoChoice;
import com.drabenix.server.security.pki.module.PKIInfoCachedObj;
import com.drabenix.server.security.pki.module.PKIResourceManager;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * This class provides an accessor to key data
 *
 *
 */
public class KeyAccessor {
    /**
     * Default constructor
     */
    public KeyAccessor() {
    }
    
    /**
     * return the public Key or the public key in the certificate associate
     * with the name
     *
     * @param name (PKIName)
     * @return publicKey Object
     * @throws TLException
     */
    public PublicKey getPublicKey(String name)
     throws TLException {
        PublicKey publicKey = null;
        
        PKIResourceManager resMgr = PKIResourceManager.getInstance();
        // Null and empty names are rejected before the cache is consulted.
        if (name == null) {
            throw PkiException.nullName();
        }
        if (name.length() == 0) {
            throw PkiException.emptyName();
        }
        try {
            PKIInfoCachedObj cachedPkiInfo = PKIInfoCachedObj.get(name);
            
            // Read permission is checked before any key data in the entry is touched.
            resMgr.checkDocumentReadPermission();
            
            PkiInfo pkiInfo = cachedPkiInfo.getPkiInfo();
            PkiInfoChoice pkiInfoC = pkiInfo.getPkiInfoChoice();
            Key cert = pkiInfoC.getCertificate();
            Key publicKeyKey = pkiInfoC.getPublicKey();
            
            String algorithm = pkiInfo.getAlgorithm();
            
            // if certificate is present, take the public key of the certificate
            
            if (cert != null) {
                byte[] certKey = cert.getContent();
                ByteArrayInputStream bais = new ByteArrayInputStream(certKey);
                // The certificate content is parsed as an X.509 certificate straight from its
                // stored bytes.
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                java.security.cert.Certificate mycert = certFactory.generateCertificate(bais);
                publicKey = mycert.getPublicKey();
            }
            
            else if (publicKeyKey != null) {
                // A null format makes equalsIgnoreCase throw NullPointerException, which the final
                // catch logs and wraps in a TLException.
                String format = publicKeyKey.getKeyFormat();
                // Only the format names "X509" and "X.509" are accepted, in any letter case; any
                // other stored format is an error.
                if (format.equalsIgnoreCase("X509") || format.equalsIgnoreCase("X.509")) {
                    
                    byte[] pubKey = publicKeyKey.getContent();
                    X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pubKey);
                    // The algorithm name stored with the entry, as GenerateKey sets it, selects
                    // the KeyFactory; an unknown name ends in noSuchPublicKeyAlgorithm.
                    KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
                    publicKey = keyFactory.generatePublic(pubKeySpec);
                }
                else {
                    throw PkiException.keyFormatNotFound(format, algorithm);
                }
            }
            else {
                throw PkiException.publicKeyNotFound();
            }
        }
        catch (NoSuchAlgorithmException e) {
            TraceLogMessage.error(e);
            throw PkiException.noSuchPublicKeyAlgorithm();
        }
        catch (InvalidKeySpecException e) {
            TraceLogMessage.error(e);
            throw PkiException.invalidPublicKeySpec();
        }
        catch (CertificateException e) {
            TraceLogMessage.error(e);
            throw PkiException.publicKeyCreateCertificate();
        }
        catch (Exception ex) {
            // Any other Exception raised in the try is logged and wrapped in a TLException.
            TraceLogMessage.error(ex);
            throw new TLException(ex);
        }
        
        // Reached only after one branch set publicKey, since every other path throws.
        return publicKey;
    }
    
}
