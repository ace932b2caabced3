package com.drabenix.server.backup.device;

import com.drabenix.error.TLException;
import com.drabenix.error.server.TapeLoadException;
import com.drabenix.server.io.NoSetCompleteOutputSequenceDecorator;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.xml.io.OutputSequence;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A container of BackupTape list. This BackupTapeList is specialized to be used in
 * the backup type operations with devices. The backups/restores currently are performed
 * on multiple physical devices. The information of every tape involve by the operation
 * is kept in a BackupTapeList.
 * @see com.drabenix.server.backup.device.BackupTape
 */
public class BackupTapeList
{		
	protected OutputSequence m_noSetCompleteOutputSequence;  //this version of outputsequencer will not send the setComplete
	private String m_tapePath;
	protected List<BackupTape> m_tapeList;
	
	/**
	 * Leaves every field null for subclasses that set them up themselves.
	 */
	protected BackupTapeList()
	{		
	}
	
	public BackupTapeList(OutputSequence serializer) throws TLException
	{
		m_tapeList=new ArrayList<BackupTape>();
		m_tapePath = TLXServer.getTLXProperty("Backup", "Path");
		m_noSetCompleteOutputSequence = new NoSetCompleteOutputSequenceDecorator(serializer);

		load();
	}
	
	/**
	 * Tapes without a descriptor file are skipped. The decorator keeps each tape's output from
	 * completing the shared sequence.
	 */
	public void serialize() throws TLException
	{
		for (BackupTape tape : m_tapeList)
		{
			if (tape.isValid())
			{
				tape.serialize(m_noSetCompleteOutputSequence);
			}
		}
	}
	
	/**
	 * Every entry under Path becomes a BackupTape, plain files included. An entry without a
	 * descriptor just becomes invalid, but a descriptor that fails to parse aborts the whole load.
	 */
	protected void load() throws TapeLoadException
	{
		String[] availableDirs = getAllBackupDirectoryNames();
	
		for (int index = 0; index < availableDirs.length; index++)
		{					
			m_tapeList.add(new BackupTape(availableDirs[index]));
		}	
	}
	
	/**
	 * A Path that is missing or not a directory gives an empty list.
	 */
	private String[] getAllBackupDirectoryNames()
	{
		String[] allDirs;
		File baseDir = new File(m_tapePath);

		if (baseDir.isDirectory())
		{
			allDirs = baseDir.list();
		}
		else
		{
			allDirs = new String[0];
		}
		 	
		return allDirs;	
	}	
}
