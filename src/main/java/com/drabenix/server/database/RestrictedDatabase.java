package com.drabenix.server.database;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DatabaseReadRestrictedDescriptorException;
import com.drabenix.server.database.filters.PipeOutputStream;
import com.drabenix.server.dataobjects.RestrictedDatabaseDescriptor;
import com.drabenix.server.io.NodeOutputSequenceBridge;
import com.drabenix.server.io.WriterFilter;
import com.drabenix.server.names.Name;
import com.drabenix.util.io.IO;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

import java.io.OutputStreamWriter;

import org.exolab.castor.xml.Marshaller;

/**
 * The RestrictedDatabase class is the readonly version of a Database.  It
 * prohibits methods which may "alter" a Database instead of just providing
 * <i>read</i> access to the data within the database.
 */
public class RestrictedDatabase
{
	/** Database wrapped by this class */
	private final Database m_backingDatabase;
	
	/**
	 * @param database the database to wrap
	 */
	public RestrictedDatabase(Database database)
	{
		m_backingDatabase = database;
	}
	
	/**
	 * retrieves the database name
	 */
	public Name getName()
	{
		return m_backingDatabase.getName();
	}
	
	/**
	 * retrieves the database description
	 */
	public String getDescription()
	{
		return m_backingDatabase.getDescription();
	}
	
	/**
     * Stores all readable database meta info to the OutputSequence
     * sequence.
	 * @param runtime
     * @param sequence
     * @throws TLException
     */
    public void storeAll(QueryRuntime runtime, OutputSequence sequence) throws TLException
    {
        // The descriptor holds only the name and description, which are all this read-only view
        // exposes.
        RestrictedDatabaseDescriptor restrictedDatabaseDescriptor = new RestrictedDatabaseDescriptor();
        restrictedDatabaseDescriptor.setName(this.getName().getName());
        restrictedDatabaseDescriptor.setDescription(this.getDescription());
        
        PipeOutputStream pipe = null;
        
        try
        {
            WriterFilter writerFilter = new WriterFilter(runtime, new NodeOutputSequenceBridge(sequence));
            // The filter reads from its pipe asynchronously, so it has to be started before the
            // marshaller writes into the pipe.
            writerFilter.runAsynchronous();
            
            pipe = writerFilter.getPipeOutputStream();
            
            // The bytes written to the pipe are UTF-16, so the reading side receives UTF-16 text.
            Marshaller marshaller = new Marshaller(new OutputStreamWriter(pipe, "UTF-16"));
            // Marshalled as a fragment without an XML declaration, so the descriptor is added as a
            // node to the sequence.
            marshaller.setMarshalAsDocument(false);
            
            marshaller.marshal(restrictedDatabaseDescriptor);
        }
        catch(Exception e)
        {
            DatabaseReadRestrictedDescriptorException drrde = new DatabaseReadRestrictedDescriptorException(e);
            throw drrde;   
        }
        finally
        {
            // Closing the pipe ends the filter's input. It runs on both success and failure, and
            // pipe is still null if the filter failed before getPipeOutputStream.
            IO.close(pipe);
        }
    }	
}
