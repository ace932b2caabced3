package com.drabenix.server.datasources.file.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.io.pushdown.FieldSet;
import com.drabenix.xquery.tlx.filter.FilterSelector;
import com.drabenix.xquery.tlx.filter.MutableNode;

/**
 * Default selector that leaves names, values and URIs unchanged; subclasses override only the
 * hooks they need.
 */
public class FileSystemAbstractFilterSelector implements FilterSelector
{
    /**
     * Attribute names that subclasses match against node names when rewriting values.
     */
    public static final QName PARENT_DATABASE = new QName(null, new CharString("parent-database"));
    public static final QName NAME = new QName(null, new CharString("name"));
    public static final QName URI = new QName(null, new CharString("uri"));

    /**
     * Indicates whether all the values must be provided for a field (even the ones that won't be returned to the client).
     * Values are needed when there is a join condition on a field that is not restricted. In such case all values have
     * to be retrieved from the DSA.
     *
     * @param number field number
     */
    public boolean areWholeValuesRequired(int number)
    {
        // Every field is treated as needing all its values, whatever the field number.
        return true;
    }

    /**
     * Filters property names that are not part of the property set accessible to a filter selector.
     *
     * @param element current element
     * @param mutableNode node to filter
     * @return true if the node value was replaced
     * @throws TLException
     */
    public boolean filter(QName element, MutableNode mutableNode) throws TLException
    {
        // No node is ever replaced, so attribute values pass through as stored.
        return false;
    }

    /**
     * Filters the document URI, if applicable.
     *
     * @return the filtered document URI
     */
    public CharArrayReference filterDocumentURI(CharArrayReference uri) throws TLException
    {
        // The document URI is returned unchanged.
        return uri;
    }

    /**
     * Applies the value to provide in filter to increase performance only.  This value can be either
     * <ul>
     * <li>as returned by "request rows" (includes the field set) = field value mapped onto min, max = restricted value</li>
     * <li>as returned by "description" = field name mapped onto min, max = unrestricted value</li>
     * </ul>
     *
     * @param value value to filter in
     * @return the filtered value
     * @throws TLException
     */
    public TypedValue restrictOn(FieldSet fields, TypedValue value) throws TLException
    {
        // No restriction is applied; the value is returned as given.
        return value;
    }

    /**
     * Applies a filter up from the current selector.
     *
     * @param value value to filter in
     */
    public boolean filterNext(CharArrayReference value)
    {
        // Reports that nothing was filtered.
        return false;
    }

    /**
     * Applies a filter up from the current selector.
     *
     * @param value value to filter in
     * @throws TLException
     */
    public boolean filterAll(CharArrayReference value) throws TLException
    {
        // Reports that nothing was filtered.
        return false;
    }

    
    /**
     * Element names are ignored here; stateful subclasses use this hook to track the current
     * element.
     */
    public void inspect(QName name)
    {}
}
