package com.drabenix.server.io;

import com.drabenix.error.TLException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.InvalidUriException;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseNameInstanceFactory;
import com.drabenix.server.names.Id;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;

/**
 * This rewrites the uri given to storeDocument(CharArrayReference) as an ExternalEntryId url. The
 * overload taking a PropertyAccessor is not overridden here.
 */
public class InternalToExternalDocumentURIOutputSequenceDecorator extends DelegatingOutputSequence
{
    /**
     * Convert a given OutputSequence's storeDocument uri argument to
     * an ExternalEntryId uri.
     * @param outputSequence the OutputSequence is being decorated
     */
    public InternalToExternalDocumentURIOutputSequenceDecorator(OutputSequence outputSequence)
    {
        super(outputSequence);
    }

    public void storeDocument(CharArrayReference xmlDocument)
        throws TLException
    {
        ExternalEntryId externalEntryId =
            buildExternalEntryIdFromMixedURIType(xmlDocument.toString());

        super.storeDocument(new CharString(externalEntryId.toUrl().toString()));
    }

    /**
     * Take a uri and build an ExternalEntryId URI from it. The part after the
     * "tig:///" prefix and before the last slash names the database, the part
     * after the last slash names the collection.
     * @param mixedUri the uri to convert
     * @return An external entry id constructed from the uri.
     * @throws IdLookupException
     * @throws IdCreationException
     * @throws EntryIdException
     */
    private static ExternalEntryId buildExternalEntryIdFromMixedURIType(String mixedUri)
        throws IdLookupException, IdCreationException, EntryIdException
    {
        int lastSlash = mixedUri.lastIndexOf("/");
        ExternalEntryId externalEntryId;
        // A result of -1 (no slash) or 0 (only a leading slash) is rejected as an invalid uri.
        if(lastSlash > 0)
        {
            try
            {
                String localCollectionName = mixedUri.substring("tig:///".length(),mixedUri.lastIndexOf("/"));
                String documentName = mixedUri.substring(mixedUri.lastIndexOf("/")+1);
                Id databaseId = DatabaseNameInstanceFactory.getInstance().getName(localCollectionName).getAssociatedId();
                CollectionId collectionId = new CollectionId(databaseId,documentName);
                InternalEntryId internalEntryId = new InternalEntryId();
                internalEntryId.setDatabaseId(databaseId);
                internalEntryId.setCollectionId(collectionId);
                externalEntryId = new ExternalEntryId(internalEntryId);
            }
            catch(IndexOutOfBoundsException iobe)
            {
                InvalidUriException invalidUriException = new InvalidUriException(iobe);
                invalidUriException.setArguments(mixedUri);
                throw invalidUriException;
            }
        }
        else
        {
            InvalidUriException invalidUriException = new InvalidUriException();
            invalidUriException.setArguments(mixedUri);
            throw invalidUriException;
        }
        return externalEntryId;
    }

}
