/*
 * Runs query text chosen by the caller and binds its external variables from a list of
 * BindingVariables entries, each carrying a name, type and value. bindExternalVariables walks the
 * list in order and binds each entry on the given context; an empty list binds nothing.
 */
package com.drabenix.server.query.storedprocedures;

import com.drabenix.xquery.common.StandaloneQueryContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DiagnosticProcedure
        extends StoredProcedure
{
    /**
     * Raw list; each element is cast to BindingVariables when read, so any other object placed
     * here fails with ClassCastException during binding.
     */
    private List m_bindingVariables = new ArrayList();

    public DiagnosticProcedure(final String query)
    {
        super(query);
    }

    @Override
    public void bindExternalVariables(final StandaloneQueryContext context)
    {
        if (m_bindingVariables != null && m_bindingVariables.size() > 0)
        {
            final Iterator iterator = m_bindingVariables.iterator();

            while (iterator.hasNext())
            {
                final BindingVariables bindingVariables = (BindingVariables)iterator.next();

                context.bind(bindingVariables.m_name, bindingVariables.m_type, bindingVariables.m_value);
            }
        }
    }
}
