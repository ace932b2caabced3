/*
 * Provides a collection's compiled validation document, either a DTD or an XML Schema, by
 * delegating to a compiled form. That form is reused from the collection's per-version cache when
 * its sources are unchanged, and a stale cached entry is removed. When compilation is needed, the
 * sources named by the URI list are compiled and rejected if they contain errors. The result is
 * then stored on the collection with the current time, and the collection is added back to the
 * collection cache. The kind of document is taken from the first URI's type.
 */
package com.drabenix.server.collections;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionValidationDocumentCompilationException;
import com.drabenix.error.server.CollectionValidationDocumentException;
import com.drabenix.error.server.CollectionValidationDocumentInvalidSchemaException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.database.storage.validation.ValidationDocumentCachingHandler;
import com.drabenix.server.dataobjects.ValidationDocumentUri;
import com.drabenix.server.dataobjects.types.ValidationDocumentUriTypeType;
import com.drabenix.server.xml.Schema;
import com.drabenix.util.CharString;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.DelegatingValidationDocument;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.BaseURIParserContextWrapper;
import com.drabenix.validation.compiler.dtd.DTDCompiler;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CollectionValidationDocument extends DelegatingValidationDocument
{
    private QueryRuntime m_queryRuntime;

    public CollectionValidationDocument(QueryRuntime queryRuntime, List<ValidationDocumentUri> uris, Collection collection, int generalVersion) throws CollectionValidationDocumentException
    {
        assert uris != null;
        m_queryRuntime = queryRuntime;
        // Cached compiled documents are kept per general version.
        CompiledValidationDocumentCache cache = collection.getCompiledValidationDocument(generalVersion);
        if (cache != null)
        {
            try
            {
                // The caching handler checks the sources against the cache's timestamp; a dirty
                // result drops the cached entry and leaves the delegate unset.
                if (new ValidationDocumentCachingHandler(uris,true).isDirty(cache.getLastModified()))
                    collection.removeCompiledValidationDocument(generalVersion);
                else
                    setDelegate(cache.getCompiledValidationDocument());
            }
            catch (TLException e)
            {
                assert false: e.getMessage();
            }
        }

        // Compilation runs only while the delegate is a BasicTypes instance.
        if (getDelegate() instanceof BasicTypes)
        {
            InputStream inputStream = null;
            try
            {
                if (isSchemaValidation(uris))
                    setDelegate(compileSchema(m_queryRuntime, uris));
                else if (isDTDValidation(uris))
                {
                    // For a DTD only the first URI is read. Its base URI is extracted first, and
                    // the wrapper carrying that base URI is passed to the compiler along with the
                    // stream.
                    CharString uriString = new CharString(uris.get(0).getContent());
                    BaseURIParserContextWrapper baseURI = new BaseURIParserContextWrapper(m_queryRuntime);
                    baseURI.extractBaseURI(uriString.toString());
                    inputStream = baseURI.read(uriString);
                    DTDCompiler copyCompiler = new DTDCompiler(inputStream, baseURI);
                    setDelegate(copyCompiler.compile());
                }
                else
                    assert false:"Unsupported validating-document type. Only DTD and XML Schema are supported.";

                if (getDelegate().containsErrors())
                    throw new CollectionValidationDocumentInvalidSchemaException();

                // The timestamp stored here is what later dirty checks compare against.
                collection.setCompiledValidationDocument(new CompiledValidationDocumentCache(getDelegate(), generalVersion, System.currentTimeMillis()), generalVersion);
                // Adds the collection, now holding the compiled document, to the collection cache
                // under its id.
                CacheManager.add(collection, collection.getCollectionId(), CacheType.COLLECTION_CACHETYPE, true);
            }
            catch (Exception e)
            {
                // Any failure, including the invalid-schema exception above, is wrapped in a
                // compilation exception.
                throw new CollectionValidationDocumentCompilationException(e);
            }
            finally
            {
                // A stream is opened only on the DTD path; failures while closing it are ignored.
                if (inputStream != null)
                    try {inputStream.close();} catch (IOException e) {}
            }
        }
    }

    private static ValidationDocument compileSchema(QueryRuntime queryRuntime, List<ValidationDocumentUri> uris) throws Exception
    {
        return new Schema(uris).compileSchema(queryRuntime);
    }

    private static boolean isSchemaValidation(List<ValidationDocumentUri> uris)
    {
        boolean result = false;
        // A null or empty list counts as neither schema nor DTD.
        if (uris != null && !uris.isEmpty())
        {
            ValidationDocumentUriTypeType type = uris.get(0).getType();
            result = ValidationDocumentUriTypeType.SCHEMA.equals(type);
        }
        return result;
    }

    private static boolean isDTDValidation(List<ValidationDocumentUri> uris)
    {
        boolean result = false;
        if (uris != null && !uris.isEmpty())
        {
            ValidationDocumentUriTypeType type = uris.get(0).getType();
            result = ValidationDocumentUriTypeType.DTD.equals(type);
        }
        return result;
    }
}
