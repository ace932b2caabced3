package com.drabenix.xquery.tlx;

import com.drabenix.xquery.io.InputSequenceProperties;

/**
 * This abstract class should be extended by all sequence properties objects
 * that occur in TLX query pipelines. It provides a framework for dealing
 * with specific tlx related data of a given sequence.
 */

public abstract class TLXSequenceProperties
    extends InputSequenceProperties
    {
    /**
     * Default constructor
     */
    public TLXSequenceProperties()
        {
        // Adds no state of its own; subclasses carry the TLX-specific data for their sequence.
        super();
        }
    }
