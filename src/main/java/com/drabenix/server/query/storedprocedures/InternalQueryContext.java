/*
 * Query context that turns log calls into trace log output and remembers a warning. Text and
 * character-array messages at levels 4, 8 and 16 are accepted but not written anywhere, while
 * exception messages at those levels go to warn, info and debug respectively. Level 4 also sets a
 * flag and stores the exception, which callers can read back through isWarn and getTLException.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.common.StandaloneQueryContext;

public class InternalQueryContext
        extends StandaloneQueryContext
{
    /**
     * Set by a level-4 exception and never cleared, so the context keeps reporting a warning for
     * the rest of its life.
     */
    private boolean m_isWarn = false;

    /**
     * Holds only the latest level-4 exception; an earlier one is overwritten.
     */
    private TLMessageEnabled m_exception = null;

    public boolean log(final int level,
                       final String message)
    {
        // Returns true for levels 4, 8 and 16 and false for any other level, without writing the
        // message anywhere.
        switch (level)
        {
            case 4:
            case 8:
            case 16:
                return true;
        }

        return false;
    }

    public boolean log(final int level,
                       final CharArrayReference message)
    {
        switch (level)
        {
            case 4:
            case 8:
            case 16:
                return true;
        }

        return false;
    }

    public boolean log(final int level,
                       final TLMessageEnabled exception)
    {
        switch (level)
        {
            case 4:
                m_isWarn = true;
                m_exception = exception;
                TraceLogMessage.warn(exception.getMessage());
                return true;
            case 8:
                TraceLogMessage.info(exception.getMessage());
                return true;
            case 16:
                TraceLogMessage.debug(exception.getMessage());
                return true;
        }

        // Levels other than 4, 8 and 16 are neither logged nor recorded.
        return false;
    }

    public boolean isWarn()
    {
        return m_isWarn;
    }

    public TLMessageEnabled getTLException()
    {
        return m_exception;
    }
}
