package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.tlx.jni.JXQuery;

import java.util.Iterator;

/**
 * Supplies property values for an input sequence from the native query set through setNativeQuery.
 * getProperty reports by its return value whether it filled typedValue. TLXQueriable creates a new
 * handler for every sequence it builds.
 */
public interface TLXPropertyHandler
{
    /**
     * Set the JXQuery jni native object that will be queried for
     * property values.
     *
     * @param nQuery The native object to be queried for property values.
     */
    void setNativeQuery(JXQuery nQuery);

    /**
     * Attempt to set the values property of the specified sequence
     * and position in the specified  return type and return true 
     * if the property was for the specified sequence position.
     *
     * @param inputSequence The input sequence to be queried for
     *        a property value.
     * @param typedValue The multiple typed values property value to be set.
     * @param name The property qualified name (i.e. key) of the
     *        property whose value is to be set.
     *
     * @exception TLException Thrown if an internal or translator
     *            error occurs.
     */
    boolean getProperty(final Node inputSequence, 
                        TypedValue typedValue, QName name) throws TLException;

    /**
     * Refresh the current property keys and values.
     */
    void refresh();

    /**
     * Returns a iterator of the available properties
     */
    Iterator<PropertyDefinition> getProperties();
}
