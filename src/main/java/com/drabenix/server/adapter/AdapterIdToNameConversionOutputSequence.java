/*
 * Rewrites attributes in an adapter descriptor's output stream so that data source ids become
 * readable names. Only the name attribute of descriptor elements is changed, and every other
 * attribute passes through as written. An id is turned into a name by looking up the name linked
 * to that data source id.
 */
package com.drabenix.server.adapter;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DataSourceIdToNameException;
import com.drabenix.server.AttributeConversionOutputSequence;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;

/**
 * Converts internal Datasource Id representations to a user-friendly Datasource name in the XML stream of an adapter descriptor.
 * <p>
 */
public class AdapterIdToNameConversionOutputSequence extends AttributeConversionOutputSequence {
    
    private final static String DATASOURCE_ELEMENT = "descriptor";
    private final static String DATASOURCE_NAME_ATTRIBUTE = "name";
    
    /**
     * A null or empty id is returned as it is. When lookup fails, the exception is wrapped in a
     * DataSourceIdToNameException that carries the original id.
     */
    private static String handleDataSourceIdToNameConversion(String id) throws DataSourceIdToNameException {
        if (id == null || id.length() <= 0) {
            return id; // cant do anything
        }
        try {
            DataSourceId dataSourceId = new DataSourceId(id);
            return dataSourceId.getAssociatedName().getName();
        } catch (TLException e) {
            DataSourceIdToNameException dee = new DataSourceIdToNameException(e);
            dee.setArguments(id);
            throw dee;
        }
    }

    public AdapterIdToNameConversionOutputSequence(OutputSequence os) {
        super(os);
    }

    /** {@inheritDoc} */
    protected boolean shouldConvert(QName elementName, QName attributeName) {
        // Only local names are compared, so the element and attribute match under any namespace.
        return (elementName.getLocalName().toString().equals(DATASOURCE_ELEMENT))
            && (attributeName.getLocalName().toString().equals(DATASOURCE_NAME_ATTRIBUTE));
    }

    /** {@inheritDoc} */
    protected String convert(QName elementName, QName attributeName, String value) throws TLException {
        // The check is repeated here, so a direct call for any other attribute returns the value
        // unchanged.
        if (shouldConvert(elementName, attributeName)) {
            return handleDataSourceIdToNameConversion(value);
        }
        return value;
    }
}
