/*
 * Output sequence that adds nothing to AbstractOutputSequence's inherited behavior.
 */
package com.drabenix.server.io;

import com.drabenix.xml.io.AbstractOutputSequence;

public class JMSQueueableOutputSequence extends AbstractOutputSequence
{
}
