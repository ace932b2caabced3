package com.drabenix.xquery.tlx.obfuscation;

import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.tlx.streaming.NativeStream;

/**
 * An implementation of {@link com.drabenix.xquery.tlx.obfuscation.ObfuscationModel}
 * that does nothing.
 */

public class DefaultObfuscationModel implements ObfuscationModel {

    /**
     * Created eagerly when the class loads and returned by getInstance.
     */
    private static final DefaultObfuscationModel INSTANCE = new DefaultObfuscationModel();

    /**
     * Protected, so a subclass may override one method and keep the pass-through for the other.
     */
    protected DefaultObfuscationModel() {
        // EMPTY
    }

    public SchemaDefinition obfuscate(SchemaDefinition source) {
        return source;
    }


    public NativeStream obfuscate(NativeStream source) {
        return source;
    }


    public static DefaultObfuscationModel getInstance() {
        return INSTANCE;
    }

}
