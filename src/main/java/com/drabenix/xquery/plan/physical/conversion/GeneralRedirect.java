package com.drabenix.xquery.plan.physical.conversion;

import com.drabenix.error.TLException;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.dynamic.EventReader;
import com.drabenix.xquery.dynamic.Execution;
import com.drabenix.xquery.dynamic.OutputWriter;
import com.drabenix.xquery.dynamic.Sink;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.module.custom.RedirectOutputSequence;
import com.drabenix.xquery.plan.PlanRun;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * A plan step redirecting the output of the steps that follow it, up to its end step
 * ({@link #getEnd()}), through an OutputSequence a Java method supplies. The method is called
 * with the context the module gives for the query (BuiltInModule.begin, once per execution, with
 * the options text as prefix; BuiltInModule.end when the execution ends) and returns a
 * RedirectOutputSequence, which is targeted at the current output. The end step completes it.
 */
public class GeneralRedirect implements Provider {

	private final XQueryExpression m_options;
	private final MethodInfo m_method;
	private final Object[] m_arguments;
	private final QName m_name;
	private final BuiltInModule m_module;
	private final End m_end = new End();
	private static int m_nextId;

	/**
	 * @param options the options text handed to the module's begin
	 * @param method the static method giving the redirect sequence; its last parameter takes the
	 *            module's context
	 * @param arguments arguments passed before the context
	 * @param name the name of the extension the redirect implements
	 * @param module the module of the method
	 */
	public GeneralRedirect(XQueryExpression options, MethodInfo method, Object[] arguments, QName name, BuiltInModule module) {
		m_options = options;
		m_method = method;
		m_arguments = arguments;
		m_name = name;
		m_module = module;
	}

	/** The step ending the redirection. */
	public End getEnd() {
		return m_end;
	}

	private static synchronized int nextId() {
		return ++m_nextId;
	}

	public void run(PlanRun run) throws TLException {
		Execution execution = run.getEnv().getExecution();
		Object context = execution.getModuleContext(m_module, m_options.toString(), m_name);
		Object[] arguments = new Object[m_arguments.length + 1];
		System.arraycopy(m_arguments, 0, arguments, 0, m_arguments.length);
		arguments[m_arguments.length] = context;
		RedirectOutputSequence redirect = (RedirectOutputSequence) m_method.invoke(arguments);
		Sink outer = run.getSink();
		redirect.target(new EventReader(outer), nextId());
		run.setState(this, new Object[] { redirect, outer });
		run.setSink(new OutputWriter(redirect));
	}

	/** The end of a redirection: applies the updates made inside it and completes the sequence. */
	public final class End implements Provider {

		public void run(PlanRun run) throws TLException {
			Object[] state = (Object[]) run.getState(GeneralRedirect.this);
			RedirectOutputSequence redirect = (RedirectOutputSequence) state[0];
			try {
				run.getEnv().getExecution().applyUpdates();
			} catch (TLException e) {
				redirect.notify(ErrorPriority.ERROR, e);
				throw e;
			} finally {
				run.setSink((Sink) state[1]);
				redirect.setComplete();
			}
		}

		/** Ends the redirection after a failure inside it, so that its work is rolled back. */
		public void abort(PlanRun run, TLException error) throws TLException {
			Object[] state = (Object[]) run.getState(GeneralRedirect.this);
			if (state == null)
				return;
			RedirectOutputSequence redirect = (RedirectOutputSequence) state[0];
			run.getEnv().getExecution().discardUpdates();
			run.setSink((Sink) state[1]);
			try {
				redirect.notify(ErrorPriority.ERROR, error);
			} finally {
				redirect.setComplete();
			}
		}
	}
}
