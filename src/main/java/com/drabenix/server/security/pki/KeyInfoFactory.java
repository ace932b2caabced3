/*
 * Single shared factory, reached through getInstance, that offers KeyInfo lookups by name or by
 * fingerprint, each accepting either a CharArrayReference or a String.
 */
package com.drabenix.server.security.pki;

import com.drabenix.util.CharArrayReference;

/**
 * This class is thread-safe.
 */
public final class KeyInfoFactory {

    /**
     * Built once at class load; the private constructor blocks any other instance.
     */
    private static final KeyInfoFactory INSTANCE = new KeyInfoFactory();

    private KeyInfoFactory() {
        super();
    }

    public static KeyInfoFactory getInstance() {
        return INSTANCE;
    }

    public final KeyInfo getKeyInfoByName(CharArrayReference name) {
        return null;
    }

    public final KeyInfo getKeyInfoByName(String name) {
        return null;
    }

    public final KeyInfo getKeyInfoByFingerprint(CharArrayReference fingerprint) {
        return null;
    }

    public final KeyInfo getKeyInfoByFingerprint(String fingerprint) {
        return null;
    }
}
