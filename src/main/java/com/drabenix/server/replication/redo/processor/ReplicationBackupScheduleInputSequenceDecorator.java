/*
 * Decorates an input sequence so that storing it writes through a
 * ConvertScheduleToInactiveOutputSequence wrapped around the caller's output sequence, with the
 * write options passed on unchanged; other behaviour comes from InputSequenceWrapper.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.server.InputSequenceWrapper;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.io.InputSequence;

public class ReplicationBackupScheduleInputSequenceDecorator extends InputSequenceWrapper
{
	public ReplicationBackupScheduleInputSequenceDecorator( InputSequence a_inputSequence )
	{
		super( a_inputSequence );
	}

	@Override
	public void storeAll( OutputSequence a_outputSequence,
						  int a_writeOptions ) throws TLException
	{
		//The schedule is set to inactive on replication
		super.storeAll( new ConvertScheduleToInactiveOutputSequence( a_outputSequence ),
						a_writeOptions );
	}
}
