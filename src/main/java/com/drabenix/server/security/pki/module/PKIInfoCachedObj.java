/*
 * Keeps one named PKI entry's PkiInfo in memory, tied to its stored resource and cached under that
 * resource's document id. get looks in the cache first and otherwise loads the entry from storage
 * under a lock on the interned name, then caches it. save writes the PkiInfo back through
 * PKIResourceManager, either creating the resource or updating it, and registers the object in the
 * cache. delete drops the resource and evicts the cache entry, and readPkiInfo marshals the held
 * PkiInfo into any SAX handler.
 */
package com.drabenix.server.security.pki.module;

import com.drabenix.error.TLException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.dataobjects.PkiInfo;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceDocumentHandler;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.QueryIOException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.ContentHandler;

public class PKIInfoCachedObj
{
    private String m_documentName;
    private PkiInfo m_pkiInfo;
    /**
     * Document id of the stored resource, used as the cache key; it is set by initialize when
     * loading, or by save when creating.
     */
    private InternalEntryId m_documentInternalId;
    
    /**
     * Loading constructor, used only by get; it reads and unmarshals the stored resource at once,
     * so a failure here leaves no half-built object.
     */
    private PKIInfoCachedObj(String documentName) throws TLException
    {
        m_documentName = documentName;        
        initialize(ServerRuntime.getInstance());
    }
    
    /**
     * Constructor for an entry that has not been stored yet; m_documentInternalId stays null until
     * save(runtime, false) creates the resource and reads the id back.
     */
    protected PKIInfoCachedObj(String documentName, PkiInfo pkiInfo)
    {
        m_documentName = documentName;
        m_pkiInfo = pkiInfo;
    }
    
    /**
     * May return null when no grants were ever added; PKIFunctions checks for null before running
     * grant-based permission checks.
     */
    public GrantList getGrantList()
    {
        return m_pkiInfo.getGrantList();
    }
    
    public void setGrantList(GrantList grantList)
    {
        m_pkiInfo.setGrantList(grantList);
    }
    
    public void addGrant(Grant grant)
    {
        // Locks the same interned name string that get locks while loading, so the grant list is
        // created only when it is still absent.
        synchronized (m_documentName.intern())
        {
            if (m_pkiInfo.getGrantList() == null)
            {
                m_pkiInfo.setGrantList(new GrantList());
            }
        }
        
        m_pkiInfo.getGrantList().addGrant(grant);
    }
    
    public void setExpirationTime(Date date)
    {
        m_pkiInfo.setExpirationDate(date);
    }
    
    public Date getExpirationTime()
    {
        return m_pkiInfo.getExpirationDate();
    }    
    
    public InternalEntryId getDocumentInternalId()
    {
         return m_documentInternalId;
    }
    
    
    /**
     * Writes the PKI info to its resource, updating an existing one or creating
     * a new one, and caches this object.
     */
    public boolean save(QueryRuntime runtime, boolean update)
        throws TLException
    {
        // With no runtime given, errors from this save are reported to the server runtime instead.
        if (runtime == null)
        {
            runtime = ServerRuntime.getInstance();
        }
        
        OutputSequence sequence = null;
        boolean success = false;
        try
        {
            PKIResourceManager pkiResourceManager = PKIResourceManager.getInstance();
            
            if (update)
            {                
                // The update path reuses the id already held by this object, which is filled only
                // on loaded objects or after a create.
                sequence = pkiResourceManager.updateResource(runtime, m_documentName);
                OutputSequenceDocumentHandler output = new OutputSequenceDocumentHandler(sequence);
                
                m_pkiInfo.marshal(output);
                CacheManager.add(this, m_documentInternalId.getDocumentId(), CacheType.PKI_INFO_CACHETYPE, true);
            }
            else             
            {                    
                sequence = pkiResourceManager.createResource(runtime, m_documentName);
                OutputSequenceDocumentHandler output = new OutputSequenceDocumentHandler(sequence);
                m_pkiInfo.marshal(output);    
                // The id can only be looked up after createResource, because the document does not
                // exist before that call.
                m_documentInternalId = pkiResourceManager.getDocumentId(m_documentName);
                CacheManager.add(this, m_documentInternalId.getDocumentId(), CacheType.PKI_INFO_CACHETYPE, false);
            }
            success = true;
        }
        catch (MarshalException me)
        {
            // Marshal, validation and I/O failures are reported to the runtime and make save
            // return false instead of throwing; updateExpirationDate then rolls back its
            // transaction.
            runtime.error(QueryIOException.streamError(me));
        }
        catch (ValidationException ve)
        {
            runtime.error(QueryIOException.streamError(ve));
        }
        catch (IOException ioe)
        {
            runtime.error(QueryIOException.streamError(ioe));
        }
        finally
        {
            if (sequence != null)
            {
                try
                {
                    // The output sequence is completed even when marshalling failed; an error
                    // while completing it is only logged, so it cannot replace the exception or
                    // result already decided.
                    sequence.setComplete();
                }
                catch (TLException tle)
                {                    
                    logExceptionAsError(tle);
                }
            }                
        }
        
        return success;
    }
    
    public void delete(QueryRuntime runtime) 
        throws TLException     
    {
        try
        {
            PKIResourceManager pkiResourceManager = PKIResourceManager.getInstance();
            pkiResourceManager.dropResource(runtime, m_documentName);    
            // Runs only if dropResource succeeded; if the drop throws, the cached object stays in
            // place and the error is logged and rethrown.
            CacheManager.remove(m_documentInternalId.getDocumentId(), CacheType.PKI_INFO_CACHETYPE);
        }
        catch (TLException tle)
        {            
            logExceptionAsError(tle);
            throw tle;
        }
    }
    
    public void readPkiInfo(ContentHandler contentHandler)
        throws TLException    
    {
        try
        {        
            // Marshals straight into the handler; in PKIFunctions.list that handler wraps the
            // query's result buffer.
            m_pkiInfo.marshal(contentHandler);
        }
        catch (MarshalException me)
        {
            TLException tle = new TLException(me);
            logExceptionAsError(tle);
            throw tle;
        }
        catch (ValidationException ve)
        {
            TLException tle = new TLException(ve);
            logExceptionAsError(tle);
            throw tle;
        }
        catch (IOException ioe)
        {
            TLException tle = new TLException(ioe);
            logExceptionAsError(tle);
            throw tle;
        }
    }
    
    public static PKIInfoCachedObj get(String pkiName) throws TLException
    {
        // The document id is resolved first because it is the cache key.
        InternalEntryId documentId = PKIResourceManager.getInstance().getDocumentId(pkiName);
        PKIInfoCachedObj pkiInfoObj = CacheManager.get(documentId.getDocumentId(), CacheType.PKI_INFO_CACHETYPE);
        if (pkiInfoObj == null)
        {
            synchronized (pkiName.intern())
            {
                // Checks the cache again inside the lock, so a second thread that waited on the
                // same name reuses the object the first thread loaded.
                pkiInfoObj = CacheManager.get(documentId.getDocumentId(), CacheType.PKI_INFO_CACHETYPE);
                if (pkiInfoObj == null)
                {
                    pkiInfoObj = new PKIInfoCachedObj(pkiName);
                    // The key comes from the id that initialize read, the same entry the lookup
                    // above resolved.
                    CacheManager.add(pkiInfoObj, pkiInfoObj.getDocumentInternalId().getDocumentId(), CacheType.PKI_INFO_CACHETYPE, false);
                }
            }
        }
        return pkiInfoObj;
    }
    
    public PkiInfo getPkiInfo() throws TLException    
    {
        return m_pkiInfo;
    }
    
    private static void logExceptionAsError(Exception e)
    {
        TraceLogMessage.error(e);
    }

    
    
    private void initialize(QueryRuntime runtime) throws TLException
    {
        PKIResourceManager pkiResourceManager = PKIResourceManager.getInstance();
        
        try
        { 
            InputSequence inputSequence = pkiResourceManager.retrieveResource(runtime, m_documentName);
            
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The stored resource is serialized to UTF-8 bytes and then read back below with the
            // same charset, so the unmarshaller sees the text unchanged.
            InputUtility.read(inputSequence, OutputSequenceSerializer.newInstanceUTF8(out), true);        
            
            ByteArrayInputStream input = new ByteArrayInputStream(out.toByteArray());   
            
            m_pkiInfo = PkiInfo.unmarshalPkiInfo(new InputStreamReader(input, StandardCharsets.UTF_8));    
            m_documentInternalId = pkiResourceManager.getDocumentId(m_documentName);
        }    
        catch (MarshalException | ValidationException e)        
        {
            // Unmarshal failures are reported and then thrown, so no object is left with
            // m_pkiInfo and m_documentInternalId unset.
            TLException tle = new TLException(e);
            runtime.error(tle);
            throw tle;
        }
    }
}
