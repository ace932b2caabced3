package com.drabenix.xquery.tlx;

import com.drabenix.xquery.io.InputSequenceDecorator;
import com.drabenix.xquery.tlx.containment.Context;

/**
 * This interface should be implemented by all sequences that occur
 * in TLX query pipelines. It provides an access to some context related data.
 */

public interface TLXSequence
    extends InputSequenceDecorator, Context, Lockable
    {
    }
