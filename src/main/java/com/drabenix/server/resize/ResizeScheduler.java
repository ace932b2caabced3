package com.drabenix.server.resize;

import com.drabenix.error.TLException;
import com.drabenix.server.ServerDescriptorHandler;
import com.drabenix.server.dataobjects.PolicyScheduleType;
import com.drabenix.server.dataobjects.ResizingSchedule;
import com.drabenix.server.module.resize.ResizeFunctions;
import com.drabenix.util.scheduler.Scheduler;

import java.util.ArrayList;

/**
 * Manage(methods to run) one shedule per Server.
 */
public class ResizeScheduler
{

	private static final ResizeScheduler INSTANCE = new ResizeScheduler();

	/**
	 * This is a list of ResizeSchedules, add to it and remove and iterate over
	 * it as fit. Nothing great
	 */
	private final static ArrayList RESIZE_SCHEDULE_LIST = new ArrayList();

	/**
	 * Fetches the scheduler.
	 * @return The instance.
	 */
	public static ResizeScheduler getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Method to register, i.e. *add* the schedule to this server.
	 * @param toDo
	 * @see com.drabenix.util.scheduler.Scheduler#register(Task)
	 */
	public synchronized void register(ResizeSchedule toDo)
		throws TLException
	{
		try
		{
			// The task id is kept on the schedule so it can be deregistered later. If register is
			// interrupted, the schedule is never added to the list.
			toDo.setTaskId(Scheduler.getInstance().register(toDo));
			RESIZE_SCHEDULE_LIST.add(toDo);
		} catch (InterruptedException ex)
		{
			throw new TLException(ex);
		}// try-catch

	}// end method register

	/**
	 * Remove from the internal list of resize schedules and from the underlying
	 * scheduler.
	 * @param scheduleId The id of the schedule.
	 * @throws TLException
	 */
	public synchronized void deRegister(String scheduleId)
		throws TLException
	{
		// scheduleId must be non-null, because equals is called on it.
		for (int i = 0; i < RESIZE_SCHEDULE_LIST.size(); i++)
		{
			ResizeSchedule rs = (ResizeSchedule) RESIZE_SCHEDULE_LIST.get(i);
			if (scheduleId.equals(rs.getScheduleId()))
			{
				Scheduler.getInstance().deregister(rs.getTaskId());
				RESIZE_SCHEDULE_LIST.remove(i);
				i--;
			}
		}// end for
	}// end method deregister

	/**
	 * Remove all schedules from the underlying scheduler. 1. Remove the schedules
	 * un the underlying schedule. 2. dropping the list of schedulers from
	 * soft-loop.
	 */
	public synchronized void deRgisterAll()
		throws TLException
	{
		//remove from the underlying scheduler
		for (int i = 0; i < RESIZE_SCHEDULE_LIST.size(); i++)
		{
			// The list is cleared only after every task is deregistered. If deregister throws, the
			// list is left unchanged.
			ResizeSchedule rs = (ResizeSchedule) RESIZE_SCHEDULE_LIST.get(i);
			Scheduler.getInstance().deregister(rs.getTaskId());
		}// end for

		// now drop the entire list of schedules from soft-loop.
		RESIZE_SCHEDULE_LIST.clear();
	}// end deRegisterAll

	/**
	 * Activate a resize schedule that matches the schedule id passed in.
	 * @param scheduleId
	 */
	public synchronized void activateSchedule(String scheduleId)
		throws TLException
	{
		for (int i = 0; i < RESIZE_SCHEDULE_LIST.size(); i++)
		{
			ResizeSchedule rs = (ResizeSchedule) RESIZE_SCHEDULE_LIST.get(i);
			// Schedules with a null id never match.
			if (rs.getScheduleId() != null && rs.getScheduleId().equals(
				scheduleId))
			{
				// Only the flag changes. The task stays registered, and execute() simply returns
				// while the flag is false.
				rs.setIsActive(true);
			}
		}// end for
	}// end activateSchedule

	/**
	 * Deactivate a resize schedule that matches the schedule id passed in.
	 * @param scheduleId
	 * @throws TLException
	 */
	public synchronized void deactivateSchedule(String scheduleId)
		throws TLException
	{
		for (int i = 0; i < RESIZE_SCHEDULE_LIST.size(); i++)
		{
			ResizeSchedule rs = (ResizeSchedule) RESIZE_SCHEDULE_LIST.get(i);
			if (rs.getScheduleId() != null && rs.getScheduleId().equals(
				scheduleId))
			{
				rs.setIsActive(false);
			}
		}// end for
	}// end deactivateSchedule

	/**
	 * Activate all resize schedules.
	 * @throws TLException
	 */
	public synchronized void activateAllSchedules()
		throws TLException
	{
		for (int i = 0; i < RESIZE_SCHEDULE_LIST.size(); i++)
		{
			ResizeSchedule rs = (ResizeSchedule) RESIZE_SCHEDULE_LIST.get(i);
			rs.setIsActive(true);
		}// end for
	}// end activateAllSchedules

	/**
	 * Deactivate all resize schedules
	 * @throws TLException
	 */
	public synchronized void deactivateAllSchedules()
		throws TLException
	{
		for (int i = 0; i < RESIZE_SCHEDULE_LIST.size(); i++)
		{
			ResizeSchedule rs = (ResizeSchedule) RESIZE_SCHEDULE_LIST.get(i);
			rs.setIsActive(false);
		}// end for
	}// end deactivateAllSchedules

	/**
	 * Get the next scheduled time. The earliest on.
	 * Only positive times are considered.
	 * (@see ResizeSchedule#execute()}
	 * @return The next scheduled time, 0 if there is none.
	 * @throws TLException
	 */
	public synchronized long nextScheduledTime()
		throws TLException
	{
		// 0 means there is no schedule.
		if (RESIZE_SCHEDULE_LIST.isEmpty())
			return 0;
		long nextTime = Long.MAX_VALUE;
		for (int i = 0; i < RESIZE_SCHEDULE_LIST.size(); i++)
		{
			ResizeSchedule rs = (ResizeSchedule) RESIZE_SCHEDULE_LIST.get(i);
			// A schedule without a time result counts as -1, so the time > 0 test excludes it. For
			// begin times 0, 500 and 300, the result is 300; if no time is positive, the result is
			// 0.
			long time = rs.getTimeResult() == null ? -1 : rs.getTimeResult().getTsBegin();
			nextTime = time < nextTime && time > 0 ? time : nextTime;
		}// end for
		return nextTime == Long.MAX_VALUE ? 0 : nextTime;
	}// end nextScheduledTime

	/**
	 * Mothod to initiate the scheduled tasks. Called when the server is started.
	 * @throws TLException
	 */
	public void initializeAtServerStartup()
		throws TLException
	{
		// This method is not synchronized itself; each register() call synchronizes on its own.
		try
		{
			ServerDescriptorHandler serverDescriptorHandler = new ServerDescriptorHandler();
			ResizingSchedule resizeSchedule = serverDescriptorHandler.getServerDescriptor().getResizeSchedule();
			// With no resize schedule, or an empty one, the resizer scheduler is not enabled and
			// nothing is registered.
			if(resizeSchedule != null && resizeSchedule.getSchedule().length > 0) {
				ResizeFunctions resizeFunctions = ResizeFunctions.getInstance();
				// The resizer scheduler is enabled before any schedule is registered.
				resizeFunctions.enableResizerScheduler(true);
				PolicyScheduleType[] schedule = resizeSchedule.getSchedule();
				for (int i = 0; i < schedule.length; i++)
					register(new ResizeSchedule(schedule[i]));
			}
		} catch (Exception ex)
		{
			// Any failure is wrapped in a TLException. Schedules registered before the failure
			// stay registered.
			throw new TLException(ex);
		}
	}

}// end class ResizeScheduler
