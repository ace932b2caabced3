/*
 * Replays index redo log entries by turning the entry's operation type into one replay step. Path
 * and node-number index create and drop steps build a tlx custom function. They fill its
 * positional parameters from the header and run it against the caller's query runtime. Full-text
 * create, drop and pattern-add steps call FullTextIndexFunctions under the server runtime instead.
 * Each step casts the inherited header to the header class its operation needs, so the operation
 * type and the header class must agree or the cast throws a ClassCastException, which is not a
 * TLException and so is not rewrapped.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToProcessRedoException;
import com.drabenix.error.server.IndexRedoLogProcessorException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.customfunction.tlx.CreateTLIndex;
import com.drabenix.server.customfunction.tlx.CreateTLIndexFromPath;
import com.drabenix.server.customfunction.tlx.DropTLIndex;
import com.drabenix.server.customfunction.tlx.DropTLIndexFromPath;
import com.drabenix.server.index.FullTextIndexFunctions;
import com.drabenix.server.index.fulltext.FullTextIndex;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.AbstractRedoLogEntryHeader;
import com.drabenix.server.replication.redo.header.FullTextIndexRedoHeader;
import com.drabenix.server.replication.redo.header.TLXIndexRedoHeader;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharString;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;

/** 
 * The class for the index operation redo log processor.
 */
public class TLXIndexRedoLogProcessor extends AbstractRedoLogProcessor 
{

    /**
     * Constructor for TLXIndexRedoLogProcessor.
     * @param aStatement the statement
     * @param header The redo log entry header
     */
    public TLXIndexRedoLogProcessor(String aStatement, AbstractRedoLogEntryHeader header)
    {
        super(aStatement, header);
    }

    /**
     * @see com.drabenix.server.replication.redo.processor.AbstractRedoLogProcessor#execute(QueryRuntime)
     */
    public void execute(QueryRuntime queryRuntime)
    throws TLException
    {
        try
        {
            switch (m_operationType)
            {
                case RedoConstants.CREATE_BY_PATH: // create index by path
                    {
                        createByPath(queryRuntime);
                        break;
                    }
                case RedoConstants.CREATE_BY_NODE_NUMBER: // create index by node number
                    {
                        createByNodeNumber(queryRuntime);
                        break;
                    }
                case RedoConstants.DELETE_BY_PATH: // drop index by path
                    {
                        dropByPath(queryRuntime);
                        break;
                    }
                case RedoConstants.DELETE_BY_NODE_NUMBER: // drop index by node number
                    {
                        dropByNodeNumber(queryRuntime);
                        break;
                    }
                case RedoConstants.CREATE_FULL_TEXT:
                    {
                        createFullTextIndex();
                        break;
                    }
                case RedoConstants.DROP_FULL_TEXT:
                    {
                        dropFullTextIndex();
                        break;
                    }
                case RedoConstants.ADD_FULL_TEXT_PATTERN:
                    {
                        addFullTextIndexPattern();
                        break;
                    }
                default:
                    {
                        // With assertions enabled this throws an AssertionError, which is an Error
                        // rather than a TLException and so passes the catch below untouched.
                        // Without assertions the operation type is attached as a decimal string,
                        // so an unknown type 42 gives the argument "42".
                        assert false : "warning: unrecognized the index operation type: " + m_operationType;
                        UnableToProcessRedoException ue = new UnableToProcessRedoException();
                        ue.setArguments(Integer.toString(m_operationType));
                        throw ue;
                    }
            }
        }
        catch (TLException te)
        {
            // Failures from a path or node number operation are rewrapped so that the error names
            // the collection URI and node number of the entry; other failures pass through as is.
            if (!(m_logEntryHeader instanceof TLXIndexRedoHeader))
            {
                throw te;
            }
            IndexRedoLogProcessorException ex = new IndexRedoLogProcessorException(te);
            // Both arguments are read back from the same header, so a path-based entry reports
            // whatever node number its header carries.
            ex.setArguments(getCollectionUri(),getNodeNumber());
            throw ex;
        }
    }

    /**
     * Drops the full-text index of the collection named by the URI in the header, under the server
     * runtime, in the session context the module's begin gives a call.
     */
    private void dropFullTextIndex() throws TLException {
        FullTextIndexRedoHeader header = ((FullTextIndexRedoHeader)m_logEntryHeader);
        // A freshly built FullTextIndexFunctions is used only for its begin call, which supplies
        // the context object dropIndex takes. The collection here comes from the header's URI,
        // whereas the create and pattern steps look it up by the internal entry id.
        FullTextIndexFunctions.dropIndex
        (
            new FullTextIndexFunctions(new CharString(""), null).begin(ServerRuntime.getInstance(), null, null),
            new XSString(header.getCollectionUri())
        );
    }

    /**
     * Recreates the full-text index on the collection found through the internal entry id's
     * collection id, not through a URI. Language and pattern are each wrapped in a CharString only
     * when the header has them, and null is passed otherwise. Stemming and minimum word length go
     * straight from the header into the new FullTextIndex, and the trailing true is passed
     * unchanged to createIndexHelper.
     */
    private void createFullTextIndex() throws TLException {
        FullTextIndexRedoHeader header = ((FullTextIndexRedoHeader)m_logEntryHeader);
        Collection collection = CollectionInstanceFactory.getCollection(getInternalEntryId().getCollectionId());

        String language = header.getLanguage();
        String pattern = header.getPattern();
        
        FullTextIndexFunctions.createIndexHelper
        (
            ServerRuntime.getInstance(),
            collection,
            new FullTextIndex(language!=null? new CharString(language) : null, header.isWithStemming(), header.getMinWordLength()),
            pattern!=null? new CharString(pattern): null,
            true
        );                
    }

    /**
     * CreateTLIndexFromPath takes positional parameters: collection URI at 0, full path at 1, then
     * the flags. The method always returns true, and execute ignores the value.
     */
    private boolean createByPath(QueryRuntime queryRuntime) throws TLException {
        TLXIndexRedoHeader header = ((TLXIndexRedoHeader)m_logEntryHeader);
        CreateTLIndexFromPath createByPath = new CreateTLIndexFromPath();
        createByPath.addStringParameter(queryRuntime,0,header.getCollectionUri());
        createByPath.addStringParameter(queryRuntime,1,header.getFullPath());
        
        // untyped indexes carry an explicit index type before the flags
        if (header.isUntyped())
        {        	
        	createByPath.addStringParameter(queryRuntime,2,header.getIndexType());
        	createByPath.addBooleanParameter(3,header.isSynch());
        	createByPath.addBooleanParameter(4,header.isUnique());
        }
        else
        {
        	// With no index type, synch and unique shift down one place. Untyped gives 2=type,
        	// 3=synch, 4=unique, while typed gives 2=synch, 3=unique.
        	createByPath.addBooleanParameter(2,header.isSynch());
        	createByPath.addBooleanParameter(3,header.isUnique());
        }
        
        // Output goes to the shared NullOutputSequence instance, and the replay relies only on the
        // function's side effect on the index.
        createByPath.execute(queryRuntime,NullOutputSequence.getInstance());
        return true;
    }

    /**
     * Adds the header's pattern to the collection found by the entry's collection id. The raw
     * String is passed as is, unlike createFullTextIndex, which wraps the pattern in a CharString
     * and allows it to be null.
     */
    private void addFullTextIndexPattern() throws TLException {        
        FullTextIndexRedoHeader header = ((FullTextIndexRedoHeader)m_logEntryHeader);

        Collection collection = CollectionInstanceFactory.getCollection(getInternalEntryId().getCollectionId());
        FullTextIndexFunctions.addIndexPattern
        (
            ServerRuntime.getInstance(),
            collection, 
            header.getPattern()
        );        
    }

    /**
     * Identifies the target node by number: URI at 0, node number at 1, then the canonical, synch
     * and unique flags at 2 to 4.
     */
    private boolean createByNodeNumber(QueryRuntime queryRuntime) throws TLException {
        TLXIndexRedoHeader header = ((TLXIndexRedoHeader)m_logEntryHeader);
        CreateTLIndex customFunction = new CreateTLIndex();
        customFunction.addStringParameter(queryRuntime,0,header.getCollectionUri());
        customFunction.addIntParameter(1,header.getNodeNumber());
        customFunction.addBooleanParameter(2,header.isCanonical());
        customFunction.addBooleanParameter(3,header.isSynch());
        customFunction.addBooleanParameter(4,header.isUnique());        
        customFunction.execute(queryRuntime,NullOutputSequence.getInstance());
        return true;
    }

    /**
     * Unlike the create functions, the drop functions receive the query runtime at construction as
     * well as at execute.
     */
    private boolean dropByPath(QueryRuntime queryRuntime) throws TLException {
        TLXIndexRedoHeader header = ((TLXIndexRedoHeader)m_logEntryHeader);
        DropTLIndexFromPath dropByPath = new DropTLIndexFromPath(queryRuntime);
        dropByPath.addStringParameter(queryRuntime,0,header.getCollectionUri());
        dropByPath.addStringParameter(queryRuntime,1,header.getFullPath());        
        dropByPath.execute(queryRuntime,NullOutputSequence.getInstance());
        return true;
    }

    /**
     * Dropping needs only the collection URI and the node number, with no flag parameters.
     */
    private boolean dropByNodeNumber(QueryRuntime queryRuntime) throws TLException {
        TLXIndexRedoHeader header = ((TLXIndexRedoHeader)m_logEntryHeader);
        DropTLIndex customFunction = new DropTLIndex(queryRuntime);
        customFunction.addStringParameter(queryRuntime,0,header.getCollectionUri());
        customFunction.addIntParameter(1,header.getNodeNumber());               
        customFunction.execute(queryRuntime,NullOutputSequence.getInstance());
        return true;
    }

    /**
     * Used only in execute's catch, after the instanceof check there has confirmed the header
     * type, so the cast succeeds on that path.
     */
    private String getCollectionUri()
    {
        return ((TLXIndexRedoHeader)m_logEntryHeader).getCollectionUri();
    }

    private int getNodeNumber()
    {
        return ((TLXIndexRedoHeader)m_logEntryHeader).getNodeNumber();
    }

}
