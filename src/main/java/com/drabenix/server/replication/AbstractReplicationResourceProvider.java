/*
 * Holds an input sequence of replication data for a query runtime, built either from a single
 * resource named by a URN or from all current redo log files. Both paths parse the data as binary
 * through a BinaryParserFactory with automatic content type, and each call replaces the previous
 * sequence. Publisher mode is checked at construction and again on every provide call.
 */
package com.drabenix.server.replication;

import com.drabenix.error.TLException;
import com.drabenix.error.server.ServerPublisherModeRequiredException;
import com.drabenix.server.Server;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.streaming.BinaryParserFactory;
import com.drabenix.xquery.streaming.ParserProvider;
import com.drabenix.xquery.streaming.XMLInputSequence;
import com.drabenix.xquery.streaming.protocol.file.FileDescriptor;

/**
 * Provides replication resources as an input sequence; usable only in publisher mode.
 */
public abstract class AbstractReplicationResourceProvider {
	
	protected static final CharArrayReference BINARY = new CharString("binary");
	
	private InputSequence m_inputSequence;
	
	protected AbstractReplicationResourceProvider() throws ServerPublisherModeRequiredException {
		assertPublisherMode();
		
		// Starts empty, so getInputSequence returns a usable sequence before any provide call.
		m_inputSequence = EmptySequence.getInstance();
	}
	
	public void provide(QueryRuntime runtime, 
            			CharArrayReference urn) throws TLException {
		
		assertPublisherMode();
       	FileDescriptor fileDescriptor = new FileDescriptor(urn);
       	
       	// The runtime's virtual queriable must carry a GenericSchemaDefinition, or the cast fails.
       	m_inputSequence = new XMLInputSequence(
        		runtime, 
        		(GenericSchemaDefinition) runtime.getVirtualQueriable().getSchemaDefinition(), 
        		new ParserProvider(BINARY, fileDescriptor, new BinaryParserFactory()), 
        		fileDescriptor, 
        		ContentType.AUTO);
	}
	
	public void provide(QueryRuntime runtime) throws TLException {
		assertPublisherMode();
       	// The descriptor spans every file the redo log handler currently reports.
       	FileDescriptor fileDescriptor = new FileDescriptor(RedoLogManager.getInstance().getRedoLog().getRedoLogHandler().getRedoLogFiles());
       	
       	m_inputSequence = new XMLInputSequence(
        		runtime, 
        		(GenericSchemaDefinition) runtime.getVirtualQueriable().getSchemaDefinition(), 
        		new ParserProvider(BINARY, fileDescriptor, new BinaryParserFactory()), 
        		fileDescriptor, 
        		ContentType.AUTO);
	}
	
	public InputSequence getInputSequence() {
		return m_inputSequence;
	}
	
	/**
	 * Throws ServerPublisherModeRequiredException whenever the server is not a publisher.
	 */
	protected static void assertPublisherMode() throws ServerPublisherModeRequiredException {
		if (!Server.isPublisher()) {
			throw new ServerPublisherModeRequiredException();
		}
	}
}
