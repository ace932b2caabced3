package com.drabenix.xquery.tlx.containment;

/**
 * Factory for creating containment tests.
 */
public interface ContainmentFactory
{
    /*
     * Method responsible for creating the containment test strategy based
     * on the axis information provided. 
     * 
     * @param context The context of the containing node.
     * @param axis The axisType of the step.
     * @param kind The kind of the step.
     * @param parentAxis The axisType of the parent step.
     * 
     * @return The appropriate containment test for the given axis.
     */
    ContainmentTest create( Context context, int axis, int kind, int parentAxis );
}
