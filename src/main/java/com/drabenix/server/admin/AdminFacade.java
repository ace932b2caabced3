/*
 * Exposes server administration as static functions that take and return XQuery typed values,
 * covering sessions, users, groups, databases, collections, validation documents, data sources,
 * path aliases, adapters, permissions, server configuration, backups, logs and plugins. Most
 * methods unwrap XSString, XSBoolean, XSInteger or InputSequence arguments into Java strings,
 * booleans, arrays or nulls. They then call TLSAdministrative, CollectionAdministrative or
 * BackupAdministrative and wrap the answer as an XSBoolean or an InputSequence. Collection, schema
 * and DTD names are mostly resolved through URI against the current DynamicContext, and
 * configuration sequences are serialized into an InputSequenceStream first. Many argument problems
 * go to the warning or error logging helpers and end with FALSE, EMPTY or the empty sequence
 * rather than an exception.
 */
package com.drabenix.server.admin;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionInvalidValidationDocumentURIException;
import com.drabenix.error.server.SessionException;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.SystemAction;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.dataobjects.ValidationDocumentUri;
import com.drabenix.server.security.EncryptionHelper;
import com.drabenix.server.session.Session;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSAnySimpleType;
import com.drabenix.xml.types.XSBase64Binary;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSLanguage;
import com.drabenix.xml.types.XSPositiveInteger;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.dynamic.AdminException;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceStream;
import com.drabenix.xquery.io.QueryIOException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Holds only static members; the private constructor stops anyone from creating instances.
 */
public final class AdminFacade {

   private AdminFacade(){};

   /**
    * convert maps an empty session to null before the static kill call. The result is TRUE on
    * success but XSBoolean.EMPTY, not FALSE, on failure, so a caller testing for false will not
    * see a failed kill.
    */
   public static XSBoolean killSession(XSString session) throws TLException{
      return TLSAdministrative.killSession(convert(session))? XSBoolean.TRUE : XSBoolean.EMPTY;
   }

   /**
    * Unlike killSession, a back-end false comes back through getBoolean rather than as an empty
    * boolean.
    */
   public static XSBoolean killAllSessions() throws TLException{
      return XSBoolean.getBoolean(TLSAdministrative.killAllSessions());
   }

   public static InputSequence listUser(XSString user) throws TLException{
      assert user != null : "AdminFacade::listUser(): userId is null.";
      // An empty user short-circuits to the shared empty sequence without reaching the back end;
      // otherwise the static listing runs against the current DynamicContext.
      return user.isEmpty() ? EmptySequence.getInstance() : TLSAdministrative.listUser(DynamicContext.getInstance(),user.toString());
   }

   /**
    * Plain-text password variant: the password string goes to the back end with true in the flag
    * after it, while the base64 overload sends false there. Only database turns empty into null;
    * user, name and locale are passed as their text even when empty. The groups sequence is
    * flattened by accumulate, which drops empty items.
    */
   public static InputSequence createUser(XSString user, XSString name, XSString password, XSString database, XSBoolean locked, XSLanguage _default, InputSequence groups) throws TLException{
      assert user != null : "AdminFacade::createUser(): userId is null.";
      assert name != null : "AdminFacade::createUser(): name is null.";
      assert password != null : "AdminFacade::createUser(): password is null.";
      assert locked != null : "AdminFacade::createUser(): isLocked is null.";
      assert _default != null : "AdminFacade::createUser(): locale is null.";
      assert groups != null : "AdminFacade::createUser(): groups is null.";

      // getAdministrative builds a new TLSAdministrative on each call, so this reference is used
      // only for this one request.
      TLSAdministrative admin = getAdministrative();
      if (admin != null) {
    	  return admin.createUser(DynamicContext.getInstance(),
                                  user.toString(),
                                  name.toString(),
                                  password.toString(),
                                  true,
                                  database.isEmpty() ? null : database.toString(),
                                  locked.getBooleanValue(),
                                  _default.toString(),
                                  accumulate(groups));
      }
      else {
          // The error helper logs, and the return that follows gives the caller an empty sequence
          // whether or not the log call throws.
          error(AdminException.noAdministrative("create-user"));
          return EmptySequence.getInstance();
      }
   }

   /**
    * Base64 password variant: it differs from the plain-text overload only in how the password is
    * prepared and in passing false instead of true in the flag after it.
    */
   public static InputSequence createUser(XSString user, XSString name, XSBase64Binary password, XSString database, XSBoolean locked, XSLanguage _default, InputSequence groups) throws TLException{
      assert user != null : "AdminFacade::createUser(): userId is null.";
      assert name != null : "AdminFacade::createUser(): name is null.";
      assert password != null : "AdminFacade::createUser(): password is null.";
      assert locked != null : "AdminFacade::createUser(): isLocked is null.";
      assert _default != null : "AdminFacade::createUser(): locale is null.";
      assert groups != null : "AdminFacade::createUser(): groups is null.";

      TLSAdministrative admin = getAdministrative();
      if (admin != null) {
    	  return admin.createUser(DynamicContext.getInstance(),
                                  user.toString(),
                                  name.toString(),
                                  EncryptionHelper.addWhitespace(password.toString()),
                                  false,	
					              database.isEmpty() ? null : database.toString(),
                                  locked.getBooleanValue(),
                                  _default.toString(),
                                  accumulate(groups));
      }
      else {
          error(AdminException.noAdministrative("create-user"));
          return EmptySequence.getInstance();
      }
   }

   /**
    * Every field except user is optional: an empty name, password, database, locked flag or locale
    * reaches the back end as null. The user id is always sent as text.
    */
   public static XSBoolean alterUser(XSString user, XSString name, XSString password, XSString database, XSBoolean locked, XSLanguage _default) throws TLException{
      assert user != null : "AdminFacade::alterUser(): userId is null.";
      assert name != null : "AdminFacade::alterUser(): name is null.";
      assert password != null : "AdminFacade::alterUser(): password is null.";
      assert database != null : "AdminFacade::alterUser(): defaultDatabase is null.";
      assert locked != null : "AdminFacade::alterUser(): locked is null.";
      assert _default != null : "AdminFacade::alterUser(): locale is null.";

      TLSAdministrative admin = getAdministrative();
      if (admin != null) {
    	  return XSBoolean.getBoolean(admin.alterUser(user.toString(),
                                                      name.isEmpty() ? null : name.toString(),
                                                      password.isEmpty() ? null : password.toString(),
                                                      database.isEmpty() ? null : database.toString(),
                                                      locked.isEmpty() ? null : Boolean.valueOf(locked.getBooleanValue()),
                                                      _default.isEmpty() ? null : _default.toString())
                                                     );
      }
      else {
    	  error(AdminException.noAdministrative("alter-user"));
    	  return XSBoolean.FALSE;
      }
   }

    /**
     * Empty and zero-length user ids are handled differently. An empty value is a no-op with a
     * warning, and a non-empty value of zero length is an error. Both return FALSE, and only a
     * value that passes both checks reaches admin.dropUser.
     */
    public static XSBoolean dropUser(XSString user) throws TLException{
        TLSAdministrative admin = getAdministrative();
        if (admin != null) {
            if (!user.isEmpty()) {
                if (user.length() == 0) {
                    error(AdminException.zeroLengthUserId());
                    return XSBoolean.FALSE;
                }
                else
                    return user.isEmpty() ? XSBoolean.FALSE :
                                            XSBoolean.getBoolean(admin.dropUser(DynamicContext.getInstance(),
                                                                                user.toString()));
            } else {
                // The no-op case is only a warning, so the query keeps running and the caller sees
                // FALSE.
                warning(AdminException.dropUserNoOp());
                return XSBoolean.FALSE;
            }
        }
        else {
            error(AdminException.noAdministrative("drop-user"));
            return XSBoolean.FALSE;
        }
    }

   /**
    * Falls through to the no-op warning both when the user is empty and when the groups flatten to
    * nothing. For example, groups made only of empty items give an array of length 0, so nothing
    * is sent and FALSE is returned.
    */
   public static XSBoolean addGroupsToUser(XSString user, InputSequence groups) throws TLException{
      assert user != null : "AdminFacade::addGroupsToUser(): userId is null.";
      assert groups != null : "AdminFacade::addGroupsToUser(): groups is null.";

      TLSAdministrative admin = getAdministrative();
      if (admin != null){
          if(!user.isEmpty()){
              if (user.length() == 0) {
                  error(AdminException.zeroLengthUserId());
                  return XSBoolean.FALSE;
              } else if (!user.isEmpty()) {
            	  // accumulate skips empty items, so acc holds only real group names, and the
            	  // length test below checks what is actually sent.
            	  String[] acc = accumulate(groups);
                  if (acc.length != 0)
                      return XSBoolean.getBoolean(admin.addGroupsToUser(user.toString(),acc));
              }
          }

    	  warning(AdminException.addGroupsNoOp());
          return XSBoolean.FALSE;
      }
      else{
          error(AdminException.noAdministrative("add-groups-to-user"));
          return XSBoolean.FALSE;
      }

  }

  /**
   * Same flow as addGroupsToUser, with its own no-op warning and error names. The group names are
   * gathered inline rather than through accumulate.
   */
  public static XSBoolean removeGroupsFromUser(XSString user,InputSequence groups) throws TLException{
      assert user != null;
      assert groups != null;

      TLSAdministrative admin = getAdministrative();
      if (admin != null){
          if(!user.isEmpty()){
              if (user.length() == 0) {
                  error(AdminException.zeroLengthUserId());
                  return XSBoolean.FALSE;
              }
              else if (!user.isEmpty()) {
                  // The loop reads the current item before calling next, so the sequence must
                  // already be on its first item. Empty items are skipped, as in accumulate.
                  Vector accumulator = new Vector();
                  do {
                      TypedValue item = groups.getTypedValue();
                      if (!item.isEmpty())
                          accumulator.add(item.toString());
                  } while (groups.next());
                  // Copying the raw Vector into a String array gives the back end a plain array
                  // whose size matches the kept names exactly.
                  String[] acc = new String[accumulator.size()];
                  accumulator.copyInto(acc);
                  if (acc.length != 0)
                      return XSBoolean.getBoolean(admin.removeGroupsFromUser(user.toString(),acc));
              }
          }

          warning(AdminException.removeGroupsNoOp());
          return XSBoolean.FALSE;
      }
      else{
          error(AdminException.noAdministrative("remove-groups-from-user"));
          return XSBoolean.FALSE;
      }
  }

   /**
    * An empty group name is a warning no-op and returns the empty sequence; a zero-length name is
    * an error. An empty comment reaches the back end as null, so a comment is optional.
    */
   public static InputSequence createGroup(XSString group, XSString comment) throws TLException{
      assert group != null : "AdminFacade::createGroup(): name is null.";
      assert comment != null : "AdminFacade::createGroup(): comment is null.";

      TLSAdministrative admin = getAdministrative();
      if (admin != null){
          if(!group.isEmpty()){
              if (group.length() == 0) {
                  error(AdminException.zeroLengthGroupName());
                  return EmptySequence.getInstance();
              }
              else
                  return admin.createGroup(DynamicContext.getInstance(),
                                           group.toString(),
                                           comment.isEmpty() ? null : comment.toString());
          }
          else{
              warning(AdminException.createGroupNoOp());
              return EmptySequence.getInstance();
          }
      }
      else{

          error(AdminException.noAdministrative("create-group"));
          return EmptySequence.getInstance();
      }
   }

   /**
    * Uses the same empty and zero-length split as createGroup, but answers FALSE instead of the
    * empty sequence. The drop runs with the current DynamicContext.
    */
   public static XSBoolean dropGroup(XSString group) throws TLException{
      assert group != null : "AdminFacade::dropGroup(): name is null.";

      TLSAdministrative admin = getAdministrative();
      if (admin != null){
          if(!group.isEmpty()){
              if (group.length() == 0) {
                  error(AdminException.zeroLengthGroupName());
                  return XSBoolean.FALSE;
              } else
                  return XSBoolean.getBoolean(admin.dropGroup(DynamicContext.getInstance(),group.toString()));
          }
          else{
              warning(AdminException.dropGroupNoOp());
              return XSBoolean.FALSE;
          }

      }
      else{
          error(AdminException.noAdministrative("drop-group"));
          return XSBoolean.FALSE;
      }
   }

   /**
    * Only the comment can change here. An empty comment is sent as null, and the group name must
    * pass the same empty and zero-length checks as the other group calls.
    */
   public static XSBoolean alterGroup(XSString group, XSString comment) throws TLException{
      assert group != null : "AdminFacade::alterGroup(): name is null.";
      assert comment != null : "AdminFacade::alterGroup(): comment is null.";

      TLSAdministrative admin = getAdministrative();
      if (admin != null){
          if(!group.isEmpty()){
              if (group.length() == 0) {
                  error(AdminException.zeroLengthGroupName());
                  return XSBoolean.FALSE;
              }
              else
                  return XSBoolean.getBoolean(admin.alterGroup(group.toString(),
                                                               comment.isEmpty() ? null : comment.toString())
                                             );
          }
          else{
              warning(AdminException.alterGroupNoOp());
              return XSBoolean.FALSE;
          }

      }
      else{
          error(AdminException.noAdministrative("alter-group"));
          return XSBoolean.FALSE;
      }
   }

   public static InputSequence listGroup(XSString group) throws TLException{
      assert group != null : "AdminFacade::listGroup(): group is null.";

      // Needs no administrative instance: the static listing runs directly, and an empty group
      // gives the empty sequence without a back-end call.
      return group.isEmpty() ? EmptySequence.getInstance() : TLSAdministrative.listGroup(DynamicContext.getInstance(),group.toString());
   }

   /**
    * Mirrors createGroup for databases: an empty name is a warning no-op, a zero-length name is an
    * error, and an empty comment becomes null.
    */
   public static InputSequence createDatabase(XSString database, XSString comment) throws TLException{
      assert database != null : "AdminFacade::createDatabase(): name is null.";
      assert comment != null : "AdminFacade::createDatabase(): description is null.";

      TLSAdministrative admin = getAdministrative();
      if (admin != null){
          if(!database.isEmpty()){
              if (database.length() == 0) {
                  error(AdminException.zeroLengthDatabaseName());
                  return EmptySequence.getInstance();
              }
              else
                  return admin.createDatabase(DynamicContext.getInstance(),
                                              database.toString(),
                                              comment.isEmpty() ? null : comment.toString());
          }
          else{
              warning(AdminException.createDatabaseNoOp());
              return EmptySequence.getInstance();
          }

      }
      else{
          error(AdminException.noAdministrative("create-database"));
          return EmptySequence.getInstance();
      }
   }

   /**
    * Like dropGroup, but for databases. A name that passes both checks is dropped with the current
    * DynamicContext, and the back-end boolean is wrapped as XSBoolean.
    */
   public static XSBoolean dropDatabase(XSString database) throws TLException{
      assert database != null : "AdminFacade::dropDatabase(): name is null.";

      TLSAdministrative admin = getAdministrative();
      if (admin != null){
          if(!database.isEmpty()){
              if (database.length() == 0) {
                  error(AdminException.zeroLengthDatabaseName());
                  return XSBoolean.FALSE;
              }
              else
                  return XSBoolean.getBoolean(admin.dropDatabase(DynamicContext.getInstance(),database.toString()));
          }
          else{
              warning(AdminException.dropDatabaseNoOp());
              return XSBoolean.FALSE;
          }
      }
      else{
          error(AdminException.noAdministrative("drop-database"));
          return XSBoolean.FALSE;
      }
   }

   /**
    * The rename is optional. An empty newDatabase passes convert as null, but a present
    * zero-length new name is rejected like a zero-length old name. For example, "db1" with an
    * empty new name and an empty comment becomes alterDatabase(context, "db1", null, null).
    */
   public static XSBoolean alterDatabase(XSString oldDatabase, XSString newDatabase, XSString comment) throws TLException{
      assert oldDatabase != null : "AdminFacade::alterDatabase(): database is null.";
      assert newDatabase != null : "AdminFacade::alterDatabase(): newName is null.";
      assert comment != null : "AdminFacade::alterDatabase(): description is null.";

      TLSAdministrative admin = getAdministrative();
      if (admin != null){
          if(!oldDatabase.isEmpty()){
              if((oldDatabase.length() == 0) || (!newDatabase.isEmpty() && newDatabase.length() == 0)){
                  error(AdminException.zeroLengthDatabaseName());
                  return XSBoolean.FALSE;
              }
              else
                  return XSBoolean.getBoolean(admin.alterDatabase(DynamicContext.getInstance(),
                                                                  oldDatabase.toString(),
                                                                  convert(newDatabase),
                                                                  convert(comment))
                                             );
          }
          else{
              warning(AdminException.alterDatabaseNoOp());
              return XSBoolean.FALSE;
          }
      }
      else{
          error(AdminException.noAdministrative("alter-database"));
          return XSBoolean.FALSE;
      }
   }

   /**
    * Serializes the configuration before anything else, so a stream failure logs and returns the
    * empty sequence before any collection is created. An empty dataSource, comment or serialized
    * configuration becomes null, while collection and database are always sent as text.
    */
   public static InputSequence createCollection(XSString dataSource, XSString collection, XSString database, XSString comment, InputSequence configuration) throws TLException{
	   assert dataSource != null;
	   assert collection != null;
	   assert database != null;
	   assert comment != null;
	   assert configuration != null;

       InputSequenceStream stream = new InputSequenceStream();
       try{
           stream.serialize(configuration);
       }
       catch(java.io.IOException e){
           error(QueryIOException.streamError(e));
           return EmptySequence.getInstance();
       }

       return CollectionAdministrative.createCollection(DynamicContext.getInstance(),
                                                        dataSource.isEmpty() ? null : dataSource.toString(),
                                                        collection.toString(),
                                                        database.toString(),
                                                        comment.isEmpty() ? null : comment.toString(),
                                                        stream.isEmpty() ? null : stream
                                                       );
   }

   /**
    * Same setup as createCollection; the documents sequence is handed to the back end unchanged
    * and is neither serialized nor checked here.
    */
   public static InputSequence createCollectionBasedOnXML(XSString dataSource, XSString collection, XSString database, XSString comment,InputSequence configuration, InputSequence documents)
                                                                            throws TLException{
       assert dataSource != null;
	   assert collection != null;
	   assert database != null;
	   assert comment != null;
	   assert configuration != null;
       assert documents != null;

       InputSequenceStream stream = new InputSequenceStream();
       try{
           stream.serialize(configuration);
       }
       catch(java.io.IOException e){
           error(QueryIOException.streamError(e));
           return EmptySequence.getInstance();
       }

       return CollectionAdministrative.createCollectionBasedOnXML(DynamicContext.getInstance(),
                                                               dataSource.isEmpty() ? null : dataSource.toString(),
                                                               collection.toString(),
                                                               database.toString(),
                                                               comment.isEmpty() ? null : comment.toString(),
                                                               stream.isEmpty() ? null : stream,
                                                               documents
                                                               );
   }

   /**
    * Resolves the schema name against the current DynamicContext through URI before passing it. It
    * also copies the root XSQName into a QName so the back end gets a namespace URI and local name
    * pair.
    */
   public static InputSequence createCollectionBasedOnSchema(XSString dataSource, XSString collection, XSString database, XSString comment, InputSequence configuration, XSString schema, XSQName root)
                                                                              throws TLException{
       assert dataSource != null;
       assert collection != null;
       assert database != null;
       assert comment != null;
       assert configuration != null;
	   assert schema != null;
       assert root != null;

       InputSequenceStream stream = new InputSequenceStream();
       try{
           stream.serialize(configuration);
       }
       catch(java.io.IOException e){
           error(QueryIOException.streamError(e));
           return EmptySequence.getInstance();
       }

       // Rebuilding the root as a QName from its namespace and local name separates the back-end
       // call from the XQuery type.
       QName rootName = new QName(root.getNamespaceURI(), root.getLocalName());

       return CollectionAdministrative.createCollectionBasedOnSchema(DynamicContext.getInstance(),
                                                                    dataSource.isEmpty() ? null : dataSource.toString(),
                                                                    collection.toString(),
                                                                    database.toString(),
                                                                    comment.isEmpty() ? null : comment.toString(),
                                                                    stream.isEmpty() ? null : stream,
                                                                    new URI(DynamicContext.getInstance(), schema).toString(),
                                                                    rootName
                                                                   );
   }

   /**
    * Multi-document variant. The schema URI position is null, and the sample documents and root
    * names go in as lists instead. The asserts require both sequences to be non-empty when
    * assertions are on.
    */
   public static InputSequence createCollectionBasedOnSchema(XSString dataSource, XSString collection, XSString database, XSString comment, InputSequence configuration, InputSequence documents, InputSequence roots)
                                                                          throws TLException{
       assert dataSource != null : "AdminFacade::createCollectionBasedOnSchema(): dataSource is null.";
	   assert collection != null : "AdminFacade::createCollectionBasedOnSchema(): name is null.";
       assert database != null : "AdminFacade::createCollectionBasedOnSchema(): database is null.";
       assert comment != null : "AdminFacade::createCollectionBasedOnSchema(): description is null.";
       assert configuration != null : "AdminFacade::createCollectionBasedOnSchema(): configuration is null.";
       assert documents != null && !documents.isEmpty() : "AdminFacade::createCollectionBasedOnSchema(): sample schemas is null or empty.";
       assert roots != null && !roots.isEmpty() : "AdminFacade::createCollectionBasedOnSchema(): no roots specified.";

       InputSequenceStream stream = new InputSequenceStream();
       try{
           stream.serialize(configuration);
       }
       catch(java.io.IOException e){
           error(QueryIOException.streamError(e));
           return EmptySequence.getInstance();
       }

       return CollectionAdministrative.createCollectionBasedOnSchema(DynamicContext.getInstance(),
                                                                     dataSource.isEmpty() ? null : dataSource.toString(),
                                                                     collection.toString(),
                                                                     database.toString(),
                                                                     comment.isEmpty() ? null : comment.toString(),
                                                                     stream.isEmpty() ? null : stream,
                                                                     null,
                                                                     generateValidationDocumentUriList(documents),
                                                                     createListOfRootNodes(roots) //root nodes
                                                                    );
   }

   /**
    * Resolves the DTD name through URI against the current DynamicContext; the other arguments are
    * handled as in createCollection.
    */
   public static InputSequence createCollectionBasedOnDTD(XSString dataSource, XSString collection, XSString database, XSString comment, InputSequence configuration,XSString dtd)
                                                                        throws TLException{
	   assert dataSource != null;
       assert collection != null;
       assert database != null;
	   assert comment != null;
       assert configuration != null;
       assert dtd != null;

       InputSequenceStream stream = new InputSequenceStream();
       try{
           stream.serialize(configuration);
       }
       catch(java.io.IOException e){
           error(QueryIOException.streamError(e));
           return EmptySequence.getInstance();
       }

       return CollectionAdministrative.createCollectionBasedOnDTD(DynamicContext.getInstance(),
                                                                  dataSource.isEmpty() ? null : dataSource.toString(),
                                                                  collection.toString(),
                                                                  database.toString(),
                                                                  comment.isEmpty() ? null : comment.toString(),
                                                                  stream.isEmpty() ? null : stream,
                                                                  new URI(DynamicContext.getInstance(), dtd).toString()
                                                                 );
   }

   /**
    * Root-name variant: the DTD text is passed as written, not resolved through URI. It is
    * followed by null and the list built from roots.
    */
   public static InputSequence createCollectionBasedOnDTD(XSString dataSource, XSString collection, XSString database, XSString comment, InputSequence configuration,XSString dtd, InputSequence roots)
                                                       throws TLException{
	   assert dataSource != null;
       assert collection != null;
	   assert database != null;
	   assert comment != null;
       assert configuration != null;
       assert dtd != null;

       InputSequenceStream stream = new InputSequenceStream();
       try{
           stream.serialize(configuration);
       }
       catch(java.io.IOException e){
           error(QueryIOException.streamError(e));
           return EmptySequence.getInstance();
       }

       return CollectionAdministrative.createCollectionBasedOnDTD(DynamicContext.getInstance(),
                                                               dataSource.isEmpty() ? null : dataSource.toString(),
                                                               collection.toString(),
                                                               database.toString(),
                                                               comment.isEmpty() ? null : comment.toString(),
                                                               stream.isEmpty() ? null : stream,
                                                               dtd.toString(),
                                                               null,
                                                               createListOfRootNodes(roots)
                                                               );
   }

   /**
    * An empty name is a warning no-op, and a zero-length name is an error. Otherwise the name is
    * resolved through URI with the same context that is later passed to the drop.
    */
   public static XSBoolean dropCollection(XSString collection) throws TLException{
      assert collection != null;

      if (!collection.isEmpty()){
          if (collection.length() == 0) {
              error(AdminException.zeroLengthCollectionName());
              return XSBoolean.FALSE;
          }
          else{
              DynamicContext context = DynamicContext.getInstance();
              URI pathname = new URI(context, collection);
              return XSBoolean.getBoolean(CollectionAdministrative.dropCollection(context, pathname.toString()));
          }

      }
      else{
          warning(AdminException.dropCollectionNoOp());
          return XSBoolean.FALSE;
      }
   }

   /**
    * Fetches the context once so that the same instance supplies both the virtual definition and
    * the URI resolution for the described collection.
    */
   public static InputSequence describeCollection(XSString collection) throws TLException{
      assert collection != null;

      if (!collection.isEmpty()){
          if (collection.length() == 0) {
              error(AdminException.zeroLengthCollectionName());
              return EmptySequence.getInstance();
          }
          else {
              DynamicContext context = DynamicContext.getInstance();
              URI pathname = new URI(context, collection);
              return CollectionAdministrative.describeCollection(context, context.getVirtualDefinition(), pathname.toString());
          }

      }
      else{
          warning(AdminException.describeCollectionNoOp());
          return EmptySequence.getInstance();
      }
   }

   /**
    * Both names are checked before the configuration is serialized, so an invalid name never costs
    * a serialization. The current name is resolved through URI, while the new name is sent as
    * written, or as null when empty.
    */
   public static XSBoolean alterCollection(XSString collection, XSString newCollection, XSString comment, InputSequence configuration) throws TLException{
      assert collection != null;
      assert newCollection != null;
      assert comment != null;
      assert configuration != null;

      if (!collection.isEmpty()){
          if(collection.length() == 0){
              error(AdminException.collectionURIInvalid(collection.toString()));
              return XSBoolean.FALSE;
          }
          else if(!newCollection.isEmpty() && newCollection.length() == 0){
              error(AdminException.collectionURIInvalid(newCollection.toString()));
              return XSBoolean.FALSE;
          }
          else {
         	  // A stream failure here returns FALSE after logging, and the back end is not called.
         	  InputSequenceStream stream = new InputSequenceStream();
    		  try{
    		    stream.serialize(configuration);
    	      }
    	      catch(java.io.IOException e){
    	        error(QueryIOException.streamError(e));
    		    return XSBoolean.FALSE;
    	      }

   		      URI pathname = new URI(DynamicContext.getInstance(), collection);

       		  return XSBoolean.getBoolean(CollectionAdministrative.alterCollection(DynamicContext.getInstance(),
                                                                                    pathname.toString(),
                                                                                    newCollection.isEmpty() ? null : newCollection.toString(),
                                                                                    comment.isEmpty() ? null : comment.toString(),
                                                                                    stream.isEmpty() ? null : stream
                                                                                   )
                                         );
      	 }
      }
      else{
         warning(AdminException.alterCollectionNoOp());
         return XSBoolean.FALSE;
      }
   }

   /**
    * Checks collection, node path and node type in that order and stops at the first failure. Each
    * failure is only a warning and returns XSBoolean.EMPTY rather than FALSE; FALSE is returned
    * only when the back end answers false.
    */
   public static XSBoolean alterNodeType(XSString collection, XSString nodePath, XSString nodeType) throws TLException{
      assert collection != null;
      assert nodePath != null;

      // Here an empty value and a zero-length value take the same warning path, unlike the
      // collection methods above that split them into warning and error.
      if (collection.isEmpty() || (collection.length() == 0)){
          warning(AdminException.collectionURIInvalid("()"));
          return XSBoolean.EMPTY;
      }
      else if(nodePath.isEmpty() || (nodePath.length() == 0)){
          warning(AdminException.alterNodeTypeWithEmptyNodepathGiven());
          return XSBoolean.EMPTY;
      }
      else if(nodeType.isEmpty() || (nodeType.length() == 0)){
          warning(AdminException.alterNodeTypeNoOp());
          return XSBoolean.EMPTY;
      }
      else{
          URI pathname = new URI(DynamicContext.getInstance(), collection);

          return CollectionAdministrative.alterNodeType(DynamicContext.getInstance(),
                                                pathname.toString(),
                                                nodePath.isEmpty() ? null : nodePath.toString(),
                                                nodeType.toString()) ? XSBoolean.TRUE : XSBoolean.FALSE;
      }
   }

    /**
     * Typed overload: the node type arrives as an XSQName and is copied into a QName. The no-op
     * test here is for a null type, not an empty one.
     */
    public static XSBoolean alterNodeType(XSString collection, XSString nodePath, XSQName type) throws TLException{
      assert collection != null;
      assert nodePath != null;

      if (collection.isEmpty() || (collection.length() == 0)){
          warning(AdminException.collectionURIInvalid("()"));
          return XSBoolean.EMPTY;
      }
      else if(nodePath.isEmpty() || (nodePath.length() == 0)){
          warning(AdminException.alterNodeTypeWithEmptyNodepathGiven());
          return XSBoolean.EMPTY;
      }
      else if(type == null){
          warning(AdminException.alterNodeTypeNoOp());
          return XSBoolean.EMPTY;
      }
      else{
          QName qType = new QName(type.getNamespaceURI(), type.getLocalName());

          URI pathname = new URI(DynamicContext.getInstance(), collection);

          return CollectionAdministrative.alterNodeType(DynamicContext.getInstance(),
                                                pathname.toString(),
                                                nodePath.isEmpty() ? null : nodePath.toString(),
                                                qType) ? XSBoolean.TRUE : XSBoolean.FALSE;
      }
      
      
   }

    /**
     * returnedHandle is supplied by the caller, changed in place and returned. It becomes empty on
     * a zero-length name or when the back end returns no key, and is set through assumeZero when
     * the collection is empty. The URIs are built with backslashes turned into slashes, so
     * "a\b.xsd" is sent as "a/b.xsd".
     */
    public static XSInteger setValidationSchema(XSInteger returnedHandle, XSString collection, InputSequence uris, XSInteger _immediateMode) throws TLException{
       assert returnedHandle != null;
       assert collection != null;
       assert uris != null;
       assert _immediateMode != null;

       if (!collection.isEmpty()){
           if(collection.length() == 0){
               error(AdminException.collectionURIInvalid(collection.toString()));

               returnedHandle.makeEmpty();

               return returnedHandle;
           }
           else{
               URI pathname = new URI(DynamicContext.getInstance(), collection);

               // The key is a boxed Integer so the back end can signal no handle with null;
               // convertInt likewise sends an empty mode as null.
               Integer key = CollectionAdministrative.addValidationSchema(DynamicContext.getInstance(),
                                                                         pathname.toString(),
                                                                         generateValidationDocumentUriList(uris,true),
                                                                         convertInt(_immediateMode)
                                                                        );
               if( key != null )
                   returnedHandle.attachInteger(key);
               else
                   returnedHandle.makeEmpty();

               return returnedHandle;
           }
       }
       else{
           warning(AdminException.setValidationXSDNoOp());

           returnedHandle.assumeZero();

           return returnedHandle;
       }
    }

    /**
     * Same handle protocol as setValidationSchema, using a single return at the end. The DTD URI
     * has its backslashes replaced by slashes but is not resolved through URI.
     */
    public static XSInteger setValidationDTD(XSInteger returnedHandle, XSString collection, XSString uri, XSInteger _immediateMode) throws TLException{
       assert returnedHandle != null;
       assert collection != null;
       assert uri != null;
       assert _immediateMode != null;

       if (!collection.isEmpty()){
           if(collection.length() == 0){
               error(AdminException.collectionURIInvalid(collection.toString()));

               returnedHandle.makeEmpty();
           }
           else{
               URI pathname = new URI(DynamicContext.getInstance(), collection);

               Integer handle = CollectionAdministrative.setValidationDTD(DynamicContext.getInstance(),
                                                                          pathname.toString(),
                                                                          uri.getTypedValue().toString().replace('\\','/'),
                                                                          convertInt(_immediateMode)
                                                                         );
               if( handle != null )
                   returnedHandle.attachInteger(handle);
               else
                   returnedHandle.makeEmpty();
           }
       }
       else{
           warning(AdminException.setValidationDTDNoOp());

           returnedHandle.assumeZero();
       }

       return returnedHandle;
    }

    /**
     * The collection name is passed as written, not resolved through URI. An empty collection
     * returns FALSE without a warning, and convertInt sends an empty handle as null.
     */
    public static XSBoolean removeValidationDocument(XSString collection, XSInteger documentHandle) throws TLException{
       assert collection != null;
       assert documentHandle != null;

       if (!collection.isEmpty())
           return XSBoolean.getBoolean(CollectionAdministrative.removeValidationDocument(collection.toString(),
                                                                                         convertInt(documentHandle)
                                                                                        )
                                      );
       else
           return XSBoolean.FALSE;
    }

    /**
     * Shares the pattern of disableValidation: an empty name is a warning no-op, a zero-length
     * name is an invalid-URI error, and otherwise the URI-resolved name goes to the back end.
     */
    public static XSBoolean enableValidation(XSString collection) throws TLException{
       assert collection != null;

       if (!collection.isEmpty()){

          if(collection.length() == 0){
             error(AdminException.collectionURIInvalid(collection.toString()));

             return XSBoolean.FALSE;
          }
          else{
            URI pathname = new URI(DynamicContext.getInstance(), collection);
            return XSBoolean.getBoolean(CollectionAdministrative.enableValidation(DynamicContext.getInstance(),
                                                                                  pathname.toString())
                                       );
          }
       }
       else {
            warning(AdminException.enableValidationNoOp());
            return XSBoolean.FALSE;
       }
    }

    /**
     * The reverse of enableValidation, with its own no-op warning; a name that passes the checks
     * is resolved through URI first.
     */
    public static XSBoolean disableValidation(XSString collection) throws TLException{
       assert collection != null;

       if (!collection.isEmpty()){

          if(collection.length() == 0){
             error(AdminException.collectionURIInvalid(collection.toString()));

             return XSBoolean.FALSE;
          }
          else{
            URI pathname = new URI(DynamicContext.getInstance(), collection);
            return XSBoolean.getBoolean(CollectionAdministrative.disableValidation(DynamicContext.getInstance(),
                                                                                   pathname.toString())
                                       );
          }
       }
       else {
            warning(AdminException.disableValidationNoOp());
            return XSBoolean.FALSE;
       }
    }

    /**
     * Only zero-length names are rejected here; no empty-value no-op is checked first. The data
     * source is tested before the adapter, and the configuration is serialized only after both
     * pass.
     */
    public static InputSequence createDataSource(XSString dataSource, XSString adapter, InputSequence configuration, XSString comment) throws TLException {
       assert dataSource != null : "AdminFacade::createDataSource(): name is null.";
       assert adapter != null : "AdminFacade::createDataSource(): adapter is null.";
       assert configuration != null : "AdminFacade::createDataSource(): configuration is null.";
       assert comment != null : "AdminFacade::createDataSource(): description is null.";

       TLSAdministrative admin = getAdministrative();
       if (admin != null) {
          if (dataSource.length() == 0) {
             error(AdminException.dataSourceNameInvalid(dataSource.toString()));

             return EmptySequence.getInstance();
          }
          else if (adapter.length() == 0) {
             error(AdminException.adapterURIInvalid(adapter.toString()));

             return EmptySequence.getInstance();
          }
          else {
                InputSequenceStream stream = new InputSequenceStream();
                try{
                  stream.serialize(configuration);
                }
                catch(java.io.IOException e){
                  error(QueryIOException.streamError(e));
                  return EmptySequence.getInstance();
                }

               return admin.createDataSource(DynamicContext.getInstance(),
                                             dataSource.toString(),
                                             adapter.toString(),
                                             stream.isEmpty() ? null : stream,
                                             comment.isEmpty() ? null : comment.toString()
                                            );
          }
       }
       else {
          error(AdminException.noAdministrative("create-data-source"));

          return EmptySequence.getInstance();
       }
    }

    /**
     * dataSource and adapter form the QName. A zero-length dataSource is reported as an invalid
     * data source name, and a zero-length adapter as an invalid adapter URI. An empty comment
     * becomes null.
     */
    public static XSBoolean alterDataSource(XSString dataSource, XSString adapter, InputSequence configuration, XSString comment) throws TLException {
       assert dataSource != null : "AdminFacade::alterDataSource(): namespaceURI is null.";
       assert adapter != null : "AdminFacade::alterDataSource(): localName is null.";
       assert configuration != null: "AdminFacade::alterDataSource(): configuration is null.";

       TLSAdministrative admin = getAdministrative();
       if (admin != null) {
          if(dataSource.length() == 0) {
             error(AdminException.dataSourceNameInvalid(dataSource.toString()));

             return XSBoolean.FALSE;
          }
          else if (adapter.length() == 0) {
             error(AdminException.adapterURIInvalid(adapter.toString()));
             return XSBoolean.FALSE;
          }
          else {
                // Serializing after the name checks means a rejected name never triggers a stream
                // write; a stream failure still returns FALSE after logging.
                InputSequenceStream stream = new InputSequenceStream();
                try{
                  stream.serialize(configuration);
                }
                catch(java.io.IOException e){
                  error(QueryIOException.streamError(e));
                  return XSBoolean.FALSE;
                }

                QName qname = new QName(dataSource, adapter);

                return XSBoolean.getBoolean(admin.alterDataSource(qname,
                                                                  stream.isEmpty() ? null : stream,
                                                                  convert(comment)
                                                                 )
                                           );
          }
       }
       else {
          error(AdminException.noAdministrative("alter-data-source"));

          return XSBoolean.FALSE;
       }
    }

    /**
     * The administrative instance only gates the call; the change goes through
     * CollectionAdministrative. The QName is built data source first, adapter second, as the back
     * end reads it. Empty level, file name and size limits reach the back end as null.
     */
    public static XSBoolean alterDataSourceLogging(XSString adapter, XSString dataSource, XSBoolean isEnabled, XSString level, XSString fileName, XSPositiveInteger maxLogSize, XSPositiveInteger maxNumberOfColumns) throws TLException {
       assert dataSource != null : "AdminFacade::alterDataSourceLogging(): dataSourceName is null.";
       assert adapter != null : "AdminFacade::alterDataSourceLogging(): adapterName is null.";
       assert isEnabled != null : "AdminFacade::alterDataSourceLogging(): isEnabled is null.";
       assert level != null : "AdminFacade::alterDataSourceLogging(): loggingLevel is null.";
       assert fileName != null : "AdminFacade::alterDataSourceLogging(): location is null.";
       assert maxLogSize != null : "AdminFacade::alterDataSourceLogging(): maxLogSize is null.";
       assert maxNumberOfColumns != null : "AdminFacade::alterDataSourceLogging(): max is null.";

       if (getAdministrative() != null) {
          if (adapter.length() == 0) {
             error(AdminException.adapterURIInvalid(adapter.toString()));

             return XSBoolean.FALSE;
         }
         else if(dataSource.length() == 0) {
             error(AdminException.dataSourceNameInvalid(dataSource.toString()));

             return XSBoolean.FALSE;
         }
         else {
         QName qname = new QName(dataSource, adapter);

         return XSBoolean.getBoolean(CollectionAdministrative.alterDataSourceLogging(qname,
                                                                                     isEnabled.getBooleanValue(),
                                                                                     convert(level),
                                                                                     convert(fileName),
                                                                                     convertInt(maxLogSize),
                                                                                     convertInt(maxNumberOfColumns)
                                                                                    )
                                     );
       }
      }
      else {
         error(AdminException.noAdministrative("alter-data-source-logging"));

         return XSBoolean.FALSE;
      }
    }

    /**
     * Delegates to the two-argument form with a newly constructed XSString in the adapter
     * position, so the adapter handling there applies.
     */
    public static XSBoolean dropDataSource(XSString dataSource) throws TLException {
       assert dataSource != null : "AdminFacade::dropDataSource(): dataSourceName is null.";

       return dropDataSource(dataSource,new XSString());
    }

    /**
     * Only a zero-length dataSource is rejected. A zero-length adapter becomes
     * CharArrayReference.NULL_REFERENCE in the QName.
     */
    public static XSBoolean dropDataSource(XSString dataSource, XSString adapter) throws TLException{
       assert dataSource != null : "AdminFacade::dropDataSource(): namespaceURI is null.";
       assert adapter != null : "AdminFacade::dropDataSource(): localName is null.";

       TLSAdministrative admin = getAdministrative();
       if (admin != null) {
          if (dataSource.length() == 0) {
             error(AdminException.dataSourceNameInvalid(dataSource.toString()));

             return XSBoolean.FALSE;
          }
          else {
             QName qname = new QName( dataSource, (adapter.length() == 0) ? CharArrayReference.NULL_REFERENCE : adapter);

             return XSBoolean.getBoolean(admin.dropDataSource(DynamicContext.getInstance(), qname));
          }
       }
       else {
          error(AdminException.noAdministrative("drop-data-source"));

          return XSBoolean.FALSE;
       }
    }

    /**
     * Sends alias and path as their text with no empty or zero-length checks of its own; any
     * rejection is left to the back end.
     */
    public static InputSequence createPathAlias(XSString alias, XSString path) throws TLException{
       assert alias != null : "AdminFacade::createPathAlias(): alias is null.";
       assert path != null : "AdminFacade::createPathAlias(): path is null.";

       TLSAdministrative admin = getAdministrative();
       if (admin != null)
          return admin.createPathAlias(DynamicContext.getInstance(),
                                       alias.toString(),
                                       path.toString()
                                      );
       else {
          error(AdminException.noAdministrative("create-path-alias"));

          return EmptySequence.getInstance();
       }
    }

    /**
     * Calls getAdministrative directly; it always returns a new instance, so the call never
     * reaches a null reference.
     */
    public static XSBoolean alterPathAlias(XSString alias, XSString path) throws TLException{
       assert alias != null : "AdminFacade::alterPathAlias(): alias is null.";
       assert path != null : "AdminFacade::alterPathAlias(): path is null.";

       return XSBoolean.getBoolean(getAdministrative().alterPathAlias(DynamicContext.getInstance(),
                                                                      alias.toString(),
                                                                      path.toString()));
    }

    public static XSBoolean dropPathAlias(XSString path) throws TLException{
       assert path != null : "AdminFacade::deletePathAlias(): path is null.";

       // Like alterPathAlias, the path is sent without empty checks and the back-end boolean is
       // wrapped as XSBoolean.
       return XSBoolean.getBoolean(getAdministrative().dropPathAlias(DynamicContext.getInstance(), path.toString()));
    }

    public static XSBoolean deployAdapter(InputSequence descriptorFile) throws TLException{
       assert descriptorFile != null : "AdminFacade::deployAdapter(): descriptorFile is null.";

       // The descriptor sequence is passed through unchanged, so the administrative instance reads
       // it with the current DynamicContext.
       return XSBoolean.getBoolean(getAdministrative().deployAdapter(DynamicContext.getInstance(), descriptorFile));
    }

    /**
     * An empty adapter name returns FALSE with no warning, unlike the other no-op paths in this
     * class.
     */
    public static XSBoolean undeployAdapter(XSString adapterName) throws TLException{
       assert adapterName != null : "AdminFacade::undeployAdapter(): adapterName is null.";

       TLSAdministrative admin = getAdministrative();
       if (adapterName.isEmpty())
          return XSBoolean.FALSE;
       else
          return XSBoolean.getBoolean(admin.undeployAdapter(adapterName.toString()));
    }

    /**
     * Declares no checked exception, and an empty name returns FALSE silently. Otherwise name and
     * value are flattened with toString before reaching the back end.
     */
    public static XSBoolean alterServerProperty(XSQName name, XSAnySimpleType value){
        assert name != null;
        assert value != null;

        if (name.isEmpty())
            return XSBoolean.FALSE;
        else
            return XSBoolean.getBoolean(CollectionAdministrative.alterServerProperty(name.toString(), value.toString()));
    }

    /**
     * An empty transaction id logs a no-op warning; otherwise the id text is sent to
     * CollectionAdministrative.
     */
    public static XSBoolean abortTransaction(XSString uuid) throws TLException{
        assert uuid != null;

        if (!uuid.isEmpty())
            return XSBoolean.getBoolean(CollectionAdministrative.abortTransaction(uuid.toString()));
        else{
            warning(AdminException.abortTransactionNoOp());
            return XSBoolean.FALSE;
        }
    }

    /**
     * Both sequences are flattened before the no-op test, so empty items in either do not count.
     * For example, permissions ("read") with groups ("") give grp of length 0, which logs the
     * warning and returns FALSE.
     */
    public static XSBoolean grantPermission(XSString uri, InputSequence permissions, InputSequence groups) throws TLException{
        assert uri != null : "AdminFacade::grantPermission(): uri is null.";
        assert permissions != null : "AdminFacade::grantPermission(): permissions is null.";
        assert groups != null : "AdminFacade::grantPermission(): groups is null.";

        if (getAdministrative() != null){
            String[] perm = accumulate(permissions);
            String[] grp = accumulate(groups);

            if (uri.isEmpty() || perm.length == 0 || grp.length == 0){
                warning(AdminException.grantPermissionNoOp());
                return XSBoolean.FALSE;
            }
            else{
                return XSBoolean.getBoolean(CollectionAdministrative.grantPermission(DynamicContext.getInstance(),
                                                                                     uri.toString(),
                                                                                     perm,
                                                                                     grp)
                                           );
            }
        }
        else{
            error(AdminException.noAdministrative("grant-permission"));
            return XSBoolean.FALSE;
        }
    }

    /**
     * Same flow as grantPermission, using the revoke call and the revoke no-op warning.
     */
    public static XSBoolean revokePermission(XSString uri, InputSequence permissions, InputSequence groups)
                                                 throws TLException{
        assert uri != null : "AdminFacade::revokePermission(): uri is null.";
        assert permissions != null : "AdminFacade::revokePermission(): permissions is null.";
        assert groups != null : "AdminFacade::revokePermission(): groups is null.";

        if (getAdministrative() != null){
            String[] perm = accumulate(permissions);
            String[] grp = accumulate(groups);

            if (uri.isEmpty() || perm.length == 0 || grp.length == 0){
                warning(AdminException.revokePermissionNoOp());
                return XSBoolean.FALSE;
            }
            else{
                return XSBoolean.getBoolean(CollectionAdministrative.revokePermission(DynamicContext.getInstance(),
                                                                                      uri.toString(),
                                                                                      perm,
                                                                                      grp)
                                           );
            }
        }
        else{
            error(AdminException.noAdministrative("revoke-permission"));
            return XSBoolean.FALSE;
        }
    }

    /**
     * Only the URI and the single group are tested. An empty permissions sequence still reaches
     * the back end, as a zero-length array.
     */
    public static XSBoolean setPermission(XSString uri, InputSequence permissions, XSString group)
                                                 throws TLException{
        assert uri != null : "AdminFacade::setPermission(): uri is null.";
        assert permissions != null : "AdminFacade::setPermission(): permissions is null.";
        assert group != null : "AdminFacade::setPermission(): group is null.";

        if (getAdministrative() != null){
            String[] perm = accumulate(permissions);

            if (uri.isEmpty() || group.isEmpty()){
                warning(AdminException.setPermissionNoOp());
                return XSBoolean.FALSE;
            }
            else{
                return XSBoolean.getBoolean(CollectionAdministrative.setPermission(DynamicContext.getInstance(),
                                                                                   uri.toString(),
                                                                                   perm,
                                                                                   group.toString())
                                           );
            }
        }
        else{
            error(AdminException.noAdministrative("revoke-permission"));
            return XSBoolean.FALSE;
        }
    }

   /**
    * The serialized stream is sent as null when empty; a serialization failure logs and returns
    * FALSE before any change is applied.
    */
   public static XSBoolean setServerConfiguration(InputSequence configuration) throws TLException{
       assert configuration != null;

       InputSequenceStream stream = new InputSequenceStream();
       try{
           stream.serialize(configuration);
       }
       catch(java.io.IOException e){
           error(QueryIOException.streamError(e));
           return XSBoolean.FALSE;
       }

       return XSBoolean.getBoolean(CollectionAdministrative.setServerConfiguration(stream.isEmpty() ? null : stream));
  }

   /**
    * The log name is sent as text with no empty check and no administrative gate.
    */
   public static XSBoolean clearLog(XSString logname) throws TLException{

       return XSBoolean.getBoolean(TLSAdministrative.clearLog(logname.toString()));
  }

   /**
    * Convenience form that never overwrites an existing target.
    */
   public static InputSequence copyCollection(XSString source, XSString target) throws TLException{
       return copyCollection(source, target, XSBoolean.FALSE);
  }

   /**
    * An empty source or target returns the empty sequence silently. When the context has a base
    * URI, both names are prefixed with it and a slash is added if it does not already end in one.
    * For example, base "/db" or "/db/" with source "a" both become "/db/a".
    */
   public static InputSequence copyCollection(XSString source, XSString target, XSBoolean overwrite) throws TLException{

       if(source.isEmpty() || target.isEmpty()){
           return EmptySequence.getInstance();
       }
       String src = source.toString(), tar = target.toString();
       // Resolve both names against the base URI when one is set
       CharArrayReference baseURI = DynamicContext.getInstance().getBaseURI();
       if(null != baseURI){
           String tmp = baseURI.toString();
           if('/' != tmp.charAt(tmp.length()-1) ){
               tmp += '/';
           }
           src = tmp + src;
           tar = tmp + tar;
       }

       return CollectionAdministrative.copyCollection(DynamicContext.getInstance(),
                                                        src,
                                                        tar,
                                                        overwrite.getBooleanValue()
                                                       );
   }

  /**
   * The wait flag is unwrapped with getBooleanValue and passed to BackupAdministrative with the
   * current DynamicContext.
   */
  public static XSBoolean runBackupNow(XSBoolean wait) throws TLException{
      return XSBoolean.getBoolean(BackupAdministrative.runBackupNow(DynamicContext.getInstance(), wait.getBooleanValue()));
  }

  public static InputSequence listServerBackup() {
      return BackupAdministrative.listServerBackup(DynamicContext.getInstance());
  }

  /**
   * Every argument is flattened with toString and sent unchecked, so empty values reach the back
   * end as their text.
   */
  public static XSBoolean alterServerBackup(XSString schedule, XSString token, XSString directory, XSString parameter, XSBoolean compress) throws TLException{
      return XSBoolean.getBoolean(BackupAdministrative.alterServerBackup(
          DynamicContext.getInstance(), schedule.toString(), token.toString(),
          directory.toString(), parameter.toString(), compress.getBooleanValue()));
  }

  public static XSBoolean alterServerBackupSchedule(XSString schedule, XSString value) {
    return XSBoolean.FALSE;
  }

  public static InputSequence listServerBackupStatus() {
      return BackupAdministrative.listServerBackupStatus(DynamicContext.getInstance());
  }

   /**
    * warning, error and fatal differ only in the level number they pass to DynamicUtility.log with
    * the exception.
    */
   protected static void warning(TLException e) throws TLException{
      DynamicUtility.log(4, e);
   }

   protected static void  error(TLException e) throws TLException{
      DynamicUtility.log(2, e);
   }

   protected static void fatal(TLException e) throws TLException{
      DynamicUtility.log(1, e);
   }

   /**
    * Builds a new TLSAdministrative on every call and never returns null, so callers share no
    * instance state through it.
    */
   public static TLSAdministrative getAdministrative(){
	  return new TLSAdministrative();
   }

   /**
    * Collects the string of each non-empty item into an array. A null sequence gives an empty
    * array, so callers can test length without a null check. For example, items "a", an empty
    * value and "b" give {"a", "b"}. The current item is read before next, so the sequence must
    * already be on its first item.
    */
   public static String[] accumulate(InputSequence seq) throws TLException{
      String[] acc;
      if (seq != null){
          Vector accumulator = new Vector();

          do{
              TypedValue item = seq.getTypedValue();

              if (!item.isEmpty())
                  accumulator.add(item.toString());
          } while (seq.next());

          acc = new String[accumulator.size()];
          accumulator.copyInto(acc);
      }
      else{
          acc = new String[0];
      }

      return acc;
   }

   public static XSBoolean startPlugin(XSString plugin){
        return doPlugin(plugin, true);
    }

   public static XSBoolean stopPlugin(XSString plugin){
        return doPlugin(plugin, false);
    }

    /**
     * Wraps the start or stop call in an Action and runs it through SystemAction. TRUE is returned
     * once execute returns; the outcome of the plugin call is not inspected.
     */
    private static XSBoolean doPlugin(final XSString plugin, final boolean isStart){

        Action action = new Action(){

            public void doExecute(){

                try{
                    if(isStart){
                        com.drabenix.server.plugin.
                              PluginManager.
                              getInstance().startPlugin(plugin.toString());
                    }
                    else{
                        com.drabenix.server.plugin.
                              PluginManager.
                              getInstance().stopPlugin(plugin.toString());
                    }

                }
                finally{
                    // Runs in finally so the system session is torn down even when start or stop
                    // throws. A SessionException from the teardown is dropped so it cannot replace
                    // the plugin call's own exception.
                    try{
                        destroySystemSession();
                    }
                    catch(SessionException e){
                    }
                }
            }
        };
        SystemAction op = new SystemAction(action);
        op.execute();

        return XSBoolean.TRUE;
    }

     /**
      * Flags the request's user session for termination and then releases it. The request state
      * manager is cleared even when there is no session.
      */
     private static void destroySystemSession() throws SessionException{
        Session session = RequestStateManager.getUserSession();
        if(session != null){
            session.flagForTermination();
            session.release();
        }
        RequestStateManager.clearRequestStateManager();
    }

    /**
     * Each item is cast to XSQName, so an item of any other type raises a ClassCastException. An
     * empty sequence skips the loop and gives an empty list.
     */
    private static List<QName> createListOfRootNodes(InputSequence nodes) throws TLException{
        List<QName> list = new ArrayList<QName>();

        if(!nodes.isEmpty()){
            do{
                 XSQName tNode = (XSQName)nodes.getTypedValue();
                 list.add(new QName(tNode.getNamespaceURI(),tNode.getLocalName()));
            }while(nodes.next());
        }

        return list;
    }

    /**
     * When compatible is true, backslashes become slashes, so "x\y.xsd" becomes "x/y.xsd". Any
     * entry with zero-length content throws CollectionInvalidValidationDocumentURIException with
     * the argument "[]", which stops the whole list rather than skipping that entry.
     */
    private static List<ValidationDocumentUri> generateValidationDocumentUriList(InputSequence uris, boolean compatible) throws TLException{
        List<ValidationDocumentUri> list = new ArrayList<ValidationDocumentUri>();

        if(!uris.isEmpty()){
            do{
                ValidationDocumentUri vUri = new ValidationDocumentUri();
                if(compatible){
                   vUri.setContent(uris.getTypedValue().toString().replace('\\','/'));
                }
                else{
                   vUri.setContent(uris.getTypedValue().toString());
                }

                if(vUri.getContent().length() == 0){
                    CollectionInvalidValidationDocumentURIException e = new CollectionInvalidValidationDocumentURIException();
                    e.setArguments("[]");
                    throw e;
                }

                list.add(vUri);
            }while(uris.next());
        }

        return list;
    }

    /**
     * Uses no backslash conversion; setValidationSchema calls the two-argument form directly with
     * conversion on.
     */
    private static List<ValidationDocumentUri> generateValidationDocumentUriList(InputSequence uris) throws TLException{
        return generateValidationDocumentUriList(uris,false);
    }

    /**
     * Turns an empty typed value into null so the back end can tell an absent argument from a
     * present one.
     */
    private static String convert(TypedValue value){
        return value.isEmpty() ? null : value.toString();
    }

    /**
     * Returns null for an empty XSInteger; otherwise it boxes getIntegerValue so the back end can
     * tell an absent number from zero.
     */
    private static Integer convertInt(XSInteger integer) {
        return integer.isEmpty() ? null : new Integer(integer.getIntegerValue());
    }

}
