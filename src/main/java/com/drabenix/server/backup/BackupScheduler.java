package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.BackupListScheduleIoErrorException;
import com.drabenix.error.server.BackupListScheduleMarshallErrorException;
import com.drabenix.error.server.BackupListScheduleValidationErrorException;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.BackupListScheduledTime;
import com.drabenix.server.dataobjects.BackupScheduledTime;
import com.drabenix.server.dataobjects.PolicyScheduleType;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.Id;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.scheduler.Scheduler;
import com.drabenix.util.scheduler.TimeResult;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceDocumentHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * Singleton holding the in-memory list of backup tasks registered with the Scheduler. The list is
 * static, so every caller shares it.
 */
public class BackupScheduler {

	public static final long NO_SCHEDULE = -1L;
	private static final BackupScheduler INSTANCE = new BackupScheduler();
	private static final List<BackupScheduledTask> SCHEDULED_BACKUPS = new ArrayList<BackupScheduledTask>();
	
	public static BackupScheduler getInstance(){
		return INSTANCE;
	}
	
	/**
	 * Only builds the task. It is not scheduled or listed until it is passed to register.
	 */
	public synchronized BackupScheduledTask create(final String backupName, final PolicyScheduleType policySchedule) throws TLException{
			return(new BackupScheduledTask(backupName, policySchedule));
	}
	
	/**
	 * Removes the first scheduled task with the given name (case-insensitive) and returns it, or null if none.
	 */
	private synchronized BackupScheduledTask remove(final String backupName){
		for (int i = 0; i < SCHEDULED_BACKUPS.size(); ++i){
			final BackupScheduledTask t = SCHEDULED_BACKUPS.get(i);
			if (t.getName().equalsIgnoreCase(backupName)){
				// Returning right after the removal keeps the index loop from skipping the element
				// that shifts into slot i.
				SCHEDULED_BACKUPS.remove(i);
				return (t);
			}
		}
		return null;
	}

	/**
	 * There can be more than one scheduled time so we will remove each one until there are no more references.
	 * Not scheduled or already scheduled, not an error would just be ignored.
	 * ScheduledId for Scheduler is how we will de-register the BackupScheduleTask
	 */
	public synchronized int deRegister(String backupName) throws TLException{
		int counter = 0;
		BackupScheduledTask sbt = null;
		long scheduledId;
		
		// Repeats until remove finds no task with the name. Tasks holding NO_SCHEDULE leave the
		// list but are not counted.
		do{
			sbt = remove(backupName);
			if (sbt != null){
				scheduledId = sbt.getScheduleId();
				if (scheduledId != NO_SCHEDULE){
					Scheduler.getInstance().deregister(scheduledId);
					++counter;
				}
			}
		} while (sbt != null);
		return(counter);
	}
	
	/**
	 * De-registers all backup schedule tasks.
	 */
	public synchronized int deRegisterAll() throws TLException{
		return(processAll(false));
	}
	
	/**
	 * Registers and or De-register all backup Schedule Tasks 
	 */
	private synchronized int processAll(boolean register){
		int counter = 0;
		try{
	    	final Id[] children = CollectionInstanceFactory.getCollection(CollectionId.BACKUP_COLLECTION).getChildren();
			for(int i = 0; i < children.length; ++i){
				String name = children[i].getId();
				// Each backup in the collection is rebuilt by name and registers or deregisters
				// itself; the counts are summed.
				TLSBackup backup = BackupManager.getInstance().create(ServerRuntime.getInstance(), name);
				if (register){
					counter += backup.register();
				} else{
					counter += backup.deRegister();
				}
			}
		} catch (Exception e){
    		TraceLogMessage.error("Failed to register backups.", e);
    		// Any failure, even after some backups were handled, makes the result -1, so the
    		// partial count is lost.
    		counter = -1;
		}
		return(counter);
	}
	
	/*
	 * Registers the task with the Scheduler and adds it to the in memory list of SCHEDULED_BACKUPS.
	 */
	public synchronized long register(BackupScheduledTask task) throws TLException{
		try {
	    	// The id is stored on the task before it is listed, so deRegister and listSchedules
	    	// can find it. On interrupt the task is not added.
	    	long id = Scheduler.getInstance().register(task);
			task.setScheduleId(id);
			SCHEDULED_BACKUPS.add(task);
			return (id);
		} catch (InterruptedException e) {
			throw new TLException(e);
		} 
	}
	
	/**
	 * Registers all backups based on their schedule.
	 */
	public synchronized int registerAll() throws TLException{
		return(processAll(true));
	}
	
	/**
	 * A null backupName lists every backup; otherwise names match ignoring case. Tasks without a
	 * schedule id are skipped, and the next time is left out when there is no TimeResult.
	 */
	public synchronized void listSchedules(String backupName, OutputSequence os) throws TLException{
		try{
			BackupListScheduledTime blst = new BackupListScheduledTime();
			for (int i = 0; i < SCHEDULED_BACKUPS.size(); ++i){
				BackupScheduledTask t = SCHEDULED_BACKUPS.get(i);
				if (backupName == null || backupName.equalsIgnoreCase(t.getName())){
					//Give me all the registered schedules for one or all backups
					if (t.getScheduleId() != NO_SCHEDULE){
						BackupScheduledTime bst = new BackupScheduledTime();
						bst.setBackupName(t.getName());
						bst.setBackupType(t.getBackupType().toString());
						TimeResult tr = t.getTimeResult();
						if (tr != null){ 
							bst.setNextScheduledTime(new Date(tr.getTsBegin()));
						}
						bst.setScheduledId(Long.toString(t.getScheduleId()));
						blst.addBackupScheduledTime(bst);
					}
				}
			}
			// The list is marshalled even when nothing matched. Each Castor exception maps to its
			// own error type.
			blst.marshal(new OutputSequenceDocumentHandler(os));
			return;
		} catch(IOException ie){
			throw new BackupListScheduleIoErrorException();
		} catch (MarshalException e) {
			throw new BackupListScheduleMarshallErrorException();
		} catch (ValidationException e) {
			throw new BackupListScheduleValidationErrorException();
		}
	}

	/**
	 * Find the earliest next scheduled task
     * @param backupName
	 * @return the earliest begin time, or Long.MAX_VALUE if none is scheduled
	 */
	public synchronized long nextScheduledTime(String backupName) throws TLException{
		// Names match case-sensitively here. The result stays Long.MAX_VALUE when no task has this
		// name or a time result (a one-time schedule keeps none), as listSchedules leaves it out.
		long date = Long.MAX_VALUE;
		if (SCHEDULED_BACKUPS != null){
			for (int i = 0; i < SCHEDULED_BACKUPS.size(); ++i){
				BackupScheduledTask t = SCHEDULED_BACKUPS.get(i);
				if (backupName.equals(t.getName()) && t.getTimeResult() != null){
					final long temp = t.getTimeResult().getTsBegin();
					if (temp < date){
						date = temp;
					}
				}
			}
		}
		return(date);
	}
}
