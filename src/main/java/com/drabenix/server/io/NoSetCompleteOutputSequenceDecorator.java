package com.drabenix.server.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;

/**
 * An implementation of the Decorator Pattern which disables the
 * calling of an OutputSequence setComplete method.  The corrective
 * calling code must call the setComplete method whenever the true data
 * flow is complete.
 *
 */
public class NoSetCompleteOutputSequenceDecorator extends DelegatingOutputSequence
{

    /**
     * Constructs a decorator for an OutputSequence which disables
     * the setComplete method to not have any effect.
     * @param outputSequence OutputSequence to decorate
     */
    public NoSetCompleteOutputSequenceDecorator(OutputSequence outputSequence)
    {
        super(outputSequence);
    }
    
    /**
     * This is empty, so the delegate's setComplete is never reached through this decorator. The
     * code holding the undecorated sequence must complete it.
     */
    public void setComplete() throws TLException
    {
    }

}
