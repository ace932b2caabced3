/*
 * Collects query results as Integer objects, taking them either as typed values or as streamed
 * text. storeTypedValue converts a double-held or decimal value directly, while storeText buffers
 * chunks and parses the joined string as an int when the last one arrives. Both paths append to
 * the inherited result list.
 */
package com.drabenix.server.query.resultsets;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.exception.ChainableException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDecimal;
import com.drabenix.xml.types.XSDouble;

/**
 * A result set class that records only int's.
 */
public class IntResultSet extends ResultSet
{
    private UnsyncStringBuffer m_chunkedData = new UnsyncStringBuffer();

    public void reset() throws TLException
    {
        super.reset();
        m_chunkedData.clear();
    }

    public void storeTypedValue( TypedValue value ) throws TLException
    {
        if (isUntypedInteger(value))
        {
            //-- Untyped values are held as doubles; truncate them to int.
            XSDouble xsd = (XSDouble) value;

            // The cast truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3; values beyond
            // the int range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
            addResult(new Integer((int)xsd.getDoubleValue()));
        }
        else
        {
            // Any value whose type id is not 18 is cast to XSDecimal, and a value of another class
            // fails here with ClassCastException.
            XSDecimal  decimal = (XSDecimal) value;
            addResult(new Integer(decimal.getIntegerValue()));
        }
    }

    private static boolean isUntypedInteger( TypedValue value)
    {
        return (value.getTypeId() == 18);
    }

    public void storeElement(    int                depth,
                                 CharArrayReference internURI,
                                 QName              expandedName,
                                 int                persistentNameIndex,
                                 ElementAnnotation  annotation,
                                 boolean            isEmpty          ) throws TLException
    {
        super.storeElement(depth,internURI,expandedName,persistentNameIndex,annotation,isEmpty);
    }

    public void storeText(int annotation,CharArrayReference data,int u,boolean lastMarkup) throws TLException
    {
        m_chunkedData.append(data.toString());
        if(lastMarkup)
        {
            try
            {
                // Parsing accepts only an optional sign and decimal digits, so "42" gives 42,
                // while "4.2" or an empty buffer raises NumberFormatException, rethrown below as
                // ChainableException.
                addResult(new Integer(m_chunkedData.toString()));
                m_chunkedData.clear();
            }
            catch (  NumberFormatException e )
            {
                throw new ChainableException("Malformed integer provided as result of query.",e);
            }
        }
    }
}
