package com.drabenix.util.ntask;

/**
 * Creates {@link Processor}s.
 */
public final class ProcessorFactory {

	private static final ProcessorFactory m_instance = new ProcessorFactory();

	private ProcessorFactory() {
	}

	public static ProcessorFactory getProcessorFactory() {
		return m_instance;
	}

	/** A new thread pool whose threads are named after the given name. */
	public Processor createProcessor(String name, ProcessorContext context) {
		return new Processor(name, context);
	}
}
