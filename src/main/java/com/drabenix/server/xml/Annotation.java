package com.drabenix.server.xml;

import com.drabenix.util.MutableInteger;
import com.drabenix.validation.compiler.schema.ComponentAnnotator;

import java.util.List;

/**
 * Interface for schema components to be used as annotations for storage purposes
 * and validation model purposes.
 */
public interface Annotation {
    /**
     * Get the <code>ComponentAnnotator</code> object to be used.
     * @return the <code>ComponentAnnotator</code> object to use.
     */
    public ComponentAnnotator getAnnotator();
    
    /**
     * Specify the type of component for which this Annotation represents.
     */
    public void setComponentType(int componentType);
    
    /**
     * Get List of the Type of components which are part of a validation model.
     * 
     * @return List of MutableInteger objects representing Type IDs contained within
     *         some validation model.
     */
    public List<MutableInteger> getComponentTypesList();
}
