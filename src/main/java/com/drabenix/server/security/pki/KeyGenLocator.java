package com.drabenix.server.security.pki;

import com.drabenix.error.TLException;
import com.drabenix.server.security.pki.config.KeyGenImplementor;
import com.drabenix.server.security.pki.config.PkiConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * This class is responsible to lookup an appropriate key generator
 * depending on the algorithm used. It is a static locater which first
 * reads an XML config file "pki-config.xml" to get the key generator registry.
 *
 */
public class KeyGenLocator {
    /**
     * keys: algorithm names; values: key generator
     */
    private static Map KEY_GENERATOR_CLASS_REGISTRY = null;
    /**
     * Each configured class must expose a public static no-argument method of this name that
     * returns a KeyGenerator.
     */
    private static final String GET_INSTANCE_METHOD = "getInstance";
    static {
        java.io.Reader reader = null;
        // The config file name is resolved relative to this class's package on the classpath.
        try {
            
            // Get the config file "pki-config.xml"
            InputStream in = KeyGenLocator.class.getResourceAsStream("pki-config.xml");
            
            // create a reader from the Config file
            reader = new InputStreamReader(in);
            // unmarshal the config
            PkiConfig pkiConfig = PkiConfig.unmarshal(reader);
            
            // if pkiconfig is not null
            if (pkiConfig != null) {
                // get the KeyGeneratorConfig Objects
                Enumeration en = pkiConfig.enumerateKeyGenImplementor();
                
                // initialize the class registry
                KEY_GENERATOR_CLASS_REGISTRY = new HashMap();
                
                // A failure in one entry is printed and skipped; the remaining entries are still
                // registered.
                while (en.hasMoreElements()) {
                    KeyGenImplementor keyGenConfig = (KeyGenImplementor)en.nextElement();
                    try {
                        Class keyGenClass = Class.forName(keyGenConfig.getClassName());
                        Method keyGenMethod =
                          keyGenClass.getMethod(GET_INSTANCE_METHOD, (Class[])null);
                        KeyGenerator keyGenerator =
                          (KeyGenerator)keyGenMethod.invoke(null, (Object[])null);
                        // Generators that hand out a shared instance end up with the size of the
                        // last entry that names them.
                        keyGenerator.setKeySize(keyGenConfig.getKeySize());
                        // A later entry with the same algorithm name replaces an earlier one;
                        // lookups upper-case the request, so names must be upper case in the
                        // config to be found.
                        KEY_GENERATOR_CLASS_REGISTRY.put(keyGenConfig.getAlgorithmName(), keyGenerator);
                    }
                    catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        }
        catch (MarshalException ex) {
            // If the config cannot be unmarshalled, the registry stays null and every later lookup
            // fails.
            ex.printStackTrace();
        }
        catch (ValidationException vex) {
            vex.printStackTrace();
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (java.io.IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        
    }
    
    /**
     * exclusive and static instance
     */
    private static final KeyGenLocator KEY_GEN_LOCATOR = new KeyGenLocator();
    
    /**
     * Don't allow instantiation
     */
    private KeyGenLocator() {
    }
    
    /**
     * finds an appropriate key generator
     *
     * @param algorithm algorithm
     * @return KeyGenerator instance according to the given algorithm
     * @throws TLException if none found
     */
    public KeyGenerator getKeyGenerator(String algorithm) throws TLException {
        // The assert runs only with assertions enabled; without it a null registry fails with a
        // NullPointerException on the next line.
        assert (KEY_GENERATOR_CLASS_REGISTRY != null);
        KeyGenerator keyGenerator =
         (KeyGenerator)KEY_GENERATOR_CLASS_REGISTRY.get(algorithm.toUpperCase());
        if (keyGenerator == null) {
            throw PkiException.keyGenerationNotFound(algorithm);
        }
        return keyGenerator;
    }
    
    
    /**
     * get static instance of <code>KeyGenLocator</code>.
     *
     * @return KeyGenLocator object
     */
    public static KeyGenLocator getInstance() {
        return KEY_GEN_LOCATOR;
    }
    
}
