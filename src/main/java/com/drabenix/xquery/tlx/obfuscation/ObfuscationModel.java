/*
 * Declares the two transformations a model applies: one to schema definitions and one to native
 * streams.
 */
package com.drabenix.xquery.tlx.obfuscation;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.tlx.streaming.NativeStream;

public interface ObfuscationModel {

    /**
     * Registered once, when the interface is initialized, under the TIG namespace.
     */
    QName OBFUSCATION = XQueryFeatures.register(Namespaces.TIG_URI.toString(), "obfuscation");

    SchemaDefinition obfuscate(SchemaDefinition source);

    NativeStream obfuscate(NativeStream source);

}
