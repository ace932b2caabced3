/*
 * Built-in XQuery module of administrative resize functions: it turns resizing on or off for the
 * whole system or for one collection, reports resize status, and manages periodic resize schedules
 * kept in the server descriptor. Every query-facing function first checks admin permission and
 * turns an AccessControlException into TLSAccessDeniedException. Collection functions resolve a
 * URI to a Queriable, demand RESIZABLE support, and call native code inside an internal
 * transaction. Schedule functions load the server descriptor, change its ResizingSchedule, keep
 * ResizeScheduler registrations in step, write the descriptor to disk and marshal a schedule into
 * the output sequence.
 */
package com.drabenix.server.module.resize;

import com.drabenix.error.TLException;
import com.drabenix.error.server.MarshalFailedException;
import com.drabenix.error.server.NativeCollectionRequiredException;
import com.drabenix.error.server.ScheduleValidationException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.server.ServerDescriptorHandler;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.PolicyScheduleType;
import com.drabenix.server.dataobjects.Recurs;
import com.drabenix.server.dataobjects.ResizingSchedule;
import com.drabenix.server.dataobjects.ResizingStatus;
import com.drabenix.server.dataobjects.ServerDescriptor;
import com.drabenix.server.dataobjects.types.ScheduleStatusType;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.TLXClientIdHandle;
import com.drabenix.server.query.tlx.TLXNativeHandle;
import com.drabenix.server.resize.ResizeMonitor;
import com.drabenix.server.resize.ResizeSchedule;
import com.drabenix.server.resize.ResizeScheduler;
import com.drabenix.server.schedule.Schedule;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceDocumentHandler;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.tlx.TLXQueriable;

import java.security.AccessControlException;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

public class ResizeFunctions extends BuiltInModule {

	//Variables:
	private static final CharArrayReference MODULE_URI 
			= new CharString("xdms:modules:tlx:resize");
	/**
	 * Eager singleton; the private constructor loads the module definition from the resource
	 * xdms_modules_resize.xml beside this class.
	 */
	private static final ResizeFunctions INSTANCE = new ResizeFunctions();

	//Constructor:
	private ResizeFunctions() {
		super(MODULE_URI, ResizeFunctions.class.getResourceAsStream("xdms_modules_resize.xml"));
	}
	
	public static ResizeFunctions getInstance() {
		return INSTANCE;
	}

	/**
	 * The query runtime itself becomes the context object, which is why the functions cast ctx
	 * back to QueryRuntime.
	 */
	public Object begin(QueryRuntime qe, String modulePrefix, QName qname) throws TLException{
		return qe;		
	}
	
	/**
	 * In the native calls, the last handle is always the client id handle from TLXClientIdHandle
	 * and docHandle is a collection handle from TLXNativeHandle.
	 */
	private native boolean enableResizerSystem(boolean flag, long handle ); 

	private native boolean enableResizer(boolean flag, long docHandle, long handle );

	private native boolean enableResizerAllowInitial(boolean flag, boolean allowInitital, long docHandle, long handle );
	
		// This method either enables or disables resize manager scheduler without setting any schedule
	public native void enableResizerScheduler(boolean flag );

	private native void activateResizerPendingTasks(long handle );

	private native boolean listResizerStatusSystem();

	/**
	 * An empty argument returns an empty result without touching native code; otherwise the native
	 * result is passed straight back.
	 */
	public XSBoolean enableResizer(Object ctx, XSBoolean b) throws TLException {

		try { TLSPermission.checkAdminPermission(); } catch (AccessControlException e) { throw new TLSAccessDeniedException(e); }
	
		if (b.isEmpty())
			return XSBoolean.EMPTY;

		 boolean resizingContinuously = enableResizerSystem( b.getBooleanValue(), TLXClientIdHandle.getInstance().getHandle() );

		return XSBoolean.getBoolean( resizingContinuously );
	
		}
	
	
		/**
		 * Per-collection switch: the ResizeMonitor change and the native call share one
		 * transaction, which commits only when the native call returns true.
		 */
		public XSBoolean enableResizer(Object ctx, XSBoolean b, XSString uri) throws TLException {
		
			try { TLSPermission.checkAdminPermission(); } catch (AccessControlException e) { throw new TLSAccessDeniedException(e); }
	
			if (b.isEmpty())
				return XSBoolean.EMPTY;

			Queriable queriable;
			try {
				queriable = ((QueryRuntime)ctx).getQueriable(uri);
			} catch (TLException e) {
				// A URI that cannot be resolved is rethrown as a promoted uri-not-loaded error.
				e = QueryIOException.uriNotLoaded(e, uri.toString());
				e.promote();
				throw e;
			}
			
			TLXNativeHandle nativeHandle = null;
			// Non-resizable collections are rejected before any transaction begins.
			if ( !XQueryFeatureSupport.isFullySupported(queriable, TLXQueriable.RESIZABLE ) )
				throw new NativeCollectionRequiredException();
		
			InternalEntryId collectionId =
					new InternalEntryId(new ExternalEntryId((QueryRuntime)ctx, queriable.getURI()));

			try{ 
				InternalTransactionHandler.getInstance().begin();
				ResizeMonitor resizeMonitor = new ResizeMonitor(collectionId.getCollectionId());
				resizeMonitor.enable(b.getBooleanValue());
				nativeHandle = new TLXNativeHandle(collectionId);
				long collectionHandle = nativeHandle.getHandle();
				if( enableResizer( b.getBooleanValue(), collectionHandle,
					 TLXClientIdHandle.getInstance().getHandle() ) ){
					InternalTransactionHandler.getInstance().commit();
					return XSBoolean.TRUE;
				}else{
					InternalTransactionHandler.getInstance().rollback();
					return XSBoolean.FALSE;
				}
			}catch(Exception e){
				TraceLogMessage.error("Enabling resizer failed for " + uri.toString() + ": " + e.getMessage(), e);
				InternalTransactionHandler.getInstance().rollback();
				return XSBoolean.FALSE;
			}finally {
			  // The handle is set only after the transaction and monitor steps, so it is released
			  // only if it was created.
			  if(nativeHandle != null)
					nativeHandle.release();
			}
	}

		/**
		 * Same flow as the two-argument collection variant, adding the allow-initial flag; either
		 * argument empty returns an empty result.
		 */
		public XSBoolean enableResizer(Object ctx, XSBoolean bEnable, XSBoolean bAllowInit, XSString uri) throws TLException {
		
			try { TLSPermission.checkAdminPermission(); } catch (AccessControlException e) { throw new TLSAccessDeniedException(e); }
	
			if (bEnable.isEmpty() || bAllowInit.isEmpty())
				return XSBoolean.EMPTY;

			Queriable queriable;
			try {
				queriable = ((QueryRuntime)ctx).getQueriable(uri);
			} catch (TLException e) {
				e = QueryIOException.uriNotLoaded(e, uri.toString());
				e.promote();
				throw e;
			}
			
			TLXNativeHandle nativeHandle = null;
			if ( !XQueryFeatureSupport.isFullySupported(queriable, TLXQueriable.RESIZABLE ) )
				throw new NativeCollectionRequiredException();
		
			InternalEntryId collectionId =
					new InternalEntryId(new ExternalEntryId((QueryRuntime)ctx, queriable.getURI()));

			try{ 
				InternalTransactionHandler.getInstance().begin();
				ResizeMonitor resizeMonitor = new ResizeMonitor(collectionId.getCollectionId());
				resizeMonitor.enable(bEnable.getBooleanValue(), bAllowInit.getBooleanValue());
				nativeHandle = new TLXNativeHandle(collectionId);
				long collectionHandle = nativeHandle.getHandle();
				if( enableResizerAllowInitial( bEnable.getBooleanValue(), bAllowInit.getBooleanValue(), collectionHandle,
					 TLXClientIdHandle.getInstance().getHandle() ) ){
					InternalTransactionHandler.getInstance().commit();
					return XSBoolean.TRUE;
				}else{
					InternalTransactionHandler.getInstance().rollback();
					return XSBoolean.FALSE;
				}
			}catch(Exception e){
				TraceLogMessage.error("Enabling resizer failed for " + uri.toString() + ": " + e.getMessage(), e);
				InternalTransactionHandler.getInstance().rollback();
				return XSBoolean.FALSE;
			}finally {
			  if(nativeHandle != null)
					nativeHandle.release();
			}
	}
	
	/**
	 * Static status lookup: an empty URI returns seq untouched, and the monitor is keyed by the
	 * collection name's associated id rather than an InternalEntryId.
	 */
	public static OutputSequence listResizerStatus (Object ctx, OutputSequence seq, 
			XSString uri) throws TLException { 

		try { TLSPermission.checkAdminPermission(); } catch (AccessControlException e) { throw new TLSAccessDeniedException(e); }
		if(uri.isEmpty()) return seq;

		Queriable queriable;
		try {
			queriable = ((QueryRuntime)ctx).getQueriable(uri);
		} catch (TLException e) {
			e = QueryIOException.uriNotLoaded(e, uri.toString());
			e.promote();
			throw e;
		}
		
		if (!XQueryFeatureSupport.isFullySupported(queriable, TLXQueriable.RESIZABLE))
			throw new NativeCollectionRequiredException();

		ExternalEntryId collectionId =
				new ExternalEntryId((QueryRuntime)ctx, queriable.getURI());

		ResizeMonitor resizeMonitor = new ResizeMonitor(
				collectionId.getCollectionName().getAssociatedId());
		 
		ResizingStatus status = resizeMonitor.getResizingStatus();

		// A null status writes nothing; any marshal failure becomes MarshalFailedException
		// carrying the URI.
		if(status != null){
			try{
				status.marshal(new OutputSequenceDocumentHandler(seq));
			}catch(Exception e){
				throw new MarshalFailedException(uri.toString());
			}
		}

		return seq;
	}

	/**
	 * System-wide status comes solely from native code.
	 */
	public XSBoolean listResizerStatus(Object ctx) throws TLException { 

		try { TLSPermission.checkAdminPermission(); } catch (AccessControlException e) { throw new TLSAccessDeniedException(e); }

		boolean resizingContinuously = listResizerStatusSystem();

		return XSBoolean.getBoolean( resizingContinuously ); 
	}


	/**
	 * Fills missing statuses with ACTIVE in place and returns the same array; e.g. [null,
	 * INACTIVE] becomes [ACTIVE, INACTIVE], and null input returns null.
	 */
	private static PolicyScheduleType[] setScheduleTypeIfNotSet(PolicyScheduleType []resize){
		if (resize != null) { // if not set, assume everything is active
			for (int j=0;j<resize.length;j++) {
				if (resize[j].getStatus() == null)
					resize[j].setStatus(ScheduleStatusType.ACTIVE);
			}
		}
		return resize;
	}
	
	/*
	 * Adds the specified PolicyScheduleType objects to the periodic resizing schedule of the server descriptor.
     */
	public OutputSequence scheduleResizer(Object ctx, 
			OutputSequence seq, 
			InputSequence sisDescriptor) throws TLException{
		
		// Adds schedules; the input is parsed without validation flag set, and both validation and
		// marshal failures become ScheduleValidationException carrying the logged message.
		QueryRuntime qe = (QueryRuntime)ctx;


		PolicyScheduleType []newSchedules;

		try { TLSPermission.checkAdminPermission(); } catch (AccessControlException e) { throw new TLSAccessDeniedException(e); }
		
		try {
			newSchedules = Schedule.getSchedule(sisDescriptor, false);  
			newSchedules = setScheduleTypeIfNotSet(newSchedules);
		}
		catch (ValidationException ve)
		{
			String msg = "Schedule validation error: " + ve.getMessage();
			TraceLogMessage.error(msg, ve);
			ScheduleValidationException t = new ScheduleValidationException(ve);
			t.setArguments(msg);
			throw t;
		}
		catch (MarshalException me)
		{
			String msg = "Schedule marshal error: " + me.getMessage();
			TraceLogMessage.error(msg, me);
			ScheduleValidationException t = new ScheduleValidationException(me);
			t.setArguments(msg);
			throw t;
		}

		// If parsing yields no schedules, nothing changes and seq is returned as given.
		if(newSchedules != null){
		
			ServerDescriptorHandler descriptorHandler = new ServerDescriptorHandler();	
			ServerDescriptor xDesc = descriptorHandler.getServerDescriptor();		

			boolean hasContinuousSchedule = false;

			// A schedule with a Recurs but no begin counts as continuous; one such schedule is
			// enough to trigger a single resizeNow before registration.
			for( int index = 0 ; index< newSchedules.length; index++ ) {
				Recurs recurs = newSchedules[index].getRecurs();
				if ((recurs != null) && (recurs.getBegin() == null)) {
					hasContinuousSchedule = true;
				}
			}
			if (hasContinuousSchedule) {
				// no begin given, so start resizing now
				resizeNow();
			}

			ResizingSchedule resizeSchedule = xDesc.getResizeSchedule();
			// The first schedule set creates the ResizingSchedule and turns on the native
			// scheduler; later sets are appended and leave the scheduler state alone.
			if (resizeSchedule == null) {
				resizeSchedule = new ResizingSchedule();
				resizeSchedule.setSchedule(newSchedules);
				xDesc.setResizeSchedule(resizeSchedule);
				enableResizerScheduler(true);
			}
			else {
				for( int s = 0; s < newSchedules.length; s++)
					resizeSchedule.addSchedule(newSchedules[s]);

			}

			// Each new schedule is registered with ResizeScheduler before the descriptor is
			// written.
			for( int s = 0; s < newSchedules.length; s++) {
				ResizeSchedule schedule = new ResizeSchedule( newSchedules[s] );
				ResizeScheduler.getInstance().register( schedule );
			}

			descriptorHandler.writeDescriptorToDisk(qe);
			 
			
			try{
				// The output lists only the schedules added by this call, through a fresh
				// ResizingSchedule, not the whole stored set.
				resizeSchedule = new ResizingSchedule();
				resizeSchedule.setSchedule(newSchedules);
				resizeSchedule.marshal(new OutputSequenceDocumentHandler(seq));
			}catch(Exception e){
				throw new MarshalFailedException(e);
			}

		}
		return seq;
	}

	/*
	 * Removes the periodic resizing list from the server descriptor.
	 */
	public OutputSequence unscheduleResizer(Object ctx, 
			OutputSequence seq)	throws TLException{

		// Removes every schedule; the descriptor is cleared and written before the old schedule is
		// marshalled.
		QueryRuntime qe = (QueryRuntime)ctx;

		
		try { TLSPermission.checkAdminPermission(); } catch (AccessControlException e) { throw new TLSAccessDeniedException(e); }

		ServerDescriptorHandler descriptorHandler = new ServerDescriptorHandler();
		ServerDescriptor xDesc = descriptorHandler.getServerDescriptor();

		ResizingSchedule resizeSchedule = xDesc.getResizeSchedule();
		xDesc.setResizeSchedule(null);

		descriptorHandler.writeDescriptorToDisk(qe);
		 
		// With no prior schedule only the write happens; otherwise the removed schedules are
		// output, all registrations dropped, pending tasks activated and the native scheduler
		// turned off.
		if(resizeSchedule != null){
			try{
				resizeSchedule.marshal(new OutputSequenceDocumentHandler(seq));
			}catch(Exception e){
				throw new MarshalFailedException(e);
			}
			ResizeScheduler.getInstance().deRgisterAll();
			activateResizerPendingTasks(TLXClientIdHandle.getInstance().getHandle());
			enableResizerScheduler(false);
		}
		return seq;
	}

	/*
	 * Removes the schedules with the specified IDs from the server descriptor.
     */
	public OutputSequence unscheduleResizer(Object ctx, 
			OutputSequence seq,
			InputSequence sisIDList) throws TLException{
		
		// Removes schedules whose IDs appear in the input sequence and outputs only those removed.
		QueryRuntime qe = (QueryRuntime)ctx;

		
		try { TLSPermission.checkAdminPermission(); } catch (AccessControlException e) { throw new TLSAccessDeniedException(e); }

		if(sisIDList == null || sisIDList.isEmpty() ) return seq; 

		ServerDescriptorHandler descriptorHandler = new ServerDescriptorHandler();
		
		ServerDescriptor xDesc = descriptorHandler.getServerDescriptor();
		ResizingSchedule resizeSchedule = xDesc.getResizeSchedule();
		ResizingSchedule removed = new ResizingSchedule();

		// No stored schedule returns early without writing the descriptor.
		if( resizeSchedule == null )
			return seq;

		PolicyScheduleType []schedules = resizeSchedule.getSchedule();

		if( sisIDList != null && !sisIDList.isEmpty() ) {
			// For each stored schedule the ID sequence is scanned until a match, then reset for
			// the next schedule; e.g. stored A, B, C with input (C, A): A matches the second item,
			// B matches none, C matches the first.
			for( int i = 0; i< schedules.length; i++ ) {
				do {
					if(sisIDList.getTypedValue().toString().equals(schedules[i].getId())) {
						resizeSchedule.removeSchedule(schedules[i]);
						ResizeScheduler.getInstance().deRegister(schedules[i].getId());	
						removed.addSchedule(schedules[i]);
						break;
					}
				}while( sisIDList.next() );
				sisIDList.reset();
			}
		}


		// Removing the last schedule clears it from the descriptor, activates pending tasks and
		// turns the native scheduler off.
		if(resizeSchedule.getScheduleCount() == 0){
			xDesc.setResizeSchedule(null);
			activateResizerPendingTasks(TLXClientIdHandle.getInstance().getHandle());
			enableResizerScheduler(false);
		}

		// The descriptor is written even when no ID matched; the output is then an empty schedule.
		descriptorHandler.writeDescriptorToDisk( qe );
		 
		try{
			removed.marshal(new OutputSequenceDocumentHandler(seq));
		}catch(Exception e){
			throw new MarshalFailedException(e);
		}

		return seq;
	}

	/*
	 * Gets the current periodic resizing schedule list from server descriptor.
     */
	public static OutputSequence listResizerSchedules(Object ctx, 
			OutputSequence seq)throws TLException{

		
		// Lists the stored schedule; nothing is written to seq when none exists.
		try { TLSPermission.checkAdminPermission(); } catch (AccessControlException e) { throw new TLSAccessDeniedException(e); }

		ServerDescriptorHandler descriptorHandler = new ServerDescriptorHandler();
		
		ServerDescriptor xDesc = descriptorHandler.getServerDescriptor();
		ResizingSchedule resizeSchedule = xDesc.getResizeSchedule();

		if(resizeSchedule != null){
			try{
				resizeSchedule.marshal(new OutputSequenceDocumentHandler(seq));
			}catch(Exception e){
				throw new MarshalFailedException(e);
			}
		}

		return seq;
	}
		
	/*
	 * Activates the resize manager scheduler if the server descriptor holds any schedule.
     */
	public void initializeResizerScheduler() throws TLException{
		
		// Runs without a permission check and only ever enables the scheduler, when at least one
		// stored schedule exists.
		ServerDescriptorHandler descriptorHandler = new ServerDescriptorHandler();
		ServerDescriptor xDesc = descriptorHandler.getServerDescriptor();

		ResizingSchedule resizeSchedule = xDesc.getResizeSchedule();
		if(resizeSchedule != null) {
			if(resizeSchedule.getSchedule().length > 0)
				enableResizerScheduler(true);
		}
	}
		
	/*
	 * Activates the pending resize tasks immediately.
     */
	public void resizeNow() throws TLException {
		// Also called by scheduleResizer when a continuous schedule is added.
		activateResizerPendingTasks(TLXClientIdHandle.getInstance().getHandle());
	}


	/*
	 * Enables or disables all resize schedules.
     */
	public static OutputSequence enableResizerSchedule( Object ctx, 
			OutputSequence seq,
			XSBoolean enable) throws TLException{

		// Enables or disables every stored schedule; an empty flag or no stored schedule returns
		// seq unchanged.
		QueryRuntime qe = (QueryRuntime)ctx;
		boolean needsWrite = false;
		
		try { TLSPermission.checkAdminPermission(); } catch (AccessControlException e) { throw new TLSAccessDeniedException(e); }

		if(enable.isEmpty() ) return seq;

		ServerDescriptorHandler descriptorHandler = new ServerDescriptorHandler();
		
		ServerDescriptor xDesc = descriptorHandler.getServerDescriptor();
		ResizingSchedule resizeSchedule = xDesc.getResizeSchedule();

		if(resizeSchedule == null )
			return seq;
		
		PolicyScheduleType []schedules = resizeSchedule.getSchedule();

		// Only statuses opposite to the request change; e.g. [ACTIVE, INACTIVE] with false gives
		// [INACTIVE, INACTIVE] and sets needsWrite.
		for( int i = 0; i< schedules.length; i++ ) {
			if (enable.getBooleanValue()){
				//	Activate schedules that were inactivated
				if (schedules[i].getStatus().getType() == ScheduleStatusType.INACTIVE_TYPE) {
					schedules[i].setStatus(ScheduleStatusType.ACTIVE);
					needsWrite = true;
				}
			}
			else {
				//	Inactivate schedules that were active
				if (schedules[i].getStatus().getType() == ScheduleStatusType.ACTIVE_TYPE) {
					schedules[i].setStatus(ScheduleStatusType.INACTIVE);
					needsWrite = true;
				}
			}
		}

		// ResizeScheduler is updated even when no stored status changed.
		if (enable.getBooleanValue())
			ResizeScheduler.getInstance().activateAllSchedules();
		else
			ResizeScheduler.getInstance().deactivateAllSchedules();

		// The descriptor is written only if some status changed, but the full schedule is
		// marshalled either way.
		if (needsWrite)
			descriptorHandler.writeDescriptorToDisk(qe);

		try{
			resizeSchedule.marshal(new OutputSequenceDocumentHandler(seq));
		}catch(Exception e){
			throw new MarshalFailedException(e);
		}

		return seq;
	}


	/*
	 * Enables or disables the schedule with the specified ID.
     */
	public static OutputSequence enableResizerSchedule( Object ctx, 
			OutputSequence seq,
			XSBoolean enable,
			XSString sParam) throws TLException{

		// Same as the all-schedules variant, but only the stored schedule whose non-null ID equals
		// sParam has its status changed.
		QueryRuntime qe = (QueryRuntime)ctx;
		boolean needsWrite = false;

		try { TLSPermission.checkAdminPermission(); } catch (AccessControlException e) { throw new TLSAccessDeniedException(e); }

		if(enable.isEmpty() ) return seq;

		ServerDescriptorHandler descriptorHandler = new ServerDescriptorHandler();
		
		ServerDescriptor xDesc = descriptorHandler.getServerDescriptor();
		ResizingSchedule resizeSchedule = xDesc.getResizeSchedule();

		if(resizeSchedule == null )
			return seq;

		PolicyScheduleType []schedules = resizeSchedule.getSchedule();

		for( int i = 0; i< schedules.length; i++ ) {

			if (enable.getBooleanValue()) {
				//	Activate schedule
				if ((schedules[i].getId() != null) && (schedules[i].getId().equals(sParam.toString()))) {
					if (schedules[i].getStatus().getType() == ScheduleStatusType.INACTIVE_TYPE) {
						schedules[i].setStatus(ScheduleStatusType.ACTIVE);
						needsWrite = true;
					}
				}

				ResizeScheduler.getInstance().activateSchedule(sParam.toString());

			}
			else {
				//	Inactivate schedule
				if ((schedules[i].getId() != null) && (schedules[i].getId().equals(sParam.toString()))) {
					if (schedules[i].getStatus().getType() == ScheduleStatusType.ACTIVE_TYPE) {
						schedules[i].setStatus(ScheduleStatusType.INACTIVE);
						needsWrite = true;
					}
				}
				ResizeScheduler.getInstance().deactivateSchedule(sParam.toString());
			}

		}

		// Disk write happens only when the matching schedule's status actually flipped.
		if (needsWrite) {
			descriptorHandler.writeDescriptorToDisk(qe);
		}

		try{
			resizeSchedule.marshal(new OutputSequenceDocumentHandler(seq));
		}catch(Exception e){
			throw new MarshalFailedException(e);
		}

		return seq;
	}


	/*
	 * This method returns the date and time of the next scheduled resize.
     */
	public static XSDateTime nextScheduledTime(Object ctx, XSDateTime time) throws TLException {
		try { TLSPermission.checkAdminPermission(); } catch (AccessControlException e) { throw new TLSAccessDeniedException(e); }

		// Only a positive timestamp is attached; otherwise the given value is returned as it was
		// passed in.
		long timestamp = ResizeScheduler.getInstance().nextScheduledTime();
		if(timestamp >0) time.attach(timestamp);
		return time;
	}

}
