/*
 * Maps URLs with the tig or tiginternal protocol onto file URLs under the server's database
 * folder, and turns URLs into file path strings whose segments are encoded. translate splits the
 * URL path into database, collection and document parts and checks each against the file system.
 * For tig URLs it resolves names to ids through NameIdResolver, and any other protocol is returned
 * unchanged. Every folder location derives from the tigerlogic.home system property, read once
 * when the class initializes.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionDoesNotExistException;
import com.drabenix.error.server.DatabaseNotFoundException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.io.QueryIOException;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds only static members and cannot be subclassed.
 */
public final class URLRouter 
{
    public static final String FILE_PROTOCOL = "file";
    public static final String DATABASES_FOLDER = "database";
    public static final String COLLECTIONS_FOLDER = "collections";
    public static final String CONFIG_FOLDER = "config";
    
    /**
     * Read once at class load. If tigerlogic.home is unset, string concatenation makes the path
     * start with 'null'.
     */
    public static final String FILES_ROOT = System.getProperty("tigerlogic.home") + '/'
                                            + DATABASES_FOLDER;

    public static final String CONFIG_PATH = System.getProperty("tigerlogic.home") + '/'
                                             + CONFIG_FOLDER;

    /**
     * Collections sit in one shared folder under the database root rather than inside each
     * database folder, so collection checks below do not depend on which database was named.
     */
    public static final String ALL_COLLECTIONS_PATH = FILES_ROOT + '/' 
                                                      + COLLECTIONS_FOLDER;

    public static final NoExtensionFilter NOEXT_FILTER = new NoExtensionFilter();
    
    public static URL translate(URL url, boolean allowMissingDocument) throws TLException
    {
        final String prot = url.getProtocol();
        boolean byName = false;
        // byName is true only for tig, whose parts are names to resolve into ids. tiginternal
        // parts are used as given.
        if ((byName = "tig".equals(prot)) || "tiginternal".equals(prot))
        {
            String path = url.getPath();
            //path is stripped of protocol, host, port, query and anchor parts ...
            //--- Now split into db, collection, doc parts
            if (path.startsWith("/")) path = path.substring(1);
            // Example: path '/db1/col1/doc1' becomes parts db1, col1, doc1. A trailing slash adds
            // no part, because split drops trailing empty strings. An empty path yields one empty
            // part and so DatabaseNotFoundException.
            final String[] parts = path.split(String.valueOf('/'));
            if (parts != null && parts.length > 0)
            {
                final int len = parts.length;
                assert (len <= 3) : "Invalid url";
                // Existence is checked using the name as given, while a tig URL's result uses the
                // resolved id.
                if (parts[0].length() > 0 && isPlainName(parts[0]) && exists(FILES_ROOT + '/' + parts[0]))
                {
                    try {
                        if (len == 1)
                        {
                            final String dbId = byName ? NameIdResolver.getDatabaseId(parts[0]) : parts[0];
                            // The resulting path is FILES_ROOT + '/' + dbId.
                            return new URL(FILE_PROTOCOL, null, FILES_ROOT + '/' + dbId);
                        }
                        // given uri has collection part ...
                        final String colPath = ALL_COLLECTIONS_PATH + '/' + parts[1];
                        if (!isPlainName(parts[1]) || !exists(colPath)) throw new CollectionDoesNotExistException(url.toExternalForm());
                        if (len == 2)
                        {
                            // For tig the collection name is resolved; if no id comes back, the
                            // already checked name path is returned.
                            String colId = byName ? NameIdResolver.getCollectionId(parts[1]) : null;
                            if (colId != null) return new URL(FILE_PROTOCOL, null, ALL_COLLECTIONS_PATH + '/' + colId);
                            return new URL(FILE_PROTOCOL, null, colPath);
                        }
                        // doc part present too
                        final String docFullPath = colPath + '/' + parts[2];
                        // allowMissingDocument lets callers get a URL for a document that does not
                        // exist yet, but the name must still pass isPlainName.
                        if (isPlainName(parts[2]) && (allowMissingDocument || exists(docFullPath)))
                        {
                            return new URL(FILE_PROTOCOL, null, docFullPath);
                        }
                        throw new DocumentIdDoesNotExistException(url.toExternalForm());
                    }
                    catch (MalformedURLException e)
                    {
                        throw QueryIOException.malformedUri(e, url.toExternalForm());
                    }
                }
                throw new DatabaseNotFoundException();
            }
        }
        return url;
    }
    
    public static URL translate(URL url) throws TLException
    {
        return translate(url, false);
    }
    
    public static String getFilePath(URL url)
    {
        // A path such as '/a/b' splits with an empty first segment, so the joined path keeps its
        // leading slash after the protocol and '///'.
        String[] parts = encodeParts(url.getPath().split(String.valueOf('/')));
        String path = "";
        if (parts != null && parts.length > 0)
        {
            path = Strings.join(parts, '/');
        }
        return url.getProtocol() + ':' + '/' + '/' + '/' + path;
    }
    
    private static String[] encodeParts(String[] parts)
    {
        if (parts != null && parts.length > 0)
        {
            final UnsyncStringBuffer pathBuf = new UnsyncStringBuffer();
            for (int i = 0; i < parts.length; i++)
            {
                // One buffer is reused for every segment, so it is emptied before each encode. The
                // input array is overwritten in place with the encoded segments.
                pathBuf.setLength(0);
                URI.encodeFully(pathBuf, parts[i], false);
                parts[i] = pathBuf.toString();
            }
        }
        return parts;
    }
    
    private static boolean exists(String url)
    {
        return new File(url).exists();
    }
    
    private static boolean isPlainName(String part)
    {
        // Rejects '.', '..' and any segment containing the platform's file separator character.
        return !".".equals(part) && !"..".equals(part)
               && part.indexOf(File.separatorChar) < 0;
    }
    
    private static final class NoExtensionFilter implements FileFilter
    {
        public boolean accept(File f)
        {
            // Accepts a file only when its name has no dot anywhere, e.g. 'abc' but not 'abc.xml'.
            return f.getName().indexOf('.') < 0;
        }
    }
}
