package com.drabenix.util.ntask;

/**
 * A unit of work a {@link Processor} runs on one of its threads.
 */
public interface Worker {

	/** A name for the work, used in diagnostics. */
	String getId();

	void execute();

	/** Does the work; by default on the calling thread. */
	default void process() {
		execute();
	}
}
