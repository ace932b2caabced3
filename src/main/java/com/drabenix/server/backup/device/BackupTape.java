/*
 * Loads and exposes the tape set of one named backup or restore. It reads an XML descriptor under
 * the configured Backup Path property and unmarshals it with Castor into a Tapeset. m_validObject
 * records whether a descriptor was loaded. serialize writes the tape set through
 * TapeSetSerializer. cancel loads the descriptor on demand and cancels the last tape's handle if
 * that tape has no result yet.
 */
package com.drabenix.server.backup.device;

import com.drabenix.error.TLException;
import com.drabenix.error.server.TapeLoadException;
import com.drabenix.server.dataobjects.Tape;
import com.drabenix.server.dataobjects.Tapeset;
import com.drabenix.server.jni.JCancel;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.util.io.IO;
import com.drabenix.xml.io.OutputSequence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

import org.exolab.castor.xml.Unmarshaller;

/**
 * BackupTape represents the operation taken on multiple tapes. 
 */
public class BackupTape implements ExecutionUnit
{
	private static final String BACKUP_TAPE_EXTENSION = "_D.xml";
	private static final String RESTORE_TAPE_EXTENSION = "_RD.xml";
	
	protected Tapeset m_tapeset;
	protected String m_backupName;
	private boolean m_validObject;
	private boolean m_isBackup;    /* set to true if this is a backup, false for restore. */
	private CancellationRequest m_cancellationRequest;

	/**
	 * Always treated as a backup, so the "_D.xml" descriptor is read.
	 */
	public BackupTape(String backupName) throws TapeLoadException
	{
		m_validObject=true;
		m_backupName=backupName;
		m_isBackup=true;
		loadTapeDescriptor();
	}
		
	public BackupTape(String backupName, boolean isBackup) throws TapeLoadException
	{
		this(backupName, isBackup, true);
	}

	/**
	 * When loadTape is false no file is read and the object stays invalid until cancel loads the
	 * descriptor.
	 */
	public BackupTape(String backupName, boolean isBackup, boolean loadTape) throws TapeLoadException
	{
		m_backupName=backupName;
		m_isBackup=isBackup;
		if (loadTape)
		{
			m_validObject=true;
			loadTapeDescriptor();
		}
		else
		{
			m_validObject=false;
		}
	}
	
	public void serialize(OutputSequence outputSequence) throws TLException
	{
		new TapeSetSerializer(outputSequence, m_tapeset).serialize();
	}
		
	protected boolean isValid()
	{
		return m_validObject;
	}
	
	protected void loadTapeDescriptor() throws TapeLoadException
	{
		String tapeDescriptorLocation = getTapeDescriptorLocation();
			
		// A missing descriptor is not an error: the object is marked invalid and m_tapeset keeps
		// its previous value, null on a first load.
		if (isTapeSetLocationPresent(tapeDescriptorLocation))
		{
			InputStream in = null;
			try
			{
				in = new FileInputStream(tapeDescriptorLocation);
				// The descriptor is decoded as UTF-8 explicitly, independent of the platform
				// default charset.
				InputStreamReader reader = new InputStreamReader(in, "UTF-8");
				m_tapeset = (Tapeset)Unmarshaller.unmarshal(Tapeset.class, reader);
				in.close();
				m_validObject=true;
			}
			catch (Exception ex)
			{
				// Any failure, whether I/O or XML parsing, surfaces as TapeLoadException.
				throw new TapeLoadException(ex);
			}
			finally
			{
				IO.close(in);
			}
		}
		else
		{
			m_validObject=false;				
		}
	}
	
	
	public String getTapeDescriptorLocation() throws TapeLoadException
	{
    	String tapeName = TLXServer.getTLXProperty("Backup", "Path");
		
		// A missing or empty Path property throws instead of building a relative path.
		if ((tapeName == null) || (tapeName.length() <= 0))
		{
			throw new TapeLoadException();
		}

		// For example Path "/bk" and name "nightly" give "/bk/nightly/nightly_D.xml" for a backup
		// and "/bk/nightly/nightly_RD.xml" for a restore.
		return new StringBuffer(tapeName).
				append("/").
				append(m_backupName).
				append("/").
				append(m_backupName).
				append(m_isBackup?BACKUP_TAPE_EXTENSION:RESTORE_TAPE_EXTENSION).
				toString();			
	
	}
	
	/**
	 * Returns true if the directory Path/name already exists or is created now; false if the
	 * property is unset or creation fails.
	 */
	public boolean makeTapeDescriptorLocation()
	{
		boolean ret=false;
    	String tapeSetPath = TLXServer.getTLXProperty("Backup", "Path");
		
		if ((tapeSetPath != null) && (tapeSetPath.length() >0))
		{
			String tapeSetLocation=tapeSetPath+"/"+m_backupName;
			File dumpfile=new File(tapeSetLocation);
			if (dumpfile.exists() && dumpfile.isDirectory())
			{
				ret = true;
			}
			else
			{
				// mkdir creates only the last level, so the Path directory itself must already
				// exist.
				ret = dumpfile.mkdir();
			}
		}
		return ret;
	}
	
	public Tapeset getTapeset() { return m_tapeset;}
	
	private static boolean isTapeSetLocationPresent(String tapeFile)
	{
		return (new File(tapeFile)).exists();
	}

	@Override
	public final CancellationRequest getCancellationRequest() {
		return m_cancellationRequest;
	}

	@Override
	public com.drabenix.util.StackTraceElement getStackTraceElement() {
		return new com.drabenix.util.StackTraceElement("backup, name = " + m_backupName);
	}

	@Override
	public void describe(Writer writer) throws IOException {
		writer.write("backup, name = ");
		writer.write(m_backupName);
		
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	@Override
	public void cancel(CancellationRequest request) {
		// The request is stored before anything else, so getCancellationRequest returns it even
		// when loading fails and cancel returns early.
		m_cancellationRequest = request;
		/* get the tapeset from the backup's directory */
		if(!m_validObject) {
			//need to parse the tape descriptor.
			try {
				loadTapeDescriptor();
			} catch (TapeLoadException e) {
				return;
			}
		}
		Tapeset tapeSet = getTapeset();
		// Only the last tape is considered; an absent or empty tape set leaves nothing to cancel.
		if(tapeSet != null && tapeSet.getTapeCount() > 0) {
			//only fetch the last tape since that's where the real data is;
			Tape prevTape = tapeSet.getTape(tapeSet.getTapeCount()-1);
			// A tape with a non-null result counts as finished and is not cancelled.
			if(prevTape.getResult() == null) {
				//dont cancel if we are already done.
				JCancel.cancelTape(prevTape.getHandle());
			}
		}
		
	}	
}
