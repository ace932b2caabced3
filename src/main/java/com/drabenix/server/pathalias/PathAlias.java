/*
 * Represents one named path alias: a mapping from a name to a directory path, stored as an XML
 * descriptor file in the path alias collection of the admin database. An instance is either loaded
 * by ID, by unmarshalling the stored descriptor, or created from a new descriptor. Creation checks
 * that the name is unused, marshals the descriptor into a new file and takes that file's document
 * ID. Save and delete first run stored-procedure queries that block the change while other
 * documents still reference the alias. They then call the context's path alias operations hook,
 * write or delete the file, and update the path alias cache.
 */
package com.drabenix.server.pathalias;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.DataSourceException;
import com.drabenix.error.server.DataSourceFileOpenException;
import com.drabenix.error.server.DataSourceFileQueryException;
import com.drabenix.error.server.DeterminePathAliasNameInUseException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.InvalidPathAliasException;
import com.drabenix.error.server.InvalidPathaliasInDatasourceInstanceException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.PathAliasDeleteException;
import com.drabenix.error.server.PathAliasHasBackupReferencedDeleteException;
import com.drabenix.error.server.PathAliasHasReferencedDeleteException;
import com.drabenix.error.server.PathAliasHasReferencedUpdateException;
import com.drabenix.error.server.PathAliasIdLookupException;
import com.drabenix.error.server.PathAliasInvalidPathException;
import com.drabenix.error.server.PathAliasLookupException;
import com.drabenix.error.server.PathAliasNameAlreadyExistsException;
import com.drabenix.error.server.PathAliasNameInUseException;
import com.drabenix.error.server.PathAliasSerializeException;
import com.drabenix.error.server.PathAliasWriteException;
import com.drabenix.server.Server;
import com.drabenix.server.admin.AdminURL;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.PathaliasDescriptor;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.io.DataSourceFileInputStream;
import com.drabenix.server.io.DataSourceFileOutputStream;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.server.names.PathAliasId;
import com.drabenix.server.names.PathAliasName;
import com.drabenix.server.names.PathAliasNameInstanceFactory;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.resultsets.IntResultSet;
import com.drabenix.server.query.resultsets.ResultSet;
import com.drabenix.server.query.storedprocedures.DetermineAlterablePathalias;
import com.drabenix.server.query.storedprocedures.DetermineBackupPathAliasReference;
import com.drabenix.server.query.storedprocedures.DetermineDeletablePathalias;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.IO;
import com.drabenix.util.io.OutputStreamWriter;
import com.drabenix.xml.parser.io.AutoDetectionReader;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

public class PathAlias {
    /**
     * Holds the name, path and description; the getters and setters below read and change it in
     * memory only, and save writes it back.
     */
    private PathaliasDescriptor m_pathAliasDescriptor;
    /**
     * Id.NO_ID during creation until the first write supplies the real document ID.
     */
    private Id                m_id;
    public final static String PATHALIAS                    = "pathalias";
    public final static String ADMIN                        = "admin";
    public final static String INSTALL_DIR_PATH_ALIAS_NAME  = "xdms_dir";
    public final static String BACKUP_PATH_ALIAS_NAME  	 = "backup";
    public final static String COLLECTIONS_PATH_ALIAS_NAME  = "collections";
    public final static String PATHALIAS_INTERNAL_URLSTRING = "tiginternal:///admin/pathalias";
    /**
     * Optional document ID passed at creation; it is only used when a file is opened for a
     * non-update write, to build the ID.
     */
    private String            m_documentIdString;
    /**
     * Admin database, path alias collection and m_id combined; rebuilt whenever m_id gets its
     * final value.
     */
    private InternalEntryId   m_internalEntryId;
    /**
     * When true, save skips the referenced-alias check; set through setOverRidePathAlias.
     */
    private boolean     m_overidePathAliases;

    /**
     * Loads an existing alias; any failure, including a missing or unreadable file, is rethrown as
     * PathAliasIdLookupException carrying the ID string.
     */
    protected PathAlias(QueryRuntime queryRuntime, Id id)
            throws PathAliasLookupException {

        try {
            this.m_overidePathAliases=false;
            this.m_id = id;
            // Must follow the m_id assignment, because the entry ID is built from m_id.
            setIntenalEntryId();
            this.m_documentIdString = id.getId();
            loadPathAliasDescriptor(queryRuntime);
        } catch (Exception e) {
            PathAliasIdLookupException ex = new PathAliasIdLookupException(e);
            ex.setArguments(id.getId());
            throw ex;
        }
    }

    public PathAlias(QueryRuntime queryRuntime, Name name)
            throws PathAliasLookupException, IdLookupException {
        this(queryRuntime, name.getAssociatedId());

    }

    /**
     * Creates a new alias. The order is: reject a used name, write the descriptor (which also
     * caches this instance), then call the create hook. A failure before the hook leaves the hook
     * uncalled.
     */
    public PathAlias(QueryRuntime queryRuntime,
            PathaliasDescriptor pathAliasDescriptor, String documentIdString)
            throws PathAliasNameAlreadyExistsException,
                           TLException,
                           PathAliasInvalidPathException,
            IdCreationException {

        assert pathAliasDescriptor != null;
        this.m_overidePathAliases=false;
        this.m_documentIdString = documentIdString;
        m_pathAliasDescriptor = pathAliasDescriptor;

        m_id = Id.NO_ID;
        validatePathNameDoesNotExist(pathAliasDescriptor.getName());

        // false selects a new file; the write replaces m_id with the new file's document ID.
        m_id = writeDescriptorToDisk(queryRuntime, pathAliasDescriptor,
                                                  false);
        Server.getInstance()
        .getContextFactory()
        .getPathAliasOperationsInstance()
        .createPathAlias(this);
    }


    public PathAlias(QueryRuntime queryRuntime,
            PathaliasDescriptor pathAliasDescriptor)
            throws PathAliasNameAlreadyExistsException,
                           TLException,
                           PathAliasInvalidPathException,
            IdCreationException {

        this(queryRuntime, pathAliasDescriptor, null);


    }

    /**
     * Accepts a zero-length string without checks. Otherwise the string must be an admin URL whose
     * document name resolves to an existing path alias, or
     * InvalidPathaliasInDatasourceInstanceException is thrown with the string.
     */
    public static void verifyValidPathalias(String adminURLString)
            throws DataSourceException {

        if (Strings.lengthOf(adminURLString) > 0) {
            if (!AdminURL.isAdminURL(adminURLString)) {
                InvalidPathaliasInDatasourceInstanceException e = new InvalidPathaliasInDatasourceInstanceException();
                e.setArguments(adminURLString);
                throw e;
            }
            try {

                PathAliasInstanceFactory.getPathAlias(PathAliasNameInstanceFactory.getName(
                        new AdminURL(adminURLString).getDocumentName()));
            } catch (TLException e) {
                InvalidPathaliasInDatasourceInstanceException ex = new InvalidPathaliasInDatasourceInstanceException();
                ex.setArguments(adminURLString);
                throw ex;
            }
        }
    }

    public String getName() {
        return m_pathAliasDescriptor.getName();
    }

  /**
   * Only "xdms_dir" and "collections" count here; the "backup" name is not included.
   */
  private boolean isSystemPath(){

      return INSTALL_DIR_PATH_ALIAS_NAME.equals(getName()) || COLLECTIONS_PATH_ALIAS_NAME.equals(getName());
  }

    /**
     * Blocks deletion of a system alias, or of an alias still referenced by documents the stored
     * procedure returns. Any TLException, including the ones thrown here, reaches the caller
     * wrapped in PathAliasDeleteException.
     */
    private void checkForDeletable(QueryRuntime queryRuntime)
            throws PathAliasDeleteException {

        try {

            if (isSystemPath()) {
                InvalidPathAliasException e = new InvalidPathAliasException();
                e.setArguments(getName());
                throw e;
            }

            DetermineDeletablePathalias ddp = new DetermineDeletablePathalias(
                    getName());
            ResultSet results = new DocumentIdStringResultSet();
            ddp.execute(queryRuntime, results);

            List documentIdStrings = results.getResults();
            int length = documentIdStrings.size();

            // Referencing IDs are joined with trailing spaces, e.g. IDs a and b give "a b ", and
            // reported with the alias name.
            if (length > 0) {
                UnsyncStringBuffer msg = new UnsyncStringBuffer();

                for (int i = 0; i < length; i++) {

                    msg.append((documentIdStrings.get(i)).toString());
                    msg.append(" ");
                }

                final PathAliasHasReferencedDeleteException  e = new PathAliasHasReferencedDeleteException();

                e.setArguments(getName(), msg.toString());

                throw e;
            }
        } catch (TLException te) {
            throw new PathAliasDeleteException(te);
        }
    }


    /**
     * Same pattern as checkForDeletable, but the query looks for backup references and the inner
     * exception is PathAliasHasBackupReferencedDeleteException.
     */
    private void checkForBackupPathStillBeingReferenced(QueryRuntime queryRuntime)
            throws PathAliasDeleteException {

        try {

            if (isSystemPath()) {
                InvalidPathAliasException e = new InvalidPathAliasException();
                e.setArguments(getName());
                throw e;
            }

            DetermineBackupPathAliasReference ddp = new DetermineBackupPathAliasReference(
                    getName());
            ResultSet results = new DocumentIdStringResultSet();
            ddp.execute(queryRuntime, results);

            List documentIdStrings = results.getResults();
            int length = documentIdStrings.size();

            if (length > 0) {
                UnsyncStringBuffer msg = new UnsyncStringBuffer();

                for (int i = 0; i < length; i++) {

                    msg.append((documentIdStrings.get(i)).toString());
                    msg.append(" ");
                }

                final PathAliasHasBackupReferencedDeleteException  e = new PathAliasHasBackupReferencedDeleteException();

                e.setArguments(getName(), msg.toString());

                throw e;
            }
        } catch (TLException te) {
            throw new PathAliasDeleteException(te);
        }
    }




    /**
     * Blocks saving a system alias, or one the stored procedure counts as referenced; errors are
     * wrapped in PathAliasWriteException.
     */
    private void checkForAlterable(QueryRuntime queryRuntime)
            throws PathAliasWriteException {


        try {
            if (isSystemPath()) {
                InvalidPathAliasException e = new InvalidPathAliasException();
                e.setArguments(getName());
                throw e;
            }

            DetermineAlterablePathalias dap = new DetermineAlterablePathalias(
                    getName());

            ResultSet resultSet = new IntResultSet();
            dap.execute(queryRuntime, resultSet);

            List list = resultSet.getResults();
            // An empty result counts as zero references, so saving is allowed.
            Integer count = list.isEmpty() ? new Integer(0) : (Integer) list.get(
                    0);

            if (count.intValue() > 0)
                throw new PathAliasHasReferencedUpdateException();

        } catch (TLException te) {
            throw new PathAliasWriteException(te);
        }

    }

    /**
     * Requires admin permission. Both reference checks run before anything changes; the hook then
     * runs before the file is deleted and the cache entry removed. If the hook fails, the file and
     * the cache stay untouched.
     */
    public void delete(QueryRuntime queryRuntime)
            throws PathAliasLookupException {

        TLSPermission.checkAdminPermission();
        DataSourceFile dataSourceFile = null;

        try {

            checkForDeletable(queryRuntime);
            checkForBackupPathStillBeingReferenced(queryRuntime);
            Server.getInstance()
            .getContextFactory()
            .getPathAliasOperationsInstance()
            .deletePathAlias(this);
            dataSourceFile = getDataSourceFileFromId(queryRuntime, true);
            dataSourceFile.delete(queryRuntime);

            CacheManager.remove(m_id, CacheType.PATHALIAS_CACHETYPE);

        } catch (TLException e) {
            throw new PathAliasDeleteException(e);
        } finally {
            // Closes the file even when the delete or the cache removal throws.
            if (dataSourceFile != null)
                dataSourceFile.close(queryRuntime);
        }
    }

    public PathaliasDescriptor getDescriptor() {
        return m_pathAliasDescriptor;
    }

    /**
     * Opens the stored file with update true, so m_id is used as is, and replaces the descriptor
     * with the unmarshalled content. The reader and the file are closed in that order whatever
     * happens.
     */
    private void loadPathAliasDescriptor(QueryRuntime queryRuntime)
            throws IOException,
                           TLException,
                           MarshalException,
                           ValidationException {

        DataSourceFile      dataSourceFile = null;
        AutoDetectionReader reader = null;

        try {

            dataSourceFile = getDataSourceFileFromId(queryRuntime, true);
            reader = new AutoDetectionReader(
                    new DataSourceFileInputStream(queryRuntime,
                            dataSourceFile));
            m_pathAliasDescriptor = PathaliasDescriptor.unmarshalPathaliasDescriptor(
                    reader);
        } finally {
            IO.close(reader);

            if (dataSourceFile != null)
                dataSourceFile.close(queryRuntime);
        }
    }

    /**
     * With update false and a document ID supplied at creation, m_id is first rebuilt from that
     * string. Otherwise the file is opened for the current m_id, which is NO_ID during a plain
     * creation.
     */
    private DataSourceFile getDataSourceFileFromId(QueryRuntime queryRuntime, boolean update) throws CollectionException,
                                                        DataSourceFileOpenException,
                                                        IdCreationException {

        TLSPermission.checkAdminPermission();

        if (!update && this.m_documentIdString!=null) {
            m_id=new PathAliasId(this.m_documentIdString);
        }
        return CollectionInstanceFactory.getCollection(CollectionId.PATHALIAS_COLLECTION).openFile(queryRuntime, m_id);
    }


    public String getDescription() {
        return m_pathAliasDescriptor.getDescription();
    }


    public Id getId() {
        return m_id;
    }

    public String getPath() {
        return m_pathAliasDescriptor.getPath();
    }

    /**
     * On success it returns the file's query sequence without closing the file. On an open or
     * query failure it closes the file if one was opened; every error becomes
     * PathAliasSerializeException.
     */
    public InputSequence getPathAliasForRead(QueryRuntime queryRuntime) throws PathAliasSerializeException {

        DataSourceFile dataSourceFile = null;

        try {

            dataSourceFile = getDataSourceFileFromId(queryRuntime, true);
            return    dataSourceFile.query(queryRuntime);
        } catch (DataSourceFileOpenException e) {
            if (dataSourceFile != null) dataSourceFile.close(queryRuntime);
            throw new PathAliasSerializeException(e);
        } catch (DataSourceFileQueryException e) {
            if (dataSourceFile != null) dataSourceFile.close(queryRuntime);
            throw new PathAliasSerializeException(e);
        } catch (TLException e) {
            throw new PathAliasSerializeException(e);
        }
    }

    /**
     * Unless the override flag is set, the reference check runs before the update hook. The
     * descriptor is then written over the existing file, and m_id keeps its value because update
     * is true.
     */
    public void save(QueryRuntime queryRuntime)
            throws TLException {

        if(!this.m_overidePathAliases)
            checkForAlterable(queryRuntime);
        Server.getInstance()
        .getContextFactory()
        .getPathAliasOperationsInstance()
        .updatePathAlias(this);

        m_id = writeDescriptorToDisk(queryRuntime, m_pathAliasDescriptor, true);
    }

    public void setDescription(String description) {
        m_pathAliasDescriptor.setDescription(description);
    }

    /**
     * Rejects a name that already has an associated ID; the change stays in memory until save.
     */
    public void setName(String name)
            throws PathAliasNameAlreadyExistsException {

        assert name != null;
        validatePathNameDoesNotExist(name);
        m_pathAliasDescriptor.setName(name);

    }

    /**
     * Only an existing directory is accepted, unless the "embedded" system property is true, in
     * which case any path passes.
     */
    public void setPath(String path)
            throws PathAliasInvalidPathException {

        if (!isValidFile(path) && !isEmbeddedMode()) {

            InvalidPathAliasException e = new InvalidPathAliasException();
            e.setArguments(path);
            throw e;
        }
        m_pathAliasDescriptor.setPath(path);
    }

    public InternalEntryId getInternalEntryId() {
        return m_internalEntryId;
    }

    // ------------------------- private methods
    private static boolean isValidFile(String path) {
        File file = new File(path);
        return file.exists() && file.isDirectory();
    }

    /**
     * Looks the name up through the name factory. An associated ID means it is taken
     * (PathAliasNameInUseException); a failure to build the name becomes
     * DeterminePathAliasNameInUseException.
     */
    private static void validatePathNameDoesNotExist(String name)
            throws PathAliasNameAlreadyExistsException {

        try {
            final PathAliasName aName     = PathAliasNameInstanceFactory.getName(name);
            boolean            hasDocumentId = aName.hasAssocatedId();

            if (hasDocumentId) {
                final PathAliasNameInUseException e = new PathAliasNameInUseException();

                e.setArguments(name);
                throw e;
            }
        } catch (NameCreationException e) {
            throw new DeterminePathAliasNameInUseException(e);
        }
    }

    /**
     * Requires admin permission and a valid path (existing directory, or embedded mode) before
     * opening anything. It marshals the descriptor into the file and caches this instance under
     * the resulting ID.
     */
    private Id writeDescriptorToDisk(QueryRuntime queryRuntime,
            PathaliasDescriptor pathAliasDescriptor,
            boolean             update)
            throws PathAliasWriteException, PathAliasInvalidPathException {


        TLSPermission.checkAdminPermission();



        if (!isValidFile(pathAliasDescriptor.getPath()) && !isEmbeddedMode()) {

            InvalidPathAliasException e = new InvalidPathAliasException();
            e.setArguments(pathAliasDescriptor.getPath());
            throw e;

        }

        OutputStream   out         = null;
        DataSourceFile dataSourceFile = null;

        try {

            dataSourceFile = getDataSourceFileFromId(queryRuntime, update);
            out = new DataSourceFileOutputStream(queryRuntime, dataSourceFile, update);

            final OutputStreamWriter streamWriter    = new OutputStreamWriter(out);
            final Marshaller         marshaller = new Marshaller(streamWriter);

            // Writes the descriptor as an element without an XML declaration.
            marshaller.setMarshalAsDocument(false);
            marshaller.marshal(pathAliasDescriptor);
            out.flush();
            // For a new file, the storage-assigned document ID becomes m_id and the internal entry
            // ID is rebuilt to match.
            if (!update){
            	m_id = dataSourceFile.getInternalEntryId().getDocumentId();
            	this.setIntenalEntryId();
            }

            CacheManager.add(this, m_id, CacheType.PATHALIAS_CACHETYPE, false);

            return m_id;
        } catch (Exception e) {
            TraceLogMessage.error(e);
            throw new PathAliasWriteException(e);
        } finally {
            IO.close(out);
            if (dataSourceFile != null)
                dataSourceFile.close(queryRuntime);

        }
    }

    private void setIntenalEntryId(){

    	m_internalEntryId = new InternalEntryId(DatabaseId.ADMIN_DATABASE, CollectionId.PATHALIAS_COLLECTION, this.m_id);
    }

   public void setOverRidePathAlias(boolean overridePathAlias){

       this.m_overidePathAliases=overridePathAlias;
    }

    /**
     * Reads the "embedded" system property case-insensitively; an absent property counts as false.
     */
    private static boolean isEmbeddedMode(){
        String embedded = System.getProperty("embedded","false");
        return embedded.equalsIgnoreCase("true");
    }
}
