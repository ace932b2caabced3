package com.drabenix.server.resize;

import com.drabenix.error.TLException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.PolicyScheduleType;
import com.drabenix.server.dataobjects.types.ScheduleStatusType;
import com.drabenix.server.module.resize.ResizeFunctions;
import com.drabenix.server.schedule.Schedule;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.session.tlx.TLXLocalSession;

/**
 * A schedule that runs the resizer when executed and active.
 */
public class ResizeSchedule extends Schedule
{
	private String m_scheduleId;
	private long m_taskId;
	/**
	 * Checked at the start of every execute(). ResizeScheduler toggles it without deregistering
	 * the task.
	 */
	private boolean m_isActive;

	/**
	 * ctor for these beasts assumes a resize schedule doc.
	 * @param scheduleDM The fresh DO.
	 * @throws TLException
	 */
	public ResizeSchedule(PolicyScheduleType scheduleDM) throws TLException{
		super(scheduleDM);
		m_scheduleId = scheduleDM.getId();
		// only ScheduleStatusType.ACTIVE_TYPE means active
		m_isActive = (scheduleDM.getStatus().getType() == ScheduleStatusType.ACTIVE_TYPE);
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void stop(){

	}

	/**
	 * Does nothing.
	 */
	@Override
	public void release() {

	}

	/**
	 * Always says no, thus the scheduler will schedule all tasks.
	 */
	@Override
	public boolean isExecuting() {
		return false;
	}

	/**
	 * returns the id of this schedule
	 */
	@Override
	public String getIdentifer() {
		return m_scheduleId;
	}

	/**
	 * Get if this schedule is active.
	 * @return True means execute if need be, false means that this schedule is thought to be inactive.
	 */
	public boolean getIsActive() {
		return m_isActive;
	}

	/**
	 * Set the flag to store the state of if this resizer sceule is active of not.
	 * @param isActive
	 */
	public void setIsActive(boolean isActive) {
		m_isActive = isActive;
	}

	/**
	 * @return the m_scheduleId
	 */
	public String getScheduleId()
	{
		return m_scheduleId;
	}

	/**
	 * Sets the schedule id.
	 * @param id
	 */
	public void setScheduleId(String id)
	{
		m_scheduleId = id;
	}

	/**
	 * Gets the task id of this shedule.
	 * @return
	 */
	public long getTaskId()
	{
		return m_taskId;
	}

	/**
	 * Sets the taskId of this resize schedule.
	 * @param taskId
	 */
	public void setTaskId(long taskId)
	{
		m_taskId = taskId;
	}

	/**
	 * Simply ask the resize functions to run in a system session.
	 */
	@Override
	public void execute() {
		// An inactive schedule returns before super.execute(), so the base class work is skipped
		// as well.
		if(m_isActive == false)
			return;

		super.execute();

		// Overlapping runs of the same schedule are serialised. Different schedules can still run
		// resizeNow concurrently.
		synchronized(this)
		{
			Session session = null;
			try {
				// The session is bound to the request state and switched to system mode, and the
				// local session is registered, before the resizer runs.
				session = SessionFactory.createSystemSession();
				RequestStateManager.setSession(session);
				session.enterSystemMode();
				session.registerLocalSession(new TLXLocalSession(this));

				// A TLException is logged and not rethrown. Unchecked exceptions still propagate
				// after the finally block.
				ResizeFunctions.getInstance().resizeNow();
			} catch (TLException e) {
				/* 
				 * Just log, so the scheduler keeps working.
				 */
				TraceLogMessage.error("Failed to run resize on schedule.", e);
			} finally {
				// The session is null only if createSystemSession threw.
				if(session != null) {
					try {
						// Teardown reverses the setup. A failure here is logged so it does not
						// escape the scheduler thread.
						try {
							session.returnToUserMode();
						} finally {
							session.flagForTermination();
							session.release();
						}
					} catch (TLException e) {
						TraceLogMessage.error("Failed to close scheduled resize session.", e);
					}
				}
			}
		}
	}

}
