package com.drabenix.server.security.pki.module;

import com.drabenix.error.TLException;
import com.drabenix.error.server.UserException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.dataobjects.Key;
import com.drabenix.server.dataobjects.PkiInfo;
import com.drabenix.server.dataobjects.PkiInfoChoice;
import com.drabenix.server.dataobjects.PrivateKey;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.lock.ExclusiveDocumentLock;
import com.drabenix.server.lock.Lock;
import com.drabenix.server.security.pki.GenerateKey;
import com.drabenix.server.security.pki.PkiException;
import com.drabenix.server.session.Session;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceDocumentHandler;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dom.BinaryNode;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.module.BuiltInModule;

import java.util.Date;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;

/**
 * Built-in XQuery module bound to the "xquery:modules:pki" URI, with its functions described by
 * pki-module-descriptor.xml. Only the single INSTANCE exists because the constructor is private.
 */
public class PKIFunctions extends BuiltInModule
{
    private static final CharArrayReference MODULE_URI = new CharString("xquery:modules:pki");
    private static final PKIFunctions INSTANCE = new PKIFunctions();    

    private static final String ALGORITHM_RSA     = "RSA";
    private static final String ALGORITHM_DSA     = "DSA";
    private static final String UNKNOWN_USER      = "UnknownUser";

    private PKIFunctions()
    {
        // The descriptor is loaded as a resource from this class's own package.
        super(MODULE_URI, PKIFunctions.class.getResourceAsStream("pki-module-descriptor.xml"));
    }
    
    public static PKIFunctions getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * The runtime itself is returned as the module context, so there is no per-query state to set
     * up here or to release in end.
     */
    public Object begin(QueryRuntime queryRuntime, String originalURI, QName prefix)
        throws TLException
    {
        return queryRuntime;
    }
    
    public void end(Object context) 
    {
        return;
    }
    
    /**
     * Registers PKI keys with the specified name using details.
     * 
     * @param oRuntime  The single instance of the runtime.
     * @param pkiName The text representing the filename.
     * @param publicKey The byte array representing the public key.
     * @param privateKey The byte array represeting private key.
     * @param password   The text representing the password for protecting private key.
     * @param expiration The expiration date.     
     * @param description The text representing the description of this Pki.
     * 
     * @throws TLException If there is a problem with database directly.
     */
    public XSBoolean register(Object oRuntime, XSString pkiName, BinaryNode publicKey, BinaryNode privateKey, XSString password, XSDateTime expiration, XSString description)
        throws TLException
    {
        // The create permission is checked before the existence check, so a caller without
        // permission gets the permission error even when the name is already taken.
        PKIResourceManager pkiResourceManager = PKIResourceManager.getInstance();
        pkiResourceManager.checkDocumentCreatePermission();
        String pki = pkiName.asString();    
        QueryRuntime runtime = (QueryRuntime) oRuntime;        
        
        if (pkiResourceManager.resourceExists(runtime, pki))
        {
            // Every failure in this module is reported to the runtime first and then thrown.
            QueryIOException qe = QueryIOException.fileAlreadyExists(pki);
            runtime.error(qe);
            throw qe;
        }
        
        // This variant stores a raw public key, so the certificate is passed as null.
        PkiInfo pkiInfo = createPkiInfo(publicKey, null, privateKey, password, expiration, description);
        PKIInfoCachedObj pkiInfoObj = new PKIInfoCachedObj(pki, pkiInfo);
        // With update set to false, save creates a new resource. It returns false rather than
        // throwing when marshalling fails, and that error has already been reported to the
        // runtime.
        boolean b = pkiInfoObj.save(runtime, false);
        return b ? XSBoolean.TRUE : XSBoolean.FALSE;
    }
    
    /**
     * Registers PKI keys with the specified name using details.
     * 
     * @param oRuntime  The single instance of the runtime.
     * @param pkiName The text representing the filename.
     * @param certificate The byte array representing the public key certificate.
     * @param privateKey The byte array represeting private key.
     * @param password   The text representing the password for protecting private key.
     * @param description The text representing the description of this Pki.
     * 
     * @throws TLException If there is a problem with database directly.
     */
    public XSBoolean register(Object oRuntime, XSString pkiName, BinaryNode certificate, BinaryNode privateKey, XSString password, XSString description)
    throws TLException
    {
        PKIResourceManager pkiResourceManager = PKIResourceManager.getInstance();
        pkiResourceManager.checkDocumentCreatePermission();
        String pki = pkiName.asString();
        QueryRuntime runtime = (QueryRuntime) oRuntime;
        
        if (pkiResourceManager.resourceExists(runtime, pki))
        {
            QueryIOException qe = QueryIOException.fileAlreadyExists(pki);
            runtime.error(qe);
            throw qe;
        }  
      
        // Registering with a certificate sets no expiration date, because createPkiInfo skips a
        // null expiration.
        PkiInfo pkiInfo = createPkiInfo(null, certificate, privateKey, password, null, description);
        PKIInfoCachedObj pkiInfoObj = new PKIInfoCachedObj(pki, pkiInfo);
        boolean b = pkiInfoObj.save(runtime, false);
        return b ? XSBoolean.TRUE : XSBoolean.FALSE;
    }    

    /**
     * Unregisters PKI keys for the specified name. If the name is empty, the
     * empty sequence will be returned. If the entry exists, this entry will be
     * unregistered.
     * 
     * @param oRuntime The single instance of the runtime.
     * @param pkiName The text representing the name of the entry.
     * 
     * @throws TLException If the entry does not exist or the entry can not be
     *         removed.
     */
    public XSBoolean unregister(Object oRuntime, XSString pkiName)
        throws TLException
    {
        PKIResourceManager pkiResourceManager = PKIResourceManager.getInstance();
        QueryRuntime runtime = (QueryRuntime) oRuntime;
        String pki = pkiName.asString();

        // An empty name returns the empty sequence before any existence or permission check.
        if (pkiName.isEmpty())
        {
            return XSBoolean.EMPTY;
        }

        if (!pkiResourceManager.resourceExists(runtime, pki))
        {
            QueryIOException qe = QueryIOException.fileNotExists(pki);
            runtime.error(qe);
            throw qe;
        }

        // The delete permission is checked only after the entry is known to exist, so a missing
        // name gives fileNotExists whatever the caller's rights.
        pkiResourceManager.checkDocumentDeletePermission();

        PKIInfoCachedObj pkiInfoObj = PKIInfoCachedObj.get(pki);
        
        // The grant list is per entry and may be absent. An entry with no grants needs only the
        // document delete permission.
        if (pkiInfoObj.getGrantList() != null)
        {
            pkiResourceManager.checkUnRegisterKeyPermission(pkiInfoObj.getGrantList());
        }
        pkiInfoObj.delete(runtime);        
        return XSBoolean.TRUE;        
    }

    /**
     * Writes the PKI details of the specified entry into the results.
     * 
     * @param oRuntime The single instance of the runtime.
     * @param resultsBuffer The value object representing the results.
     * @param pkiName The text representing the name of the entry.
     * 
     */
    public OutputSequence list(Object oRuntime, OutputSequence resultsBuffer, XSString pkiName)
        throws TLException
    {
        PKIResourceManager pkiResourceManager = PKIResourceManager.getInstance();        
        String pki = pkiName.asString();

        // For an empty name the buffer is returned as it is, without being marked complete.
        if (pkiName.isEmpty())
        {
            return resultsBuffer;
        }

        try
        {
            pkiResourceManager.checkDocumentReadPermission();
            
            PKIInfoCachedObj pkiInfoObj = PKIInfoCachedObj.get(pki);
            
            if(pkiInfoObj.getGrantList() != null)
            {
                pkiResourceManager.checkListKeyPermission(pkiInfoObj.getGrantList());                
            }
            
            pkiInfoObj.readPkiInfo(new OutputSequenceDocumentHandler (resultsBuffer));
        }
        finally
        {
            // The buffer is completed even when a permission check or marshalling throws, so its
            // reader still sees the end of the sequence.
            if (resultsBuffer != null)
            {
                resultsBuffer.setComplete();
            }
        }

        return resultsBuffer;
    }
    
    /**
     * Returns the names of the names of all pki entries registered on the server.
     * 
     * @param oRuntime
     *            The current single instance of the runtime.
     * @return The names of all registered pki entries.
     */
    public OutputSequence list(Object oRuntime, OutputSequence buffer)
        throws TLException
    {
        PKIResourceManager pkiResourceManager = PKIResourceManager.getInstance();        
    
        InputUtility.read(pkiResourceManager.listResources((QueryRuntime) oRuntime), buffer, true);
    
        return buffer;
    }
    
    /**
     * Returns true if currentTime is later than the expiration time,
     * otherwise returns false. An empty currentTime is set to the current time.
     * 
     * @param oRuntime
     *            The single instance of the runtime
     * @param pkiName
     *            The text representing the name of the entry
     * @param currentTime
     *            The time to compare with the expiration time
     * @return true or false     
     */
    public XSBoolean isExpired(Object oRuntime, XSString pkiName,
                                                XSDateTime currentTime)
        throws TLException
    {
        String pki = pkiName.asString();
        
        if (pkiName.isEmpty())
        {
            return XSBoolean.EMPTY;
        }
        
        QueryRuntime runtime = (QueryRuntime)oRuntime;
        PKIResourceManager pkiResourceManager = PKIResourceManager.getInstance();
        
        // The read permission is checked before existence, unlike unregister.
        pkiResourceManager.checkDocumentReadPermission();
        
        if (!(pkiResourceManager.resourceExists(runtime, pki)))
        {
            QueryIOException qe = QueryIOException.fileNotExists(pki);
            runtime.error(qe);
            throw qe;
        }
        
        // An empty time is filled in place with the current time in milliseconds, so the caller's
        // XSDateTime object is changed.
        if (currentTime.isEmpty())
        {
            currentTime.attach(System.currentTimeMillis());
        }
        
        PKIInfoCachedObj pkiInfoObj = PKIInfoCachedObj.get(pki);                        
        Date expirationTime = pkiInfoObj.getExpirationTime();
        
        XSBoolean retValue;
        // Both sides are in milliseconds. The comparison is strict, so a time equal to the
        // expiration counts as not expired.
        if (expirationTime != null && currentTime.getDateTime() > expirationTime.getTime())
        {
            retValue = XSBoolean.getBoolean(true);
        }
        else
        {
            retValue = XSBoolean.getBoolean(false);
        }
        
        return retValue;
    }

    /**
     * Updates the PKI entry with the new expiration date and returns true
     * if the update was committed.
     * 
     * @param oRuntime
     *            The single instance of the runtime.
     * @param pkiName
     *            The text representing the name of the pki entry.
     * @param dateTime
     *            The new expiration date.
     * 
     * @throws TLException If the entry does not exist or the transaction fails.
     */
    public XSBoolean updateExpirationDate(Object oRuntime, XSString pkiName,
                                                XSDateTime dateTime)
        throws TLException
    {
        String pki = pkiName.asString();
        
        if (pkiName.isEmpty())
        {
            return XSBoolean.EMPTY;
        }
        
        QueryRuntime runtime = (QueryRuntime)oRuntime;
        PKIResourceManager pkiResourceManager = PKIResourceManager.getInstance();
        
        pkiResourceManager.checkDocumentUpdatePermission();
        
        if (!(pkiResourceManager.resourceExists(runtime, pki)))
        {
            QueryIOException qe = QueryIOException.fileNotExists(pki);
            runtime.error(qe);
            throw qe;
        }

        InternalEntryId pkiId = null;
        Lock docLock = null;
        XSBoolean retValue = XSBoolean.getBoolean(false);        
        boolean begun = false;
                
        try
        {
            // The order is: resolve the id, begin the transaction, then take the exclusive
            // document lock. Concurrent updates of the same entry are serialized from here on.
            pkiId = pkiResourceManager.getDocumentId(pki);
            InternalTransactionHandler.getInstance().begin();
            begun = true;
            docLock = new ExclusiveDocumentLock(pkiId);
            docLock.acquire();
            // The entry is fetched only after the lock is held, so the change is applied to the
            // current cached copy.
            PKIInfoCachedObj pkiInfoObj = PKIInfoCachedObj.get(pki);                        
            pkiInfoObj.setExpirationTime(new Date(dateTime.getDateTime()));
            // With update set to true, the existing resource is rewritten and the cache entry is
            // replaced.
            if (!pkiInfoObj.save(runtime, true))
            {
                begun = false;
                InternalTransactionHandler.getInstance().rollback();
                return retValue;
            }

            InternalTransactionHandler.getInstance().commit();
            // The result becomes true only once the commit has returned.
            retValue = XSBoolean.getBoolean(true);
        }
        catch(RollbackException re)
        {
            // Each commit failure rolls back, is reported to the runtime and is rethrown wrapped
            // in a TLException.
            InternalTransactionHandler.getInstance().rollback();
            TLException tle = new TLException(re);
            runtime.error(tle);
            throw tle;
        }
        catch(HeuristicMixedException hme)
        {
            InternalTransactionHandler.getInstance().rollback();
            TLException tle = new TLException(hme);      
            runtime.error(tle); 
            throw tle;
        }
        catch(HeuristicRollbackException hre)
        {
            InternalTransactionHandler.getInstance().rollback();
            TLException tle = new TLException(hre);      
            runtime.error(tle); 
            throw tle;
        }
        catch(TLException tle)
        {
            if (begun)
            {
                InternalTransactionHandler.getInstance().rollback();
            }
            throw tle;
        }
        finally
        {
            // The lock is released after commit or rollback, and also when an exception escapes;
            // it is skipped if acquisition never happened.
            if (docLock != null)
            {
                docLock.release();
            }
        }
        
        return retValue;
    }
    
    /**
     * Generates a pair of asymmetric keys in PKI with the specified name, using the specified algorithm, password, expiration date and key size.
     * 
     * @param oRuntime  The single instance of the runtime.
     * @param pkiName The text representing the filename.
     * @param algorithm The text representing the algorithm to be used in generating the key pair. Allowed values are "DSA" and "RSA".
     * @param password   The text representing the password for protecting the private key.
     * @param expiration The expiration date.     
     * @param keySize    The size of the key.
     * 
     * @throws TLException If there is a problem with database directly.
     */
    public XSBoolean generateKeyPair(Object oRuntime, XSString pkiName, XSString algorithm, XSString password, XSDateTime expiration, XSInteger keySize) throws TLException
    {
        PKIResourceManager pkiResourceManager = PKIResourceManager.getInstance();
        String pki = pkiName.asString();
        
        if (pkiName.isEmpty())
        {
            return XSBoolean.EMPTY;
        }
        
        QueryRuntime runtime = (QueryRuntime) oRuntime;
        
        // The algorithm is matched case-insensitively against "DSA" and "RSA", before any
        // permission or existence check.
        if (!Strings.equalsIgnoreCase(algorithm, ALGORITHM_DSA) &&!Strings.equalsIgnoreCase(algorithm, ALGORITHM_RSA))
        {
            PkiException pe = PkiException.algorithmNotSupported(algorithm.getTypedValue().asString());
            runtime.error(pe);
            throw pe;
        }
        
        pkiResourceManager.checkDocumentCreatePermission();
        
        // The algorithm is passed on as written, so "rsa" reaches GenerateKey in lower case.
        String algo = algorithm.asString();
        
        if (pkiResourceManager.resourceExists(runtime, pki))
        {
            QueryIOException qe = QueryIOException.fileAlreadyExists(pki);
            runtime.error(qe);
            throw qe;
        }
        
        // The user name stays null when there is no session or the user lookup fails, and
        // generation still goes ahead.
        String sessionUserName = null;
        Session session = RequestStateManager.getInstance().getUserSession();
        
        if (session != null)
        {
            try
            {
            sessionUserName = session.getUser().getLoginName();
            }
            catch (UserException e)
            {
            }
        }
        
        try
        {
            // A key size of 0 is passed when none was given.
            int keyS = 0;
            if (!keySize.isEmpty())
            {
                keyS = keySize.getInteger().intValue();
            }
            PkiInfo pkiInfo = GenerateKey.generateKey(algo, null, sessionUserName, keyS);
            pkiInfo.getPrivateKey().setPassword(password.getTypedValue().asString());
            
            // An expiration date is set only when one was supplied.
            if (!expiration.isEmpty()) 
            {
                pkiInfo.setExpirationDate(new Date(expiration.getDateTime()));
            }
            
            PKIInfoCachedObj pkiInfoObj = new PKIInfoCachedObj(pki, pkiInfo);
            boolean save = pkiInfoObj.save(runtime, false);
            return save ? XSBoolean.getBoolean(true) : XSBoolean.getBoolean(false);
        }
        catch (TLException tle)
        {
            runtime.error(tle);
            throw tle;
        }        
    }
    
    /**
     * Create the Pki Info object based on the values of its attributes 
     * 
     * @param publicKey The byte array representing the public key.
     * @param certificate The byte array representing the certificate.
     * @param privateKey The byte array represeting private key.
     * @param password   The text representing the password for protecting private key.
     * @param expiration The expiration date.
     * @param description The text representing the description of this Pki.
     * @return PkiInfo object.
     */
    private PkiInfo createPkiInfo(BinaryNode publicKey, BinaryNode certificate, BinaryNode privateKey, XSString password, XSDateTime expiration, XSString description)
    {
        // These assertions run only when assertions are enabled. If both a public key and a
        // certificate are given, the public key is stored and the certificate is dropped.
        assert (privateKey != null) : "private key is null";
        assert (certificate != null || publicKey != null) : "certicate and public key are null";        
        
        PkiInfo pkiInfo = new PkiInfo();
        PkiInfoChoice pkiChoice = new PkiInfoChoice();
        
        if (publicKey != null)
        {
            Key pubKey = new Key();
            pubKey.setContent(publicKey.getData().getArray());
            pkiChoice.setPublicKey(pubKey);
        }
        else if (certificate != null)
        {
            Key cert = new Key();
            cert.setContent(certificate.getData().getArray());
            pkiChoice.setCertificate(cert);
        }
        pkiInfo.setPkiInfoChoice(pkiChoice);
        PrivateKey privKey = new PrivateKey();
        privKey.setContent(privateKey.getData().getArray());
        
        // A null password leaves the private key without a password.
        if (password != null)
        {
            privKey.setPassword(password.getTypedValue().asString());            
        }  
        if (expiration != null)
        {
            pkiInfo.setExpirationDate(new Date(expiration.getDateTime()));
        }
        
        pkiInfo.setPrivateKey(privKey);
        
        String sessionUserName = null;
        Session session = RequestStateManager.getInstance().getUserSession();
        
        if (session != null)
        {
            // The author is set only when the login name was obtained; a failed lookup leaves the
            // author unset.
            try
            {
                sessionUserName = session.getUser().getLoginName();
                pkiInfo.setAuthor(sessionUserName);
            }
            catch (UserException e)
            {
                sessionUserName = null;
            }
        }
        
        // The description is always read, so callers must pass a non-null value.
        pkiInfo.setDescription(description.getTypedValue().asString());
        
        return pkiInfo;
    }

}
