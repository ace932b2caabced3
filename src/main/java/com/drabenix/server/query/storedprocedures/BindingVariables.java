/*
 * Holds one binding as a name, a type string and a value, each set once by the constructor.
 */
package com.drabenix.server.query.storedprocedures;

class BindingVariables
{
    String m_name;
    String m_type;
    Object m_value;

    BindingVariables( String name, String type, Object value )
    {
        m_name = name;
        m_type = type;
        m_value = value;
    }
}
