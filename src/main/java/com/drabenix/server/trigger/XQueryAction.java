/*
 * Runs a prepared trigger query and logs what it produces. The query's context is built around
 * this object as its output sequence provider, so the engine pulls its input through next and
 * provide, which render the renderable once. The result is serialized as UTF-8 into memory and
 * logged at info level. A TLException is logged as an error and is not rethrown.
 */
package com.drabenix.server.trigger;

import com.drabenix.error.TLException;
import com.drabenix.server.action.Action;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.xquery.Renderable;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.OutputSequenceProvider;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/////////////////////////////////////////////////////////////////////////////
/**
 * XQueryAction executes a prepared trigger query, supplying the renderable
 * as its input sequence and logging the serialized result.
 *
 */
/////////////////////////////////////////////////////////////////////////////
class 
	XQueryAction 
	extends Action
	implements OutputSequenceProvider
{
	private final String m_action;
	private final XQueryStatement m_xqueryStatement;
	private final GenericSchemaDefinition m_schemaDefinition;
	private final Renderable m_renderable;
	/**
	 * One-shot flag: it starts true and nothing resets it, so only the first call to next reports
	 * an item.
	 */
	private boolean m_next;

	XQueryAction(
		final String action,
		final XQueryStatement statement,
		final GenericSchemaDefinition schemaDefinition,
		final Renderable renderable)
	{
		m_action = action;
		m_xqueryStatement = statement;
		m_schemaDefinition = schemaDefinition;
		m_renderable = renderable;
		m_next = true;
	}

	/**
	 * Executes the trigger query and logs its output.
	 */
	@Override
	public void doExecute()
	{
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		final OutputSequenceSerializer sink = OutputSequenceSerializer.newInstanceUTF8(output);

		try
		{
			// Passing this object to the queriable is what lets the query read the renderable as
			// its input sequence.
			m_xqueryStatement.execute(new StandaloneQueryContext(new GenericQueriable(
					CharArrayReference.NULL_REFERENCE, m_schemaDefinition, this)), sink);
			// The whole result is buffered in memory before logging, so a large query output is
			// held there in full.
			TraceLogMessage.info("Trigger [" + m_action + "] succeeded: " + output.toString("UTF-8"));
		}
		catch (final UnsupportedEncodingException ex)
		{
			// This should never decend here.
			assert false: ex.toString();
		}
		catch (final TLException ex) {
			TraceLogMessage.error("Trigger [" + m_action + "] failed.", ex);
		}
	}

	public boolean isAggregated()
	{
		// The answer comes from the renderable: true when it may render more than one item.
		return m_renderable.mayRenderMultipleItems();
	}

	public boolean next(final QueryRuntime rt) throws TLException
	{
		// Returns the old value, then clears it: the first call gives true, and every later call
		// gives false.
		final boolean tmp = m_next;
		m_next = false;
		return tmp;
	}

	public void provide(final QueryRuntime rt, final OutputSequence sink) throws TLException
	{
		m_renderable.render(rt, sink);
	}

	public CharArrayReference getDocumentURI() throws TLException
	{
		return null;
	}

	public void release() throws TLException
	{
	}
}
