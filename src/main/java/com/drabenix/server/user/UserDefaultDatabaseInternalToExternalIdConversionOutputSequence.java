/*
 * Rewrites values in a streamed XML output on their way to the target sequence, acting only on
 * "default-database" elements in the TIG namespace. For each matching value, it reads the string
 * as an internal entry id, looks up the name of that id's database, and emits an external entry id
 * that carries only that database name. Null or empty values pass through unchanged, and lookup or
 * URL failures are rethrown as conversion exceptions that include the original string.
 */
package com.drabenix.server.user;

import com.drabenix.error.TLException;
import com.drabenix.error.server.InternalToExternalIdConversionException;
import com.drabenix.server.ElementConversionOutputSequence;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Namespaces;

import java.net.MalformedURLException;

public class UserDefaultDatabaseInternalToExternalIdConversionOutputSequence extends ElementConversionOutputSequence {

    private static final String DEFAULT_DATABASE_ELEMENT = "default-database";

    public UserDefaultDatabaseInternalToExternalIdConversionOutputSequence(OutputSequence outputTarget) {
        super(outputTarget);
    }

    /**
     * The base output sequence consults this to decide which elements have their values passed to
     * convert.
     */
    protected boolean shouldConvert(QName qName) {
        return matchesDefaultDatabaseElement(qName);
    }

    protected String convert(QName qName, String value) throws TLException {
        String convertedValue = value;

        // The same match is checked again here, so any other element passed to convert keeps its
        // value unchanged.
        if (matchesDefaultDatabaseElement(qName)) {
            convertedValue = handleDefaultDatabaseIdToNameConversion(value);
        }

        return convertedValue;
    }

    private static boolean matchesDefaultDatabaseElement(QName qName) {
        // Both the local name and the namespace must match; a "default-database" element in any
        // other namespace is left alone.
        return qName.getLocalName().equals(DEFAULT_DATABASE_ELEMENT) && qName.getNamespaceURI().equals(Namespaces.TIG_URI);
    }

    private static String handleDefaultDatabaseIdToNameConversion(String internalEntryIdStr) throws InternalToExternalIdConversionException {
        // Null or zero-length values are returned as-is, without any id parsing.
        if (internalEntryIdStr != null && internalEntryIdStr.length() > 0) {
            try {
                ExternalEntryId externalEntryId = new ExternalEntryId();

                InternalEntryId internalEntryId = new InternalEntryId(internalEntryIdStr);
                // Only the database part of the internal id is carried over, as its associated
                // name, into the new external id.
                externalEntryId.setDatabaseName(internalEntryId.getDatabaseId().getAssociatedName());

                return externalEntryId.toString();

            } catch (TLException e) {
                InternalToExternalIdConversionException ex = new InternalToExternalIdConversionException(e);
                ex.setArguments(internalEntryIdStr);

                throw ex;
            } catch (MalformedURLException e) {
                InternalToExternalIdConversionException ex = new InternalToExternalIdConversionException(e);
                ex.setArguments(internalEntryIdStr);

                throw ex;
            }

        } else {
            return internalEntryIdStr;
        }
    }
}
