package com.drabenix.util.scheduler;

/**
 * A task the {@link Scheduler} runs at computed times.
 */
public interface Schedulable {

	/** The next time to run; a begin of -1 means there is none. */
	TimeResult schedule() throws SchedulerException;

	/** Runs the task once. */
	void execute();

	/** Whether the task is to be scheduled again after a run. */
	boolean isRecurrent();

	/** Whether a run is in progress. */
	boolean isExecuting();

	/** Asks a run in progress to stop, when its time is up or it is deregistered. */
	void stop();

	/** Frees the task's resources once it will not run again. */
	void release();

	String getIdentifer();
}
