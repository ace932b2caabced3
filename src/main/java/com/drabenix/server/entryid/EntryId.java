package com.drabenix.server.entryid;

import com.drabenix.error.server.DocumentNameContainsUnallowedCharactersException;
import com.drabenix.error.server.DocumentNameContainsUnencodedCharacterException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.error.server.InvalidHostnameException;
import com.drabenix.error.server.InvalidNameGivenException;
import com.drabenix.error.server.InvalidUrlException;
import com.drabenix.error.server.InvalidUrlProtocolException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.server.ServerURLStreamHandlerFactory;
import com.drabenix.server.names.NameValidation;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.streaming.protocol.file.WildcardFilter;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * Represents the address for a TIG database, collection, document, or XML component locator
 *
 */
public abstract class EntryId implements Cloneable, Serializable
{

    /**
     * Optional server host name
     */
    protected String m_host;

    /**
     * Optional server host port
     */
    protected int m_port;

    /**
     * Optional user name to access the database or collection.
     */
    protected String m_userName;

    /**
     * Optional password to access the database or collection.
     */
    protected String m_password;

    /**
     * The required protocol type.
     */
    protected final String m_requiredProtocol;

    /**
     * Determines if the protocol of a given URL should be validated against the required protcol
     */
    protected final boolean m_enforceProtocol;

    /**
     * Determines if this entry id represents a wildcard query.
     * It will only be set if the document component is set.  For example, tig:///my_db/my_col/doc*.xml
     * is a valid protocol string that would set this property to true.
     */
    protected boolean m_isWildcardCollection;
    
    protected EntryIdAdditionalInfo m_entryIdAdditionalInfo;

    /**
     * The number of slashes in a URL string that precede the document component,
     * as in the string:  tig://host/my_db/my_collection/my_doc
     */
    protected static final short DOCUMENT_NAME_SLASH_INDEX = 5;

    /**
     * CTOR.
     * @param requiredProtocol - the protocol to use for the entryId.
     * @param enforceProtocol - whether or not the given requiredProtocol is required.  Set to true to enforce, false otherwise.
     */
    protected EntryId(final String requiredProtocol, final boolean enforceProtocol)
    {
        assert requiredProtocol != null;

        m_host = "";
        m_port = -1;
        m_requiredProtocol = requiredProtocol;
        m_enforceProtocol = enforceProtocol;
        
        // Start off with a default.
        m_entryIdAdditionalInfo = EntryIdAdditionalInfo.DEFAULT;
    }

    /**
     * URI to locate a database, collection, or document
     * @return An universal resource identifier to locate a collection or document
     */
    public CharArrayReference asURI()
    {
        UnsyncStringBuffer tempUri = new UnsyncStringBuffer();

        appendProtocolToUrl(tempUri);
        appendUserInfoToUrl(tempUri);
        appendHostAndPortToUrl(tempUri);
        appendDatabaseComponentToUrl(tempUri);
        appendCollectionComponentToUrl(tempUri);
        appendDocumentComponentToUrl(tempUri);

        return tempUri;
    }

    /**
     * Populate this instance from the <code>URL</code> argument passed in.
     * <p>
     * Valid database or collection or document URLs follow the general
     * pattern:
     * <pre>
     * <code>
     *   <protocol>://<user name>:<password>@<host>:<port>/
     *        <my_db>/<my_collection>/<my_document>#ref?query</code>
     * </pre>
     * As always, the user info and port number are optional; they default to the empty string and -1, respectively.
     * @param url protocol to use to populate this instance.
     * @throws EntryIdException in case of error
     */
    public void populateFromURL(final URL url) throws EntryIdException
    {
        assert url != null;

        if (m_enforceProtocol && ! m_requiredProtocol.equals(url.getProtocol()))
        {
            InvalidUrlProtocolException ex = new InvalidUrlProtocolException();
            ex.setArguments(m_requiredProtocol);
            throw ex;
        }

        m_host = url.getHost();

        validateHostname(url);

        m_port = url.getPort();
        m_userName = extractUserName(url.getUserInfo());
        m_password = extractPassword(url.getUserInfo());

        // validate the document name..
        validateDocumentName(url.toExternalForm());

        setDatabaseCollectionAndDocumentComponentsFromPath(url.getPath());

        setAdditionalInfo(url);
    }

    /**
     * Checks to see if the document name contains any characters that are not proper escaped.
     *
     * There are three cases that we need to check for and throw the appropriate exception:
     * 1.  The given Uri has a document name that contains an unencoded slash (unencoded)
     * 2.  The given Uri has a document name that contains illegal characters (allowed)
     * 3.  Else the Uri is fine resulting in no exception being thrown.
     *
     * @param uri the uri to check
     * @throws EntryIdException if the given uri is not allowed
     */
    protected static void validateDocumentName(final String uri) throws EntryIdException
    {
        int searchStart = 0;
        int numberOfSlashes = 0;
        String documentName = null;
        
        // Look for: tig://                           
        int indexOfSlash = uri.indexOf('/', searchStart);
        
        // basically count slashes up to the document name, then
        // check the name for invalid characters
        // Ex: tig://host:port/database/collection/document
        
        // "documentStartIndex" is the location , or start, of the document
        int documentStartIndex = 0;
        while(-1 != indexOfSlash)
        {
            numberOfSlashes++;
            searchStart = indexOfSlash + 1;
            indexOfSlash = uri.indexOf('/', searchStart);
           
            if(DOCUMENT_NAME_SLASH_INDEX == numberOfSlashes)
            {
                // 'searchStart' is the index after the slash preceding the document.
                documentStartIndex = searchStart;
            }
        }
                        
        if (searchStart < uri.length())
        {
            // we have a document name so check it for invalid chars...
            documentName = uri.substring(searchStart);
        }

        // There should have been 5 slashes...so if there are more than that
        // then we know that the document name contains a '/'
        if(DOCUMENT_NAME_SLASH_INDEX == numberOfSlashes && null != documentName)
        {
            try
            {
                // Validate the name
                NameValidation.getInstance().validateDocumentName(documentName);
            }
            catch (final NameCreationException exc)
            {
                DocumentNameContainsUnallowedCharactersException ex = 
                    new DocumentNameContainsUnallowedCharactersException(exc);
                ex.setArguments(documentName, uri);
                throw ex;
            }
        }
        else if(numberOfSlashes > DOCUMENT_NAME_SLASH_INDEX)
        {
            // Unescaped characters....
            DocumentNameContainsUnencodedCharacterException exc = 
                new DocumentNameContainsUnencodedCharacterException();
            exc.setArguments(uri.substring(documentStartIndex), '/');
            throw exc;
        }
    }

    /**
     * Validates the host portion of the URL.<p>
     * The hostname should be:
     * <ol>
     *    <li>empty or</li>
     *    <li>"localhost"</li>
     *    <li>hostname of the local machine obtained via <code>InetAddress.getLocalHost().getHostName()</code> or</li>
     *    <li>ip address of the local machine obtained via <code>InetAddress.getLocalHost().getHostAddress()</code></li>
     * </ol>
     *
     * @param url The URL being worked with for extracting out the host bit
     *
     * @exception com.drabenix.error.server.EntryIdException throws an <code>Exception</code> if
     *    hostname or ip address does not match any of the above conditions.
     */
    protected void validateHostname(URL url) throws EntryIdException
    {
        if (m_host != null && m_host.length() > 0 &&
            !("localhost".equalsIgnoreCase(m_host)))
        {
            try
            {
                final InetAddress localInet = InetAddress.getLocalHost();

                if ((!localInet.getHostName().equalsIgnoreCase(m_host)) &&
                    (!localInet.getHostAddress().equals(m_host)))
                {
                    InvalidHostnameException ex = new InvalidHostnameException();
                    ex.setArguments(m_host, url.toString());
                    throw ex;
                }
            }
            catch (UnknownHostException exc)
            {
                InvalidHostnameException ex = new InvalidHostnameException(exc);
                ex.setArguments(exc.getMessage(), url.toString());
                throw ex;
            }

        }
    }


    /**
     * Get the host name of the archive server containing the target location
     * @return return a string specifying the host name
     */
    public String getHost()
    {
        return m_host;
    }

    /**
     * Set the host name of the archive server containing the target location
     * @param host a string specifying the host name to set.
     */
    public void setHost(String host)
    {
        m_host = host;
    }

    /**
     * Get the host port number for the archive server containing the target location
     * @return return the host port number
     */
    public int getPort()
    {
        return m_port;
    }

    /**
     * Set the host port number for the archive server containing the target location
     * @param port the host port number to set
     */
    public void setPort(int port)
    {
        m_port = port;
    }

    /**
     * Get the username for access server and retrieve information.
     * @return return the user name
     */
    public String getUserName()
    {
        return (m_userName);
    }

    /**
     * Set the username for access server and retrieve information.
     * @param userName the user name to set
     */
    public void setUserName(String userName)
    {
        m_userName = userName;
    }

    /**
     * Get the password for accessing server and retrieve information.
     * @return return the password
     */
    public String getPassword()
    {
        return (m_password);
    }

    /**
     * Indicates if this entryId represents a relative external entryId.
     * @return true - if the entryId is a relative external entryId, false otherwise.
     */
    protected boolean isRelativeEntryId()
    {
        final boolean isRelative = m_host.length() <= 0;

        return isRelative;
    }

    /**
     * Set the password for accessing server and retrieve information.
     * @param password the password to set
     */
    public void setPassword(String password)
    {
        m_password = password;
    }

    /**
     * We must override equals in order to make this compatible with hashtables.  Only the user name,
     * password, host and port are compared.
     *
     * @param obj the object to compare to
     * @return true if obj is equivalent to this object
     */
    @Override
    public boolean equals(Object obj)
    {
        EntryId eid;

        try
        {
            eid = (EntryId)obj;
        }
        catch (ClassCastException e) {return(false);}

        return((obj != null) &&
               (areEqual(getUserName(), eid.getUserName())) &&
               (areEqual(getPassword(), eid.getPassword())) &&
               (areEqual(getHost(), eid.getHost())) &&
               (getPort() == eid.getPort()));
    }

    /**
     * Required to override hashCode when overriding equals!
     *
     * @return an integer representing the hashcode value
     */
    @Override
    public int hashCode()
    {
        int hostCode = 0;
        int userCode = 0;
        int passCode = 0;

        if (m_host != null)
        {
            hostCode = m_host.hashCode();
        }

        if (m_userName != null)
        {
            userCode = m_userName.hashCode();
        }

        if (m_password != null)
        {
            passCode = m_password.hashCode();
        }

        return (hostCode ^ userCode ^ passCode ^ m_port);
    }

    public byte[] toBytes()
    {
        UnsyncStringBuffer data = new UnsyncStringBuffer();

        appendProtocolToUrl(data);
        appendUserInfoToUrl(data);
        appendHostAndPortToUrl(data);
        appendDatabaseComponentToUrl(data);
        appendCollectionComponentToUrl(data);
        appendDocumentComponentToUrl(data);

        return (data.toString().getBytes());
    }

    /**
     * Builds a URL from the protocol, host, port and the database, collection and
     * document components.  The user info is not included.
     * 
     * @return url, or null if the URL could not be built
     */
    public URL toUrl()
    {
        URL url = null;
        UnsyncStringBuffer documentPath = new UnsyncStringBuffer();

        appendDatabaseComponentToUrl(documentPath);
        appendCollectionComponentToUrl(documentPath);
        appendDocumentComponentToUrl(documentPath);

        try
        {
           // Produce a new URL object for m_requiredProtocol
           url = new URL(
               m_requiredProtocol,
               m_host,
               m_port,
               documentPath.toString(),
               ServerURLStreamHandlerFactory.getInstance().createURLStreamHandler(m_requiredProtocol));
        }
        catch (MalformedURLException e)
        {
            // General error from URL constructor. Shouldn't
            // happen
            assert false: "Built bad URL from entry id: " + asURI().toString();
        }

        return url;
    }

    /**
     * Whether the document component of this entry id is a wildcard pattern, such as doc*.xml.
     *
     * @return true if the document component is a wildcard, false otherwise.
     */
    public final boolean isWildcardCollection()
    {
        return m_isWildcardCollection;
    }
    
    /**
     * Returns additional information about this entryId (anchor ref/query string)
     */
    public final EntryIdAdditionalInfo GetAdditionalInfo()
    {
        return m_entryIdAdditionalInfo;
    }

    /**
     * Sets the additional information (anchor ref and query string) associated with this entry id.
     * @param url which contains the additioanl info.
     */
    protected void setAdditionalInfo(URL url)
        throws EntryIdException
    {
        if (null != url.getRef() || null != url.getQuery())
        {
            m_entryIdAdditionalInfo = new EntryIdAdditionalInfo(url.getRef(), url.getQuery());
        }
    }

    /**
     * Sets the database, collection, and document components of an entry id given the
     * <code>path</code> of a <code>URL</code>.
     * @param path The path of a <code>URL</code> string
     * such as "/<database>/<collection>/<document>"
     */
    protected void setDatabaseCollectionAndDocumentComponentsFromPath(String path)
        throws EntryIdException
    {
        assert path != null;

        String part;

        if (path.length() > 0)
        {
            assert path.charAt(0) == '/' : "No support yet for relative external entry ids.";

            boolean pathEndsWithSlash = (path.charAt(path.length() - 1) == '/');
            boolean pathContainsDoubleSlash = (path.indexOf("//") >= 0);

            // The string is everything between the slashes.
            // . e.g., "db/col/doc" -> doc_part[0] == "db"
            //         doc_part[1] == "col"
            //         doc_part[2] == "doc"
            StringTokenizer   tok = new StringTokenizer(path, "/", false);

            int maxParts = tok.countTokens();

            if (tok.hasMoreTokens())
            {
                part = tok.nextToken();
                setDatabaseComponent(part);

                if (tok.hasMoreTokens())
                {
                    // We have a collection part.
                    part = tok.nextToken();
                    setCollectionComponent(part);

                    if (tok.hasMoreTokens())
                    {
                        UnsyncStringBuffer buf = new UnsyncStringBuffer();

                        // There were more parts. This may indicate an nested
                        // directory address for a document being archived.
                        // We append all the remanining parts.
                        part = tok.nextToken();

                        buf.append(part);

                        while (tok.hasMoreTokens())
                        {
                            buf.append('/');
                            part = tok.nextToken();

                            buf.append(part);
                        }

                        part = buf.toString();
                        setDocumentComponent(part);

                        // Set the flag that determines if this document component is a wildcard query or not.
                        m_isWildcardCollection = WildcardFilter.isWildcard(buf);
                    }
                }
            }

            validateNameComponents(pathEndsWithSlash, pathContainsDoubleSlash, maxParts);
        }
    }

    /**
     * Validates the name components of the <code>URL</code>.
     * Namely, the db, collection, and doc component names.
     *
     * @param pathEndsWithSlash - is true if the url path that is being set ends with a slash, false otherwise.
     * @param pathContainsDoubleSlash - is true if the url path that is being set contains // false otherwise.
     * @param numParts - The actual number of tokens that the path separate by slashes was given
     *
     * @throws EntryIdException in case of error
     */
    protected void validateNameComponents(final boolean pathEndsWithSlash, final boolean pathContainsDoubleSlash, final int numParts)
        throws EntryIdException
    {
        // A path without "//" and with at most 3 components is only checked when a
        // document is followed by a trailing slash.  Otherwise one of the names
        // contains a slash, so the slash is validated for the affected component
        // to report the error.
        String componentName = "";
        
        try
        {
            if (!pathContainsDoubleSlash && numParts <= 3)
            {
                if (pathEndsWithSlash && 3 == numParts)
                {
                    NameValidation.getInstance().validateNameContent("document", getDocumentComponent() + "/");
                }
            }
            else
            {
                switch (numParts)
                {
                    case 0:
                    {
                        componentName = "database";
                        NameValidation.getInstance().validateNameContent("database", "/");
                        break;
                    }

                    case 1:
                    {
                        componentName = "collection";
                        NameValidation.getInstance().validateNameContent("collection", "/");
                        break;
                    }

                    default:
                    {
                        componentName = "document";
                        NameValidation.getInstance().validateNameContent("document", "/");
                        break;
                    }
                }
            }
        }
        catch (InvalidNameGivenException e)
        {
            InvalidUrlException ex = new InvalidUrlException(e);
            ex.setArguments(toString(), "/", componentName);
            throw ex;
        }
    }

    /**
     * Copies the host, port, user name, and password from the parameter's <code>EntryId</code>.<p>
     * @param eid EntryId to copy from.
     */
    protected void copyHostPortUserNameAndPasswordFromEntryId(EntryId eid)
    {
        assert eid != null;

        setHost(eid.getHost());
        setPort(eid.getPort());
        setUserName(eid.getUserName());
        setPassword(eid.getPassword());
    }

    /**
     * Gets the database component as string.
     * @return database component name.
     */
    protected abstract String getDatabaseComponent();

    /**
     * Sets the database component as string.
     * @param componentName name of database component.
     * @throws EntryIdException in case of error.
     */
    protected abstract void setDatabaseComponent(String componentName) throws EntryIdException;

    /**
     * Gets the collection component as string.
     * @return collection component name.
     */
    protected abstract String getCollectionComponent();

    /**
     * Sets the collection component as string.
     * @param componentName name of collection component.
     * @throws EntryIdException in case of error.
     */
    protected abstract void setCollectionComponent(String componentName) throws EntryIdException;

    /**
     * Gets the document component as string.
     * @return document component name.
     */
    protected abstract String getDocumentComponent();

    /**
     * Sets the document component as string.
     * @param componentName name of document component.
     * @throws EntryIdException in case of error.
     */
    protected abstract void setDocumentComponent(String componentName) throws EntryIdException;

    /**
     * Extracts the user name from a URL's user info string (the parameter string).
     * @param userInfo the user info string to extract from.
     * @return the user name portion if there is one, null otherwise.
     */
    private static String extractUserName(String userInfo)
    {
        if (userInfo == null)
        {
            return null;
        }

        if (userInfo.indexOf(':') > 0)
        {
            // There is a password string.
            return userInfo.substring(0, userInfo.indexOf(':'));
        }
        else
        {
            // There is no password string.
            return userInfo;
        }
    }

    /**
     * Extracts the password from a URL's user info string (the parameter string).
     * @param userInfo the user info string to extract from.
     * @return the password portion if there is one, null otherwise.
     */
    private static String extractPassword(String userInfo)
    {
        if ((userInfo == null) || (userInfo.indexOf(':') == -1))
        {
            return null;
        }

        return userInfo.substring(userInfo.indexOf(':') + 1);
    }

    /**
     * Determines whether two objects are equal.
     * @param first the first object to compare.
     * @param second the second object to compare.
     * @return true if the objects are equal, false otherwise.
     */
    protected static boolean areEqual(Object first, Object second)
    {
        if (first == null)
        {
            return second == null;
        }
        else
        {
            return first.equals(second);
        }
    }

    /**
     * Appends the protocol followed by "://" to a given URL.
     * @param str URL to append the protocol to.
     */
    private void appendProtocolToUrl(UnsyncStringBuffer str)
    {
        str.append(m_requiredProtocol).append("://");
    }

    /**
     * Appends the user info part of the Tig archive url.
     * It will append user[:password]@ if a user name is set.
     * @param str
     */
    private void appendUserInfoToUrl(UnsyncStringBuffer str)
    {
        if (m_userName != null)
        {
            str.append(m_userName);
            if (m_password != null)
            {
                str.append(':');
                str.append(m_password);
            }
            str.append('@');
        }
    }

    /**
     * Appends the host and port info to the given string.<br>
     * @param str
     */
    private void appendHostAndPortToUrl(UnsyncStringBuffer str)
    {
        if (m_host != null)
        {
            str.append(m_host);
        }
        if (m_port > 0)
        {
            str.append(':');
            str.append(m_port);
        }
    }

    /**
     * Appends the database component, and slash to this string if it isnt null.
     * @param str
     */
    private void appendDatabaseComponentToUrl(UnsyncStringBuffer str)
    {
        if (getDatabaseComponent() != null)
        {
            str.append('/');
            str.append(getDatabaseComponent());
        }
    }

    /**
     * Appends the collection component, and slash to this string if it isnt null.
     * @param str
     */
    private void appendCollectionComponentToUrl(UnsyncStringBuffer str)
    {
        if (getCollectionComponent() != null)
        {
            str.append('/');
            str.append(getCollectionComponent());
        }
    }

    /**
     * Appends the document component, and slash to this string if it isnt null.
     * @param str
     */
    private void appendDocumentComponentToUrl(UnsyncStringBuffer str)
    {
        if (getDocumentComponent() != null)
        {
            str.append('/');
            str.append( getDocumentComponent());
        }
    }

    public static EntryId swap(EntryId entryId)
    {
        try
        {

            EntryId swappedId = null;
            if (entryId instanceof ExternalEntryId)
            {
                swappedId = new InternalEntryId((ExternalEntryId) entryId);
            }
            else
            {
                swappedId = new ExternalEntryId((InternalEntryId) entryId);
            }
            return swappedId;
        }
        catch (Exception ex)
        {
            // if swap is not possible return the given entry id.
        }
        return entryId;
    }
}
