package com.drabenix.server.security.pki;

/**
 * Key generator using the default security provider.
 */
public class DefaultProviderKeyGenerator extends ProviderTypeKeyGenerator {
    /**
     * static and exclusive instance
     */
    private static final DefaultProviderKeyGenerator DEFAULT_PROVIDER_KEY_GEN =
     new DefaultProviderKeyGenerator();
    
    private DefaultProviderKeyGenerator() {
        // A null provider name makes generateKey use the default provider lookup.
        super(null);
    }
    
    /**
     * getInstance
     *
     * @return KeyGenerator
     */
    public static KeyGenerator getInstance() {
        // KeyGenLocator calls this by reflection; every config entry naming this class gets this
        // same shared instance.
        return DEFAULT_PROVIDER_KEY_GEN;
    }
    
}
