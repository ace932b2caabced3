package com.drabenix.server.entryid;

import com.drabenix.error.TLException;
import com.drabenix.error.server.EntryIdConstructionFailedException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.error.server.InternalToExternalEntryIdConversionFailedException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.NameLookupException;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.names.CollectionNameInstanceFactory;
import com.drabenix.server.names.DatabaseName;
import com.drabenix.server.names.DatabaseNameInstanceFactory;
import com.drabenix.server.names.DocumentName;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;

import java.net.URL;

/**
 * Provides an API for concatenating and decomposing Tig archive addresses.
 * <p>
 * The following are examples of valid entry id strings.  Note that the host part can be
 * left out:<br><pre>
 *    tig://localhost:<i>port</i>/<i>database</i>/<i>collection</i>/<i>document</i></pre>
 */
public class ExternalEntryId extends EntryId
{
    /**
     * protocol string for the archive URL
     */
    public static final String TIG_PROTOCOL = "tig";

    /**
     * The composite names are not final because they may be replaced if the EntryId in question is transient.
     * These values should default to NO_NAME.
     */
    private Name m_databaseName;
    private Name m_collectionName;
    private Name m_documentName;

    /**
     * Default CTOR. Users should use the empty arguement CTOR.
     *
     */
    private ExternalEntryId(final boolean enforceProtocol)
    {
        super(TIG_PROTOCOL, enforceProtocol);

        m_databaseName = Name.NO_NAME;
        m_collectionName = Name.NO_NAME;
        m_documentName = Name.NO_NAME;
    }

    /**
     * Empty CTOR.
     */
    public ExternalEntryId()
    {
        this(true);
    }

    /**
     * CTOR.  Constructs this instance of ExternalEntryId by parsing the given pUrl parameter.
     * @param pUrl the URL to parse.
     * @throws EntryIdException in case of error.
     */
    public ExternalEntryId(final URL pUrl)
        throws EntryIdException
    {
        this();

        assert pUrl != null;

        populateFromURL(pUrl);
    }

    /**
     * CTOR.  Constructs this instance of ExternalEntryId by parsing the given pUrl parameter.
     * @param pUrl the URL to parse.
     * @param enforceProtocol true if the protocol of that entryid is enforced.
     * @throws EntryIdException in case of error.
     */
    public ExternalEntryId(final URL pUrl, final boolean enforceProtocol)
        throws EntryIdException
    {
        this(enforceProtocol);

        assert pUrl != null;

        populateFromURL(pUrl);
    }

    public ExternalEntryId(final QueryRuntime context, final CharArrayReference uri)
        throws EntryIdException, TLException
    {
        this(context, uri.toString());
    }

    public ExternalEntryId(final QueryRuntime context, final String uri)
        throws EntryIdException, TLException
    {
        this(TIGExternalURLFactory.newURL(resolve(context, uri)));
    }

    /**
     * CTOR.  Constructs an external entry id from the given internal one.
     * @param internalId Id to convert to from an external entry id.
     * @throws EntryIdException if there is a problem with parsing the internal id.
     */
    public ExternalEntryId(final InternalEntryId internalId)
        throws EntryIdException
    {
        this();

        assert internalId != null;

        copyHostPortUserNameAndPasswordFromEntryId(internalId);

        try
        {
            copyDatabaseCollectionAndDocumentFromInternalEntryId(internalId);
        }
        catch (NameLookupException ex)
        {
            InternalToExternalEntryIdConversionFailedException e =
                new InternalToExternalEntryIdConversionFailedException(ex);
            e.setArguments(internalId.toUrl().toString());
            throw e;
        }
    }

    /**
     * Normalizes tig entry id string.
     * <br>Removes the authority if it is empty or "localhost"
     * <br>Truncates anything after the first two path components
     * @param pString a tig entry string 
     * @return a normalized tig entry id string
     */
    static public CharArrayReference normalize(final CharArrayReference pString)
    {
        if (pString == null) return null;

        final int len = pString.length();

        // <protocol>://[<user>[:<password>]@]<host>[:<port>]/<part1>/<part2>/...

        final int afterProt = pString.indexOf(':');

        assert afterProt > 0;
        assert afterProt + 2 < len;
        assert pString.charAt(afterProt + 1) == '/';
        assert pString.charAt(afterProt + 2) == '/';

        // [afterProt+3 : afterAuth) -> user:pass@host:port

        final int afterAuth = pString.indexOf('/', afterProt + 3);

        final int afterColl = pString.indexOf('/', afterAuth + 1);

        final int afterDoc = (afterColl < 0)? len : pString.indexOf('/', afterColl + 1);

        // end of the retained path
        final int afterAt = (afterDoc < 0)? len : afterDoc;

        final CharArrayReference result; // result string
        if (afterAuth == afterProt + 3 ||
            Strings.equalsSubsequence(pString, afterProt+3, afterAuth, "localhost"))
        { // no authority or authority = local host: drop it
            result = new UnsyncStringBuffer(len - (afterAuth-afterProt-3))
                  .append(pString, 0, afterProt+3)    // tig://
                  .append(pString, afterAuth, afterAt-afterAuth);  // /part1/part2
        }
        else
        { // truncated
            result = pString.getSubSequence(0, afterAt);
        }

        return result;
    }

    /**
     * Returns the m_databaseName.
     * @return the m_databaseName.
     */
    public Name getDatabaseName()
    {
        return m_databaseName;
    }

    /**
     * Sets the m_databaseName.
     * @param name The m_databaseName to set.
     */
    public void setDatabaseName(final Name name)
    {
        assert name != null;
        assert name instanceof DatabaseName || Name.NO_NAME.equals(name);

        m_databaseName = name;
    }

    /**
     * Returns the m_collectionName
     * @return The m_collectionName.
     */
    public Name getCollectionName()
    {
        return m_collectionName;
    }

    /**
     * Sets the m_collectionName and tries to derive the parent, database name, if the database name is empty.
     * @param name The m_collectionName to set.
     */
    public void setCollectionName(final Name name)
    {
        assert name != null;
        assert name instanceof CollectionName || Name.NO_NAME.equals(name);

        m_collectionName = name;

        setDatabaseFromCollectionParentIfDatabaseEmpty();
    }

    /**
     * Creates an ExternalEntryId with only the database and collection
     * components of this ExternalEntryId.
     * @return an instance of ExternalEntryId with only the database and
     * collection components.
     * 
     * @throws EntryIdException
     */
    public ExternalEntryId getEntryIdOfCollection() throws EntryIdException
    {
        ExternalEntryId entryId = new ExternalEntryId();
        entryId.copyHostPortUserNameAndPasswordFromEntryId(this);

        entryId.setDatabaseName(getDatabaseName());
        entryId.setCollectionName(getCollectionName());

        return entryId;
    }

    /**
     * @return the document name
     */
    public Name getDocumentName()
    {
        return m_documentName;
    }

    /**
     * Sets the m_documentName and tries to derive the parent, collection, and database, if
     * the collection or database is empty.
     * @param name The m_documentName to set.
     */
    public void setDocumentName(final Name name)
    {
        assert name != null;
        assert name instanceof DocumentName || Name.NO_NAME.equals(name);

        m_documentName = name;

        setCollectionFromDocumentParentIfCollectionEmpty();
        setDatabaseFromCollectionParentIfDatabaseEmpty();
    }

    /**
     * Whether this entry id represents a collection.
     * @return true if this entry id represents a collection, false otherwise.
     */
    public boolean representsCollectionEntryId()
    {
        boolean ind = false;

        if (!representsDocumentEntryId() && getCollectionComponent() != null)
        {
            ind = !getCollectionComponent().equals(Name.NO_NAME.getName());
        }

        return ind;
    }

    public boolean representsDatabaseEntryId()
    {
        boolean ind = false;

        if (!representsDocumentEntryId()
            && !representsCollectionEntryId()
            && getDatabaseComponent() != null)
        {
            ind = !getDatabaseComponent().equals(Name.NO_NAME.getName());
        }

        return ind;
    }

    /**
     * Whether or not this entry id represents a document.
     * @return true if this entry id represents a document, false otherwise.
     */
    public boolean representsDocumentEntryId()
    {
        return (getDocumentComponent() != null);
    }

    /**
     * Converts the entry id information to an URI string.
     * @return the entry id's string.
     */
    @Override
    public String toString()
    {
        return toUrl().toString();
    }

    /**
     * Determines whether this instance is equal to another one.
     * @param obj the object to compare to.
     * @return true if this object is the same as the obj argument; false otherwise.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        try
        {
            ExternalEntryId entryId = (ExternalEntryId)obj;

            if (!super.equals(entryId))
            {
                return false;
            }

            return (getDatabaseName().equals(entryId.getDatabaseName()) &&
                    getCollectionName().equals(entryId.getCollectionName()) &&
                    getDocumentName().equals(entryId.getDocumentName()));
        }
        catch (ClassCastException e)
        {
            return false;
        }
    }

    /**
     * Create and return a copy of this object.
     *
     * @return  a clone of this instance.
     *
     */
    @Override
    public Object clone()
    {
        ExternalEntryId entryId = new ExternalEntryId();
        entryId.copyHostPortUserNameAndPasswordFromEntryId(this);

        entryId.setDatabaseName(getDatabaseName());
        entryId.setCollectionName(getCollectionName());
        entryId.setDocumentName(getDocumentName());

        return entryId;
    }

    /**
     * Gets the database component as string.
     * @return database component name.
     */
    @Override
    protected String getDatabaseComponent()
    {
        return m_databaseName.getName();
    }

    /**
     * Sets the database component as string.
     * @param databaseName name of database component.
     * @throws EntryIdException in case of error.
     */
    @Override
    protected void setDatabaseComponent(final String databaseName) throws EntryIdException
    {
        assert databaseName != null;

        DatabaseNameInstanceFactory factory = DatabaseNameInstanceFactory.getInstance();
        m_databaseName = factory.getName(databaseName);
    }

    /**
     * Gets the collection component as string.
     * @return collection component name.
     */
    @Override
    protected String getCollectionComponent()
    {
        return m_collectionName.getName();
    }

    /**
     * Sets the collection component as string.
     * @param collectionName name of collection component.
     * @throws EntryIdException in case of error.
     */
    @Override
    protected void setCollectionComponent(final String collectionName) throws EntryIdException
    {
        assert collectionName != null;

        try
        {
            CollectionNameInstanceFactory.getInstance();
            m_collectionName = CollectionNameInstanceFactory.getName(m_databaseName, collectionName);
        }
        catch (NameCreationException e)
        {
            throw new EntryIdConstructionFailedException(e);
        }
    }

    /**
     * Gets the document component as string.
     * @return document component name.
     */
    @Override
    protected String getDocumentComponent()
    {
        return m_documentName.getName();
    }

    /**
     * Sets the document component as string.
     * @param documentName name of document component.
     * @throws EntryIdException in case of error.
     */
    @Override
    protected void setDocumentComponent(final String documentName) throws EntryIdException
    {
        assert documentName != null;

        try
        {
            m_documentName = new DocumentName(m_collectionName, documentName);
        }
        catch (NameCreationException e)
        {
            throw new EntryIdConstructionFailedException(e);
        }
    }

    /**
     * Copies the database name, collecion name, and document name from an internal entry id's
     * database, collectuin, anad doc id's associated names
     * @param internalEntryId internal entry id to copy names from.  Cannot be null.
     * @throws NameLookupException if a name cannot be found for one of the ids in internalEntryId.
     */
    private void copyDatabaseCollectionAndDocumentFromInternalEntryId(final InternalEntryId internalEntryId)
        throws NameLookupException
    {
        if (!Id.NO_ID.equals(internalEntryId.getDocumentId()))
        {
            m_documentName = internalEntryId.getDocumentId().getAssociatedName();
            m_collectionName = m_documentName.getParentName();
            m_databaseName = m_collectionName.getParentName();

            m_isWildcardCollection = internalEntryId.isWildcardCollection();
        }
        else if (!Id.NO_ID.equals(internalEntryId.getCollectionId()))
        {
            m_documentName = Name.NO_NAME;
            m_collectionName = internalEntryId.getCollectionId().getAssociatedName();
            m_databaseName = m_collectionName.getParentName();
        }
        else
        {
            m_documentName = Name.NO_NAME;
            m_collectionName = Name.NO_NAME;
            m_databaseName = internalEntryId.getDatabaseId().getAssociatedName();
        }
    }

    /**
     * Checks to see if the database component of this name is empty, of type <code>Name.NO_NAME</code>.
     * @return true if the database name is <code>Name.NO_NAME</code>, false otherwise.
     */
    private boolean databaseIsEmpty()
    {
        return Name.NO_NAME.equals(getDatabaseName());
    }

    /**
     * Checks to see if the collection component of this name is empty, of type <code>Name.NO_NAME</code>.
     * @return true if the collection name is <code>Name.NO_NAME</code>, false otherwise.
     */
    private boolean collectionIsEmpty()
    {
        return Name.NO_NAME.equals(getCollectionName());
    }

    /**
     * Sets this external entry id's database component from the parent name of the collection
     * if the database name is empty.
     */
    private void setDatabaseFromCollectionParentIfDatabaseEmpty()
    {
        if (databaseIsEmpty())
        {
            m_databaseName = m_collectionName.getParentName();
        }
    }

    /**
     * Sets this external entry id's collection component from the parent name of the document
     * if the collection name is empty.
     */
    private void setCollectionFromDocumentParentIfCollectionEmpty()
    {
        if (collectionIsEmpty())
        {
            m_collectionName = m_documentName.getParentName();
        }
    }

    private static String resolve(final QueryRuntime context, final String uri)
        throws TLException
    {
        String out;

        if (URI.isRelative(uri))
        {
            out = new URI(context, new CharString(uri)).getURI().toString();
        }
        else
        {
            out = uri;
        }

        return out;
    }
}
