package com.drabenix.server;

import com.drabenix.xquery.io.AbstractInputSequenceDecorator;
import com.drabenix.xquery.io.InputSequence;

/**
 * InputSequenceWrapper - This is the base class of all the InputSequence wrappers.
 *
 */
public abstract class InputSequenceWrapper extends AbstractInputSequenceDecorator
{
    ///////////////////////////////////////////////////////////////////////////////
    //  Protected Methods
    ///////////////////////////////////////////////////////////////////////////////
    /**
     * Wraps the given input sequence.
     */
    protected InputSequenceWrapper(InputSequence isq)
    {
        // The decorator base keeps the wrapped sequence in m_inputSequence, which
        // getWrappedInputSequence hands to subclasses.
        super(isq);
    }
    
	///////////////////////////////////////////////////////////////////////////////
    //  ADDITIONAL ACCESSORS
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Obtain the wrapped input sequence.
     */
    protected InputSequence getWrappedInputSequence()
    {
        return(m_inputSequence);
    }
}
