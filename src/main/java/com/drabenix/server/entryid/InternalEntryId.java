/*
 * Holds a location inside the repository as three ids (database, collection and document),
 * together with the host, port, user name and password kept by EntryId, and converts between that
 * form and tiginternal URLs. Instances can be built from names, ids, a URL, a resolved external
 * entry id, or a single id whose parent chain is walked upward. The setters keep the levels
 * consistent: an empty collection is filled from the document's parent, and an empty database from
 * the collection's parent. The server, database, collection and parent entry ids are returned as
 * new objects. unmarshall opens the addressed document through its collection and reads it into a
 * Java object.
 */
package com.drabenix.server.entryid;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DataSourceFileReadException;
import com.drabenix.error.server.EmptyCollectionEntryIdException;
import com.drabenix.error.server.EmptyDatabaseEntryIdException;
import com.drabenix.error.server.EntryIdConstructionFailedException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.error.server.ExternalEntryIdResolutionException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.NoParentEntryIdAvailableException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xquery.QueryRuntime;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class to assist in the conversion and retrieval of information from entry id urls.
 * <P>
 *
 */
public class InternalEntryId extends EntryId {

    /**
     * Scheme name handed to EntryId, and used by TIGInternalURLFactory as the protocol of the URLs
     * it builds for this kind of entry id.
     */
    public static final String TIG_INTERNAL_PROTOCOL = "tiginternal";
    /**
     * Each level starts as Id.NO_ID, which marks it as empty; the getters assert these fields are
     * never null, so clear a level with NO_ID and never with null.
     */
    private Id m_databaseId = Id.NO_ID;
    private Id m_collectionId = Id.NO_ID;
    private Id m_documentId = Id.NO_ID;
    
    /**
     * The flag tells EntryId whether the entry id is relative, that is, has no host, port, user
     * name or password.
     */
    protected InternalEntryId(boolean relative) {
        super(TIG_INTERNAL_PROTOCOL, relative);
    }
    
    /**
     * Every constructor chained through this one starts relative, with all three levels empty.
     */
    public InternalEntryId() {
        this(true);
    }

    /**
     * The collection id is created under the database id set just before, so the database has to
     * be set first.
     */
    public InternalEntryId(String aDatabaseName, String aCollectionName)
    	throws IdCreationException { 
    	this();
        setDatabaseId(new DatabaseId(aDatabaseName));
        setCollectionId(new CollectionId(getDatabaseId(), aCollectionName));
    }

	public InternalEntryId(CollectionId aCollectionId) {
    	this();
		
		// Taking the database from the collection's parent keeps the two levels in agreement.
		setDatabaseId(aCollectionId.getParentId());
		setCollectionId(aCollectionId);
	}

    public InternalEntryId(DatabaseId aDatabaseId, CollectionId aCollectionId) {
        this();
        setDatabaseId(aDatabaseId);
        setCollectionId(aCollectionId);
    }

    public InternalEntryId(DatabaseId aDatabaseId, String aCollectionName)
    	throws IdCreationException {
        this();
        setDatabaseId(aDatabaseId);
        setCollectionId(new CollectionId(getDatabaseId(), aCollectionName));
    }

    /**
     * Builds each level's id from the one above it: the database from its name, the collection
     * under that database, then the document under that collection.
     */
    public InternalEntryId(String aDatabaseName, String aCollectionName, String aDocumentName)
    throws IdCreationException{
        this();
        setDatabaseId(new DatabaseId(aDatabaseName));
        setCollectionId(new CollectionId(getDatabaseId(), aCollectionName));
        setDocumentId(new DocumentId(getCollectionId(), aDocumentName));
    }

    public InternalEntryId(DatabaseId aDatabaseId, String aCollectionName, String aDocumentName)
    	throws IdCreationException {
        this();
        setDatabaseId(aDatabaseId);
        setCollectionId(new CollectionId(getDatabaseId(), aCollectionName));
        setDocumentId(new DocumentId(getCollectionId(), aDocumentName));
    }

    /**
     * Create new internal entry id from database, collection, and document names
     * @param aDatabaseId the Database ID
     * @param aCollectionId the collection ID
     * @param aDocumentName the Document Name
     * @throws IdCreationException 
     */
	public InternalEntryId(DatabaseId aDatabaseId,
			CollectionId aCollectionId, String aDocumentName)
    	throws IdCreationException {
		this();
		setDatabaseId(aDatabaseId);
		setCollectionId(aCollectionId);
		setDocumentId(new DocumentId(getCollectionId(), aDocumentName));
	}

    /**
     * aDocumentId is typed as Id so that Id.NO_ID can be passed for a collection-level entry id;
     * setDocumentId asserts that it is a DocumentId or NO_ID.
     */
    public InternalEntryId(DatabaseId aDatabaseId, CollectionId aCollectionId, Id aDocumentId) {
        this();
        setDatabaseId(aDatabaseId);
        setCollectionId(aCollectionId);
        setDocumentId(aDocumentId);
    }

    /**
     * @param aURL the url to convert.
     * @throws EntryIdException 
     */
    public InternalEntryId(URL aURL) throws EntryIdException {
    	this(aURL, true);
    }

    public InternalEntryId(String aSchemaURI) throws EntryIdException,
			MalformedURLException {
    	this(aSchemaURI.startsWith("tig:") ? TIGExternalURLFactory.create(aSchemaURI) : TIGInternalURLFactory.create(aSchemaURI));
	}
    
    public InternalEntryId(String aSchemaURI, boolean aRelativeFlag)
    	throws EntryIdException, MalformedURLException {
    	this(aSchemaURI.startsWith("tig:") ? TIGExternalURLFactory.create(aSchemaURI) : TIGInternalURLFactory.create(aSchemaURI), aRelativeFlag);
    }
    
    public InternalEntryId(URL aURL, boolean aRelativeFlag) throws EntryIdException {
        // The relative flag is applied before the URL is parsed, and aURL must not be null.
        this(aRelativeFlag);
        assert aURL != null;
        populateFromURL(aURL);
    }
    /**
     * @param aExternalEntryId the external entry id to convert into an internal entry id.
     * @throws EntryIdException 
     */
    public InternalEntryId(ExternalEntryId aExternalEntryId) throws EntryIdException {
        this();
        assert aExternalEntryId != null;
        // Connection details are copied before the names are resolved. A failed name lookup is
        // rethrown as ExternalEntryIdResolutionException, which carries the external URL text for
        // its message.
        copyHostPortUserNameAndPasswordFromEntryId(aExternalEntryId);
        try {
            copyDatabaseCollectionAndDocumentFromExternalEntryId(aExternalEntryId);
        } catch (IdLookupException e) {
        	ExternalEntryIdResolutionException exception = new ExternalEntryIdResolutionException(e);
        	exception.setArguments(aExternalEntryId.toUrl().toString());
        	throw exception;
        }
    }
    /**
     * Create an InternalEntryId that points to the parts contained in the id.
     * 
     * @param aId the id of some part of a database repository.
     */
    public InternalEntryId(Id aId) {
    	this();
    	populateFromId(aId);
    }
	
	/**
	 * Walks up the parent chain from aId until Id.NO_ID and stores each id in the field for its
	 * level. Example: a document id is stored in m_documentId; the recursion then goes to its
	 * collection parent, then to the database whose parent is NO_ID, and stops. The fields are
	 * assigned directly, so the setters' fill-in logic is not used.
	 */
	private void populateFromId(Id aId) {
		// This is a reference comparison, so only the shared NO_ID instance ends the recursion.
		if (aId != Id.NO_ID) {
        	if (isDatabaseId(aId)) {
        		m_databaseId = aId;
        	} else if (isCollectionId(aId)) {
        		m_collectionId = aId;
        	} else {
        		m_documentId = aId;
        	}
        	populateFromId(aId.getParentId());
		}
	}

	/**
     * Retrieves the id of the database.
     * 
     * @return the database id.
     */
    public Id getDatabaseId() {
        assert m_databaseId != null;
        return m_databaseId;
    }

    /**
     * @param aDatabaseId the aDatabaseId to set
     */
    public void setDatabaseId(Id aDatabaseId) {
        // Only a DatabaseId or NO_ID is accepted, and this is checked only when assertions are
        // enabled.
        assert aDatabaseId != null;
        assert (aDatabaseId instanceof DatabaseId) || 
        	   Id.NO_ID.equals(aDatabaseId);
        m_databaseId = aDatabaseId;
    }

    /**
     * @return the collectionId
     */
    public Id getCollectionId() {
        assert m_collectionId != null;
        return m_collectionId;
    }

    /**
     * @param aCollectionId the collectionId to set
     */
    public void setCollectionId(Id aCollectionId) {
        assert aCollectionId != null;
        assert (aCollectionId instanceof CollectionId) || 
        	   Id.NO_ID.equals(aCollectionId);
        m_collectionId = aCollectionId;
        // When no database is set, the collection's parent becomes the database; a database that
        // is already set is kept even if it differs.
        setDatabaseFromCollectionParentIfDatabaseEmpty();
    }

    /**
     * @return the documentId
     */
    public Id getDocumentId() {
        assert m_documentId != null;
        return m_documentId;
    }
    
    
    public void bind(CollectionId aCollectionId, String aDocumentName)
    	throws IdCreationException {
    	// The collection is set before the document is created under it; the database is filled
    	// from that collection only if it was empty.
    	setCollectionId(aCollectionId);
    	setDocumentId(new DocumentId(aCollectionId, aDocumentName));
    }

    /**
     * @param aDocumentId the documentId to set
     */
    public void setDocumentId(Id aDocumentId) {
        assert aDocumentId != null;
        assert (aDocumentId instanceof DocumentId) ||
        	   Id.NO_ID.equals(aDocumentId);
        m_documentId = aDocumentId;
        // The order matters here: the collection has to be filled from the document's parent
        // before the database can be filled from that collection's parent.
        setCollectionFromDocumentParentIfCollectionEmpty();
        setDatabaseFromCollectionParentIfDatabaseEmpty();
    }
    
	/**
	 * @return An EntryId that represents just the server.
	 * @throws EntryIdException 
	 */
	public InternalEntryId getEntryIdOfServer() throws EntryIdException {
		// Only host, port, user name and password are copied; all three ids stay NO_ID.
		InternalEntryId server = new InternalEntryId();
		server.copyHostPortUserNameAndPasswordFromEntryId(this);
		return server;
	}
	
    /**
     * @return An EntryId that represents just the database portion of the entry id.
     * @throws EntryIdException 
     */
    public InternalEntryId getEntryIdOfDatabase() throws EntryIdException {
    	// Throws EmptyDatabaseEntryIdException when no database is set, instead of returning an
    	// empty entry id.
    	verifyDatabaseNotEmpty();
        InternalEntryId database = new InternalEntryId();
        database.copyHostPortUserNameAndPasswordFromEntryId(this);
        database.setDatabaseId(this.getDatabaseId());
        return database;
    }
    
    /**
     * @return An EntryId that represents just the collection portion of the entry id.
     * @throws EntryIdException 
     */
    public InternalEntryId getEntryIdOfCollection() throws EntryIdException {
    	// Both checks run before anything is built, so an entry id that lacks a database or a
    	// collection throws rather than returning a partial result.
    	verifyDatabaseNotEmpty();
    	verifyCollectionNotEmpty();
        InternalEntryId collection = new InternalEntryId();
        collection.copyHostPortUserNameAndPasswordFromEntryId(this);
        collection.setDatabaseId(this.getDatabaseId());
        collection.setCollectionId(this.getCollectionId());
        return collection;
    }
    
    /**
     * Creates an InternalEntryId that points to only the database,
     *  collection, and document, without the host, port, user name and password.
     *  Returns this entry id if it is already relative.
     */
    public InternalEntryId getRelativeInternalEntryId() {
    	// A relative entry id is returned as this same instance, so changes made through the
    	// result also change this object.
    	if (this.isRelativeEntryId()) {
    		return this;
    	}
        // The new instance is relative by default and receives only the ids; the connection
        // details are dropped.
        InternalEntryId result = new InternalEntryId();
        result.setDatabaseId(this.getDatabaseId());
        result.setCollectionId(this.getCollectionId());
        result.setDocumentId(this.getDocumentId());
        return result;    		
    }
    
    public boolean representsServerEntryId() {
    	// True when all three levels are NO_ID, whatever the connection details hold.
    	return (databaseIsEmpty() && collectionIsEmpty() && documentIsEmpty());
    }

    /**
     * @return the entry id of the parent for this file.
     * @throws EntryIdException 
     */
    public InternalEntryId getParentEntryId() throws EntryIdException {
        // The checks go from the most specific level down. A document entry id yields its
        // collection entry id, a collection yields its database, and a database yields the server.
        // With no level set, NoParentEntryIdAvailableException is thrown.
        if (representsDocumentEntryId()) {
            return getEntryIdOfCollection();
        } else if (representsCollectionEntryId()) {
            return getEntryIdOfDatabase();
        } else if (representsDatabaseEntryId()) {
            return getEntryIdOfServer();
        } else {
        	throw new NoParentEntryIdAvailableException();
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object anObject) {
        if (anObject == null) {
            return false;
        }
        // Any object that is not an InternalEntryId fails the cast and gives false. Otherwise
        // EntryId's comparison must match before the three ids are compared with equals.
        try {
            InternalEntryId other = (InternalEntryId) anObject;
            if (!super.equals(other)) {
                return false;
            }
            return (getDatabaseId().equals(other.getDatabaseId()) && 
                    getCollectionId().equals(other.getCollectionId()) &&
                    getDocumentId().equals(other.getDocumentId()));
        } catch (ClassCastException e) {
            return false;
        }
    }
    
    public Object clone() {
    	// The copy is built through the setters, starting from a new instance, and the connection
    	// details are copied in. The id objects themselves are shared with the original, not
    	// duplicated.
    	InternalEntryId result = new InternalEntryId();
    	result.copyHostPortUserNameAndPasswordFromEntryId(this);
    	result.setDatabaseId(this.getDatabaseId());
    	result.setCollectionId(this.getCollectionId());
    	result.setDocumentId(this.getDocumentId());
    	return result;
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.entryid.EntryId#getDatabaseComponent()
     */
    protected String getDatabaseComponent() {
        assert m_databaseId != null;
        return m_databaseId.getId();
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.entryid.EntryId#setDatabaseComponent(java.lang.String)
     */
    protected void setDatabaseComponent(String aDatabaseName) throws EntryIdException {
        assert aDatabaseName != null;
        // The field is assigned directly without filling any other level; collection and document
        // components set afterwards are created under this id.
        m_databaseId = new DatabaseId(aDatabaseName);
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.entryid.EntryId#getCollectionComponent()
     */
    public String getCollectionComponent() {
        assert m_collectionId != null;
        return m_collectionId.getId();
    }

    protected void setCollectionComponent(String aCollectionName) throws EntryIdException {
        assert aCollectionName != null;
        // The database component must be set first, because the collection id is created under it.
        // An IdCreationException is wrapped in EntryIdConstructionFailedException.
        assert !Id.NO_ID.equals(m_databaseId);
        try {
        	m_collectionId = new CollectionId(m_databaseId, aCollectionName);
		} catch (IdCreationException e) {
			throw new EntryIdConstructionFailedException(e);
		}
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.entryid.EntryId#getDocumentComponent()
     */
    public String getDocumentComponent() {
        assert m_documentId != null;
        return m_documentId.getId();
    }

    public void setDocumentComponent(String aDocumentName) throws EntryIdException {
        assert aDocumentName != null;
        // The collection component must be set first, because the document id is created under
        // m_collectionId.
        assert !Id.NO_ID.equals(m_collectionId);
        try {
        	m_documentId = new DocumentId(m_collectionId, aDocumentName);
		} catch (IdCreationException e) {
			throw new EntryIdConstructionFailedException(e);
		}
    }
    
    /**
     * Only the most specific name present is looked up. A document name's parents supply the
     * collection and database; a collection name's parent supplies the database; otherwise only
     * the database name is resolved. The wildcard-collection flag is copied only in the document
     * case.
     */
    private void copyDatabaseCollectionAndDocumentFromExternalEntryId(ExternalEntryId aExternalEntryId)
        throws IdLookupException {
        // If we have a fully qualified name, then lookup the document
        if (!Name.NO_NAME.equals(aExternalEntryId.getDocumentName())) {
            m_documentId = aExternalEntryId.getDocumentName().getAssociatedId();
            m_collectionId = m_documentId.getParentId();
            m_databaseId = m_collectionId.getParentId();
            m_isWildcardCollection = aExternalEntryId.isWildcardCollection();
        } else if (!Name.NO_NAME.equals(aExternalEntryId.getCollectionName())) {
            m_documentId = Id.NO_ID;
            m_collectionId = aExternalEntryId.getCollectionName().getAssociatedId();
            m_databaseId = m_collectionId.getParentId();
        } else {
            m_documentId = Id.NO_ID;
            m_collectionId = Id.NO_ID;
            m_databaseId = aExternalEntryId.getDatabaseName().getAssociatedId();
        }
        
        // The additional info is carried over in every branch.
        m_entryIdAdditionalInfo = aExternalEntryId.m_entryIdAdditionalInfo;
    }

    private void setDatabaseFromCollectionParentIfDatabaseEmpty() {
        assert m_collectionId != null;
        if (Id.NO_ID.equals(m_databaseId)) {
            m_databaseId = m_collectionId.getParentId();
        }
    }

    private void setCollectionFromDocumentParentIfCollectionEmpty() {
        assert m_documentId != null;
        // Only an empty collection is replaced, so a collection that was set explicitly is kept
        // even when it is not the document's parent.
        if (collectionIsEmpty()) {
            m_collectionId = m_documentId.getParentId();
        }
    }

    private boolean databaseIsEmpty() {
        return Id.NO_ID.equals(getDatabaseId());
    }
    
    private boolean collectionIsEmpty() {
        return Id.NO_ID.equals(getCollectionId());
    }
    
    private boolean documentIsEmpty() {
        return Id.NO_ID.equals(getDocumentId());
    }

	private void verifyDatabaseNotEmpty() throws EntryIdException {
		if (databaseIsEmpty()) {
			throw new EmptyDatabaseEntryIdException();
		}
	}
    
	private void verifyCollectionNotEmpty() throws EntryIdException {
		if (collectionIsEmpty()) {
			throw new EmptyCollectionEntryIdException();
		}
	}

	public boolean representsCollectionEntryId() {
	    boolean result = false;

	    // True when no document component is reported and the collection component's text differs
	    // from that of Id.NO_ID.
	    if (!representsDocumentEntryId() && getCollectionComponent() != null) {  
	        result = !getCollectionComponent().equals(Id.NO_ID.getId());
	    }

	    return result;
	}

	public boolean representsDatabaseEntryId() {
	    boolean result = false;
	    // Document and collection are tested first so that only the most specific level counts;
	    // after that, the database text must differ from NO_ID's.
	    if (!representsDocumentEntryId() && 
	        !representsCollectionEntryId() && 
	        getDatabaseComponent() != null) {
	        
	        result = !getDatabaseComponent().equals(Id.NO_ID.getId());
	    }
	    return result;
	}
	
	public boolean representsDocumentEntryId() {
	    // The result depends only on whether the document component is null, unlike the collection
	    // and database checks, which compare against NO_ID's text.
	    return getDocumentComponent() != null;
	}
	
    public String toString() {
    	return toUrl().toString();
    }
    
    private static boolean isDatabaseId(Id anId) {
    	// A parent that is the NO_ID instance marks a database id; populateFromId tests this
    	// before the CollectionId check.
    	return (anId.getParentId() == Id.NO_ID);
    }

    private static boolean isCollectionId(Id anId) {
    	return anId instanceof CollectionId;
    }
    
    public <T> T unmarshall(Class<T> clazz) throws DataSourceFileReadException {
    	// Uses the ServerRuntime singleton as the query runtime.
    	return unmarshall(ServerRuntime.getInstance(), clazz);
    }
    
    public <T> T unmarshall(QueryRuntime runtime, Class<T> clazz) throws DataSourceFileReadException {
    	// Uses the Server's class loader to resolve clazz.
    	return unmarshall(runtime, clazz, Server.getInstance().getClassLoader());
    }
    
    public <T> T unmarshall(QueryRuntime runtime, Class<T> clazz, ClassLoader classLoader) throws DataSourceFileReadException {
    	DataSourceFile dsf = null;
    	try {
    		// The file is closed in finally whether unmarshalling succeeds or throws, and any
    		// TLException from opening or reading becomes a DataSourceFileReadException.
    		dsf = CollectionInstanceFactory.getCollection(getCollectionId()).openFile(runtime, getDocumentId());
			return dsf.unmarshall(runtime, clazz, classLoader, false);
    	} catch (TLException e) {
    		throw new DataSourceFileReadException(e);
    	} finally {
			if (dsf != null) {
				dsf.close(runtime);
			}
    	}
    }
}
