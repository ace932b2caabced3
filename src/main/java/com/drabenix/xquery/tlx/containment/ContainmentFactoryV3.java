/*
 * Chooses the containment test for a query step from its axis, its kind and the parent step's
 * axis, returning a new test bound to the given context on each call through one stateless shared
 * factory.
 */
package com.drabenix.xquery.tlx.containment;

import com.drabenix.xquery.common.AxisTypes;

public final class ContainmentFactoryV3
    implements ContainmentFactory
{
    /**
     * Singleton instance.
     */
    private static final ContainmentFactoryV3 INSTANCE = new ContainmentFactoryV3();
    
    /**
     * Private constructor for singleton.
     */
    private ContainmentFactoryV3()
    {
    }

    /**
     * Instance accessor for the singleton.
     * 
     * @return a singleton instance for the containment factory to use.
     */
    public static ContainmentFactory getInstance()
    {
        return INSTANCE;
    }

    public ContainmentTest create( Context context, int axis, int kind, int parentAxis )
    {
        final AbstractContainmentTest container;

        // Reverse axes are checked first, so they always get the ancestor-or-self test whatever
        // the parent axis or kind.
        if ( AxisTypes.isReverseAxis( axis ) )
        {
            container = new AncestorOrSelfContainment( context );
        }
        else if ( !AxisTypes.isDescendantAxis( parentAxis ) ||
                  ( kind != 11 ) )
        {
            container = new DescendantOrSelfContainment( context );
        }
        else
        {
            // Reached only when the parent axis is a descendant axis and kind is 11; this test
            // also rejects candidates at or past the context's next index, or when that index is
            // max.
            container = new MultiChildContainment( context );
        }
        
        return container;
    }
}
