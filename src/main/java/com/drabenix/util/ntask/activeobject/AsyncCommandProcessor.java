package com.drabenix.util.ntask.activeobject;

import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.Worker;

import java.util.ArrayList;
import java.util.List;

/**
 * An active object: commands are collected with {@link #add(Runnable)} and run in order on a
 * thread of a {@link Processor} once {@link #start()} is called. Subclasses wrap
 * {@link #execute()} to run the commands inside a transaction or a session.
 */
public class AsyncCommandProcessor implements Worker {

	private final Processor m_processor;
	private final List<Runnable> m_commands = new ArrayList<Runnable>();

	public AsyncCommandProcessor(Processor processor) {
		m_processor = processor;
	}

	public synchronized void add(Runnable command) {
		m_commands.add(command);
	}

	/** Hands this object to the processor, which calls {@link #execute()} on one of its threads. */
	public void start() {
		m_processor.execute(this);
	}

	/** Runs the collected commands in order; the first one that throws stops the rest. */
	public void execute() {
		List<Runnable> commands;
		synchronized (this) {
			commands = new ArrayList<Runnable>(m_commands);
			m_commands.clear();
		}
		for (Runnable command : commands) {
			command.run();
		}
	}

	public String getId() {
		return getClass().getName() + "@" + Integer.toHexString(hashCode());
	}
}
