package com.drabenix.server.entryid;

import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.log.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Immutable class which represents additional information (anchor ref and query string)
 * associated with an entry id.
 *
 */
public final class EntryIdAdditionalInfo
{
    static final EntryIdAdditionalInfo DEFAULT = new EntryIdAdditionalInfo(null, null);

    private String m_anchorRef;
    private String m_queryString;

    // Key/value pairs parsed from m_queryString
    private Map<String, String> m_queryStringMap;

    private static final String AMPERSAND = "&";

    private static final String EQUAL = "=";

    EntryIdAdditionalInfo(final String anchorRef, final String queryString)
    {
        m_anchorRef = anchorRef;
        m_queryString = queryString;
        m_queryStringMap = null;

        parseQueryString();
    }

    /**
     * @return NULL if information is not available..
     */
    public String getQueryString(final String key)
    {
        if (null != m_queryStringMap)
        {
            return m_queryStringMap.get(key);
        }

        return null;
    }

    /**
     * @return complete query string
     */
    public String getQueryString()
    {
        return m_queryString;
    }

    /**
     * @return the anchor reference
     */
    public String getAnchorRef()
    {
        return m_anchorRef;
    }

    /**
     * Parse a query string and build a map
     */
    private void parseQueryString()
    {
        if (null == m_queryString)
        {
            return;
        }

        try
        {
            String[] aEResult = m_queryString.trim().split(AMPERSAND);

            if ((null != aEResult) & (aEResult.length > 0))
            {
                m_queryStringMap = new HashMap<String, String>();
                for (String keyValue : aEResult)
                {
                    // split the key and value...
                    String[] kv = keyValue.split(String.valueOf(EQUAL), 2);

                    if ((null != kv) && (kv.length == 2))
                    {
                        m_queryStringMap.put(kv[0], kv[1]);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // ignore, just report exception..
            Log log = ServerRuntime.getInstance().getSystemLog();
            if (null != log)
            {
                log.warn("The given query string: " + m_queryString + " was ignored due to: " + e.getMessage());
            }
        }
    }
}
