/*
 * Exposes server administration as XQuery built-in functions: creating collections from a
 * configuration, sample XML, schemas or a DTD; managing collection triggers; node visibility;
 * index listings; license details; and collection types. Loading the class builds the single
 * instance, whose constructor registers every function descriptor from the module's descriptor
 * resource with the engine's function registry. Each public static function receives the query
 * runtime as an untyped context and casts it back to QueryRuntime. Collections are found from a
 * URI through the same chain each time: the URI is resolved against the runtime, turned into an
 * ExternalEntryId, and looked up by the collection name's associated id. Changes are run as
 * actions wrapped in a TransactionAction, and failures are passed to the runtime's error handler.
 */
package com.drabenix.server.module.admin;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionInvalidValidationDocumentURIException;
import com.drabenix.error.server.IllegalPrivilegeException;
import com.drabenix.error.server.UserException;
import com.drabenix.licutil.LicenseType;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.SystemAction;
import com.drabenix.server.action.TransactionAction;
import com.drabenix.server.admin.CollectionAdministrative;
import com.drabenix.server.admin.action.AlterVisibilityModelAction;
import com.drabenix.server.admin.action.CreateCollectionTriggerAction;
import com.drabenix.server.admin.action.DropCollectionTriggerAction;
import com.drabenix.server.admin.action.DropCollectionTriggersAction;
import com.drabenix.server.admin.action.NodeVisibilityAction;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.collections.discovery.IndexInfo;
import com.drabenix.server.collections.discovery.IndexList;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.GroupMembership;
import com.drabenix.server.dataobjects.Triggers;
import com.drabenix.server.dataobjects.ValidationDocumentUri;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.datasources.DataSourceInstanceFactory;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.groups.GroupInstanceFactory;
import com.drabenix.server.index.Index;
import com.drabenix.server.license.LicenseManager;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.session.Session;
import com.drabenix.server.user.User;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceStream;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.module.BuiltInModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AdministrativeFunctions extends BuiltInModule {
	/**
	 * Trigger type used by the four-argument createTrigger overload when the caller gives no type.
	 */
	public static final XSString XQUERY = new XSString("XQuery"); //$NON-NLS-1$
	/**
	 * Namespace of this module; it is passed to the superclass and also used as the namespace of
	 * the index elements that listIndexes writes.
	 */
	private static final String MODULE_URI="http://www.rainingdata.com/TigerLogic/namespaces/tig";//$NON-NLS-1$

	/**
	 * Built once in the static initializer below, so the function registration in the constructor
	 * runs when the class is first loaded.
	 */
	private static final AdministrativeFunctions INSTANCE;
	
	/**
	 * Resource name opened relative to this class's package and handed to the superclass as the
	 * function descriptor stream.
	 */
	public static final String ADMIN_FUNCTIONS_DESCRIPTOR_FILE="xdms_modules_adminfunctions.xml";//$NON-NLS-1$
	static {
		INSTANCE=new AdministrativeFunctions();
	}
	
	
	//Singleton
	private AdministrativeFunctions() {
		// The superclass reads the descriptor stream, and getFunctions below relies on that having
		// happened.
		super(MODULE_URI,AdministrativeFunctions.class.getResourceAsStream(ADMIN_FUNCTIONS_DESCRIPTOR_FILE));

		// Needs ServerRuntime's instance to be a QueryRuntime with its XQuery engine already
		// available when this class loads; otherwise the cast or lookup fails during static
		// initialization.
		FunctionRegistry reg=((QueryRuntime)ServerRuntime.getInstance()).getXQueryEngine().getFunctionRegistry();
		
		// The raw double cast only changes the element type that getFunctions reports; no elements
		// are copied or converted.
		for (FunctionDescriptor func :(Collection<FunctionDescriptor>)(Collection)getFunctions()) {
			try {
				reg.register(func, true);
			}
			catch (TLException e) {
				// A failed registration is traced and the loop goes on, so one bad descriptor does
				// not stop the rest from being registered.
				TraceLogMessage.error(e);
			}
		}
	}

	/**
	 * Returns the runtime itself, which matches the functions below casting their context argument
	 * to QueryRuntime.
	 */
	public Object begin(QueryRuntime qrt,String method,QName qname) throws TLException {
		return qrt;
	}

	/**
	 * Always reports the module as not visible.
	 */
	public boolean isVisible() {
		return false;
	}

	/**
	 * Returns the eagerly built singleton; the private constructor means no other instance can
	 * exist.
	 */
	public static AdministrativeFunctions getInstance()  {
		return INSTANCE;
	}
	

	
	//Create Collection Functions
	
	//Create Collection Interface
	public static OutputSequence createCollection(Object context, OutputSequence result, XSString dataSource, XSString collection,XSString database, XSString description, InputSequence config) throws TLException 
	{
		// Null checks run only when assertions are enabled; empty values are allowed and handled
		// below.
		assert dataSource!=null : "AdminstrativeFunctions::createCollection(): dataSource is null."; //$NON-NLS-1$
		assert collection!=null : "AdminstrativeFunctions::createCollection(): name is null."; //$NON-NLS-1$
		assert database!=null : "AdminstrativeFunctions::createCollection(): database is null."; //$NON-NLS-1$
		assert description!=null : "AdminstrativeFunctions::createCollection(): description is null."; //$NON-NLS-1$
		assert config!=null : "AdminstrativeFunctions::createCollection(): configuration is null."; //$NON-NLS-1$

		// Copies the whole config sequence into a stream so emptiness can be tested after
		// serialization and the stream passed on as one value.
		InputSequenceStream configStream=new InputSequenceStream();
		try {
			configStream.serialize(config);
		}
		catch (IOException e) {
			// error() logs through DynamicUtility; if that returns without throwing, the function
			// ends with result untouched and creates nothing.
			error(QueryIOException.streamError(e));
			return result;
		}

		// An empty data source or description becomes null, and an empty config stream becomes
		// null, while collection and database names are always passed as strings, even when empty.
		com.drabenix.xquery.io.InputSequence seq=CollectionAdministrative.createCollection((QueryRuntime)context,
				dataSource.isEmpty() ? null : dataSource.toString(),collection.toString(),database.toString(),
				description.isEmpty() ? null : description.toString(),configStream.isEmpty() ? null : configStream);

		// Whatever the creation returns is copied into the caller's output sequence.
		return exhaustSequence(seq,result);	
	}

	//Create Collection Interface based on existing XML
	public static OutputSequence createCollectionBasedOnXML(Object context, OutputSequence result, XSString dataSource,  
								XSString collection,XSString database, XSString description, InputSequence config, InputSequence sampleXMLs) throws TLException 
	{
		assert dataSource!=null : "AdminstrativeFunctions::createCollectionBasedOnXML(): dataSource is null."; //$NON-NLS-1$
		assert collection!=null : "AdminstrativeFunctions::createCollectionBasedOnXML(): name is null."; //$NON-NLS-1$
		assert database!=null : "AdminstrativeFunctions::createCollectionBasedOnXML(): database is null."; //$NON-NLS-1$
		assert description!=null : "AdminstrativeFunctions::createCollectionBaseOnXML(): description is null."; //$NON-NLS-1$
		assert config!=null : "AdminstrativeFunctions::createCollectionBasedOnXML(): configuration is null."; //$NON-NLS-1$
		assert sampleXMLs!=null : "AdminstrativeFunctions::createCollectionBasedOnXML(): sample is null."; //$NON-NLS-1$


		// Config is handled as in createCollection; the sample XML sequence is passed through
		// without being serialized.
		InputSequenceStream configStream=new InputSequenceStream();
		try {
			configStream.serialize(config);
		}
		catch (IOException e) {
			error(QueryIOException.streamError(e));
			return result;
		}


		com.drabenix.xquery.io.InputSequence seq=CollectionAdministrative.createCollectionBasedOnXML((QueryRuntime)context,
				dataSource.isEmpty() ? null : dataSource.toString(),collection.toString(),database.toString(),
				description.isEmpty() ? null : description.toString(),configStream.isEmpty() ? null : configStream,sampleXMLs);

		return exhaustSequence(seq,result);	
	}

	//Create Collection Interface based on existing XML Schema
	public static OutputSequence createCollectionBasedOnSchema(Object context, OutputSequence result, XSString dataSource, 
								 XSString collection,XSString database, XSString description, InputSequence config, XSString uri, XSQName qname) throws TLException 
	{
		assert dataSource!=null : "AdminstrativeFunctions::createCollectionBasedOnSchema(): dataSource is null."; //$NON-NLS-1$
		assert collection!=null : "AdminstrativeFunctions::createCollectionBasedOnSchema(): name is null."; //$NON-NLS-1$
		assert database!=null : "AdminstrativeFunctions::createCollectionBasedOnSchema(): database is null."; //$NON-NLS-1$
		assert description!=null : "AdminstrativeFunctions::createCollectionBasedOnSchema(): description is null."; //$NON-NLS-1$
		assert config!=null : "AdminstrativeFunctions::createCollectionBasedOnSchema(): configuration is null."; //$NON-NLS-1$

		assert uri!=null : "AdminstrativeFunctions::createCollectionBasedOnSchema(): sample is null."; //$NON-NLS-1$
		assert qname!=null : "AdminstrativeFunctions::createCollectionBasedOnSchema(): rootElementName is null."; //$NON-NLS-1$

		InputSequenceStream configStream=new InputSequenceStream();
		try {
			configStream.serialize(config);
		}
		catch (IOException e) {
			error(QueryIOException.streamError(e));
			return result;
		}

		// Converts the XQuery QName value into the server's QName using its namespace URI and
		// local name.
		QName rootElement=new QName(qname.getNamespaceURI(),qname.getLocalName());

		QueryRuntime q=(QueryRuntime)context;

		// The schema location is resolved against the runtime with new URI, so a relative location
		// is turned into a full one before being passed on as a string.
		com.drabenix.xquery.io.InputSequence seq=CollectionAdministrative.createCollectionBasedOnSchema((QueryRuntime)context,
				dataSource.isEmpty() ? null : dataSource.toString(),collection.toString(),database.toString(),
				description.isEmpty() ? null : description.toString(),configStream.isEmpty() ? null : configStream,new URI(q,uri).toString(),rootElement);
		return exhaustSequence(seq,result);	
	}

	
	//Create Collection Interface based on existing XML Schema
	public static OutputSequence createCollectionBasedOnSchema(Object context, OutputSequence result, XSString dataSource, 
			XSString collection,XSString database, XSString description, InputSequence config, InputSequence schemas,InputSequence rootNodes) throws TLException 
	{

		assert dataSource!=null : "AdministrativeFunctions::createCollectionBasedOnSchema(): dataSource is null."; //$NON-NLS-1$
		assert collection!=null : "AdministrativeFunctions::createCollectionBasedOnSchema(): name is null."; //$NON-NLS-1$
		assert database!=null : "AdministrativeFunctions::createCollectionBasedOnSchema(): database is null."; //$NON-NLS-1$
		assert description!=null : "AdministrativeFunctions::createCollectionBasedOnSchema(): description is null."; //$NON-NLS-1$
		assert config!=null : "AdministrativeFunctions::createCollectionBasedOnSchema(): configuration is null."; //$NON-NLS-1$


		// This overload expects at least one schema and at least one root element name.
		assert (schemas!=null && !schemas.isEmpty()) : "AdministrativeFunctions::createCollectionBasedOnSchema(): sample schemas is null or empty."; //$NON-NLS-1$
		assert (rootNodes!=null && !rootNodes.isEmpty()): "AdministrativeFunctions::createCollectionBasedOnSchema(): no roots specified."; //$NON-NLS-1$

		InputSequenceStream configStream=new InputSequenceStream();
		try {
			configStream.serialize(config);
		}
		catch (IOException e) {
			error(QueryIOException.streamError(e));
		return result;
		}


		// Passes null for the single-schema location and supplies the schema list and root name
		// list instead.
		com.drabenix.xquery.io.InputSequence seq=CollectionAdministrative.createCollectionBasedOnSchema((QueryRuntime)context,
				dataSource.isEmpty() ? null : dataSource.toString(),collection.toString(),database.toString(),
				description.isEmpty() ? null : description.toString(),
						configStream.isEmpty() ? null : configStream,null,generateValidationDocumentUriList(schemas),
						createListOfRootNodes(rootNodes));
		
		return exhaustSequence(seq,result);	
	}


	//Create Collection Interface based on existing XML DTD
	public static OutputSequence createCollectionBasedOnDTD(Object context, OutputSequence result, XSString dataSource,  
								XSString collection,XSString dataBase, XSString description, InputSequence config,XSString dtd) throws TLException 
	{

		assert dataSource!=null : "AdministrativeFunctions::createCollectionBasedOnDTD(): dataSource is null."; //$NON-NLS-1$
		assert collection!=null : "AdministrativeFunctions::createCollectionBasedOnDTD(): name is null."; //$NON-NLS-1$
		assert dataBase!=null : "AdministrativeFunctions::createCollectionBasedOnDTD(): database is null."; //$NON-NLS-1$
		assert description!=null : "AdministrativeFunctions::createCollectionBasedOnDTD(): description is null."; //$NON-NLS-1$
		assert config!=null : "AdministrativeFunctions::createCollectionBasedOnDTD(): configuration is null."; //$NON-NLS-1$
		assert dtd!=null : "AdministrativeFunctions::createCollectionBasedOnDTD(): sample is null."; //$NON-NLS-1$

		InputSequenceStream configStream=new InputSequenceStream();
		try {
			configStream.serialize(config);
		}
		catch (IOException e) {
			error(QueryIOException.streamError(e));
			return result;
		}
		QueryRuntime q=(QueryRuntime)context;
		// Like the schema variant, the DTD location is resolved through new URI before being
		// passed on.
		com.drabenix.xquery.io.InputSequence seq=CollectionAdministrative.createCollectionBasedOnDTD((QueryRuntime)context,
				dataSource.isEmpty() ? null : dataSource.toString(),collection.toString(),dataBase.toString(),description.isEmpty() ? null : description.toString(),configStream.isEmpty() ? null : configStream,new URI(q,dtd).toString());

		return exhaustSequence(seq,result);	
	}

	//Create Collection Interface based on existing XML DTD
	public static OutputSequence createCollectionBasedOnDTD(Object context, OutputSequence result, XSString dataSource,  
			XSString collection,XSString dataBase, XSString description, InputSequence config,XSString dtd,InputSequence rootNodes) throws TLException 
{

assert dataSource!=null;
assert collection!=null;
assert dataBase!=null;
assert description!=null;
assert config!=null;
assert dtd!=null;

InputSequenceStream configStream=new InputSequenceStream();
try {
configStream.serialize(config);
}
catch (IOException e) {
error(QueryIOException.streamError(e));
return result;
}

// Passes null in the slot after the DTD location and supplies the converted root element names.
com.drabenix.xquery.io.InputSequence seq=CollectionAdministrative.createCollectionBasedOnDTD((QueryRuntime)context,
dataSource.isEmpty() ? null : dataSource.toString(),collection.toString(),dataBase.toString(),description.isEmpty() ? null : description.toString(),
			configStream.isEmpty() ? null : configStream,new URI((QueryRuntime)context,dtd).toString(),null,createListOfRootNodes(rootNodes));

return exhaustSequence(seq,result);	
}


	//Utility Functions
	protected static OutputSequence exhaustSequence(com.drabenix.xquery.io.InputSequence sourceSequence,OutputSequence targetSequence) throws TLException {
		// An EmptySequence result adds nothing, so the target is returned without calling
		// InputUtility.read.
		if (!(sourceSequence instanceof EmptySequence)) {
			//Let him throw whatever error he likes!
			InputUtility.read(sourceSequence,targetSequence,true);
		}
		return targetSequence;
	}
	
	protected static void error(TLException e) throws TLException {
		// Logs at level 2 through DynamicUtility; fatal below uses level 1.
		DynamicUtility.log(2,e);
	}
	
	protected static void fatal(TLException e) throws TLException {
		DynamicUtility.log(1,e);
	}
	
    private static List<ValidationDocumentUri> generateValidationDocumentUriList(com.drabenix.xquery.io.InputSequence is) throws TLException {
        // Backslashes are kept as given in this form.
        return generateValidationDocumentUriList(is, false);
    }

    private static List<ValidationDocumentUri> generateValidationDocumentUriList(
            com.drabenix.xquery.io.InputSequence is, boolean removeBackSlashForWindows) throws TLException {
        // The list keeps the input order; an empty input gives an empty list rather than null.
        List<ValidationDocumentUri> lvduri = new ArrayList<ValidationDocumentUri>();
        if (is.isEmpty())
            return lvduri;

        // A do-while is used because the sequence must already be positioned on its first item
        // once isEmpty has returned false; next() moves to the following item and returns false
        // after the last one.
        do {
            ValidationDocumentUri tempuri = new ValidationDocumentUri();
            // With the flag set, a value such as C:\s\a.xsd becomes C:/s/a.xsd before it is
            // stored.
            if (removeBackSlashForWindows)
                tempuri.setContent(is.getTypedValue().toString().replace('\\', '/'));
            else
                tempuri.setContent(is.getTypedValue().toString());
            if (tempuri.getContent().length() != 0)
                lvduri.add(tempuri);
            else {
                // A single empty string fails the whole call, so no partial list is returned.
                CollectionInvalidValidationDocumentURIException evcdu =
                    new CollectionInvalidValidationDocumentURIException();
                evcdu.setArguments("[]");
                throw evcdu;
            }
        } while (is.next());
        return lvduri;
    }

    private static List<QName> createListOfRootNodes(com.drabenix.xquery.io.InputSequence is) throws TLException {
        List<QName> roots = new ArrayList<QName>();
        if (is.isEmpty())
            return roots;

        do {
            // Each item must be an XSQName; any other typed value causes a ClassCastException
            // here.
            XSQName root = (XSQName) is.getTypedValue();
            roots.add(new QName(root.getNamespaceURI(), root.getLocalName()));
        } while (is.next());
        return roots;
    }
public static XSBoolean createTrigger(Object context, XSString collectionName, XSString triggerName, XSString description) throws TLException
	{
		// Uses XQUERY as the trigger type and passes no groups.
		return createTrigger(context, collectionName,triggerName,XQUERY,description,null);
	}
	
public static XSBoolean createTrigger(Object context,XSString collectionName,XSString triggerName,XSString triggerType,XSString description) throws TLException {
	
	// Passes no groups, so validateGroup returns null and no privilege check is made.
	return createTrigger(context, collectionName, triggerName, triggerType, description,null);
}
public static XSBoolean createTrigger(Object context, XSString uri,XSString triggerName, XSString triggerType,XSString description, InputSequence associatedGroups) throws TLException 
	{
		assert context instanceof QueryRuntime;
		assert uri!=null;
		assert triggerName!=null;
		assert triggerType!=null && !triggerType.isEmpty();
		assert description!=null && !description.isEmpty();
	
		QueryRuntime q=(QueryRuntime)context;
		
		// Stays EMPTY when the URI or trigger name is empty, in which case nothing is created.
		XSBoolean cresult=XSBoolean.EMPTY;
		if (!uri.isEmpty() && !triggerName.isEmpty())
		{
			ExternalEntryId exid=new ExternalEntryId(q,new URI(q,uri).getURI());
			com.drabenix.server.collections.Collection col=CollectionInstanceFactory.getCollection(exid.getCollectionName().getAssociatedId());
			// Groups are checked before the action is built, so a user asking for groups outside
			// their own gets IllegalPrivilegeException and no transaction is started.
			CreateCollectionTriggerAction action=new CreateCollectionTriggerAction(q, col, triggerName, triggerType, description,validateGroup(exid.toString(),associatedGroups));
			// The trigger creation runs inside a TransactionAction; success is read from the
			// wrapper rather than from the inner action.
			Action tAction=new TransactionAction(action);
			tAction.execute();
			if (tAction.wasSuccessful())
				cresult=XSBoolean.TRUE;
			else 
			{
				// The failure goes to the runtime's error handler first; FALSE is returned only if
				// that call does not throw.
				q.error(tAction.getError());
				cresult=XSBoolean.FALSE;
			}
		}
		return cresult;
	}

public static XSBoolean dropTrigger(Object context, XSString uri,XSString triggerName) throws TLException
{
	assert context instanceof QueryRuntime;
	assert uri!=null;
	assert triggerName!=null;
	
	QueryRuntime q=(QueryRuntime)context;
	// Handed to the action and returned as is; this method never sets it, so its value is whatever
	// the action writes into it, or the unset value when the URI or name is empty.
	XSBoolean exists=new XSBoolean();
	if (!uri.isEmpty() && !triggerName.isEmpty())
	{
		ExternalEntryId exid=new ExternalEntryId(q,new URI(q,uri).getURI());
		DropCollectionTriggerAction action=new DropCollectionTriggerAction(q,CollectionInstanceFactory.getCollection(exid.getCollectionName().getAssociatedId()),triggerName,exists);
		Action tAction=new TransactionAction(action);
		tAction.execute();
		if (!tAction.wasSuccessful())
			q.error(tAction.getError());
	}
	
	return exists;
}


public static XSBoolean dropTriggers(Object context, XSString uri) throws TLException
{
	assert context instanceof QueryRuntime;
	assert uri!=null;
	QueryRuntime q=(QueryRuntime)context;
	// Stays EMPTY for an empty URI; otherwise it holds whether the collection had any triggers.
	XSBoolean exists=XSBoolean.EMPTY;
	if (!uri.isEmpty())
	{
		ExternalEntryId exid=new ExternalEntryId(q,new URI(q,uri).getURI());
		com.drabenix.server.collections.Collection col=CollectionInstanceFactory.getCollection(exid.getCollectionName().getAssociatedId());
		// The trigger count is read before the drop runs, so the result describes the state before
		// the call: TRUE when at least one trigger existed, FALSE when there were none or no
		// Triggers object.
		Triggers t=col.getCollectionDescriptor().getTriggers();
		exists=XSBoolean.getBoolean(t!=null && t.getTriggerCount()>0);
		DropCollectionTriggersAction action=new DropCollectionTriggersAction(q,col);
		Action tAction=new TransactionAction(action);
		tAction.execute();
		if (!tAction.wasSuccessful())
			q.error(tAction.getError());
	}
	
	return exists;
}

public static XSString fullPath(Object context,XSString ret, XSString uri,XSInteger nodeIndex) throws TLException
{
	assert context instanceof QueryRuntime;
	assert ret!=null;
	assert uri!=null;
	assert nodeIndex!=null;
	
	QueryRuntime q=(QueryRuntime)context;
	// Cleared first, so empty input or an unknown node index returns an empty string.
	ret.makeEmpty();
	
	if (!uri.isEmpty() && !nodeIndex.isEmpty()) {
		ExternalEntryId exid=new ExternalEntryId(q,new URI(q,uri).getURI());
		
		com.drabenix.server.collections.Collection col=CollectionInstanceFactory.getCollection(exid.getCollectionName().getAssociatedId());
		
		
		int index=nodeIndex.getIntegerValue();
		
		// The integer is used directly as an index into the collection's node definition list.
		NodeDefinition nd=col.getNodeDefinitionList().get(index);
		if (nd!=null) {
			
			
			
			// Walks parent links from the chosen node up to the top and pushes each one, so
			// popping gives the path from the top down.
			Stack s=new Stack();
			while (nd!=null) {
				s.push(nd);
				nd=nd.getParentNodeDefinition();
			}
			
			
			UnsyncStringBuffer rxp=new UnsyncStringBuffer();
			String ns;
			while (!s.isEmpty()) {
				
				nd=(NodeDefinition)s.pop();
				// Each step adds its own slash; for example an element doc in namespace ns with an
				// attribute id gives /{ns}doc/@id.
				rxp.append('/');
				
				NodeTypeType ntt=nd.getNodeType();
				// Binary nodes are written as binary(name), or binary() when the local name is
				// null or empty.
				if (ntt==NodeTypeType.BINARY) {
					rxp.append("binary("); //$NON-NLS-1$
					String bnid=nd.getLocalName();
					if (bnid!=null && bnid.length()>0)
						rxp.append(bnid);
					rxp.append(')');
					
				}
				else {
					// Attributes get an @ before any namespace part.
					if (ntt==NodeTypeType.ATTRIBUTE)
						rxp.append('@');
					
					
					
					ns=nd.getNamespaceUri();
					
					
					
					
					// The namespace is wrapped in braces only when present and non-empty; without
					// it the step is just the local name.
					if (ns!=null && ns.length()>0) {
						rxp.append('{');
						rxp.append(ns);
						rxp.append('}');
					}
					
					
					
					
					rxp.append(nd.getLocalName());
				}
				
				
				
				// Writes the path built so far into ret; the buffer only grows, so after the last
				// pop ret holds the full path.
				ret.attach(rxp);
			}
			
		}
	}
	
	
	return ret;
}

public static XSBoolean setVisible(Object context, XSString uri,XSInteger nodeIndex,XSBoolean visible) throws TLException
{
	
	assert context instanceof QueryRuntime;
	assert uri!=null;
	assert nodeIndex!=null;
	assert visible!=null && !visible.isEmpty();
	QueryRuntime q=(QueryRuntime)context;
	
	// EMPTY when the URI or node index is empty; TRUE or FALSE once the action has run.
	XSBoolean rval=XSBoolean.EMPTY;
	if (!uri.isEmpty() && !nodeIndex.isEmpty())
	{
		ExternalEntryId exid=new ExternalEntryId(q,new URI(q,uri).getURI());
		com.drabenix.server.collections.Collection col=CollectionInstanceFactory.getCollection(exid.getCollectionName().getAssociatedId());
		
		Action action=new NodeVisibilityAction(q,col,nodeIndex.getIntegerValue(),visible.getBooleanValue());
		// The node visibility change runs inside a TransactionAction, which itself is wrapped in a
		// SystemAction.
		SystemAction sa=new SystemAction(new TransactionAction(action));
		sa.execute();
		
		// Success is read from the SystemAction wrapper, which reports the TransactionAction's
		// commit as well as the inner action.
		if (!sa.wasSuccessful())
		{		
			rval=XSBoolean.FALSE;
			q.error(sa.getError());
		}
		else
			rval=XSBoolean.TRUE;
	}
	
	return rval;
	
}

public static XSBoolean setVisibilityModel(Object context,XSString uri, XSBoolean model) 
throws TLException
{
	assert context instanceof QueryRuntime;
	assert uri!=null;
	assert model!=null;
	QueryRuntime q=(QueryRuntime)context;
	
	// Follows the same EMPTY, TRUE or FALSE pattern as setVisible, with the same SystemAction and
	// TransactionAction nesting.
	XSBoolean ret=XSBoolean.EMPTY;
	
	if (!uri.isEmpty() && !model.isEmpty())
	{
		ExternalEntryId exid=new ExternalEntryId(q,new URI(q,uri).getURI());
		com.drabenix.server.collections.Collection col=CollectionInstanceFactory.getCollection(exid.getCollectionName().getAssociatedId());
		// The boolean model value is passed straight to AlterVisibilityModelAction.
		Action action=new AlterVisibilityModelAction(q,col,model.getBooleanValue());
		SystemAction sa=new SystemAction(new TransactionAction(action));
		sa.execute();
		
		if (!sa.wasSuccessful())	{		
			ret=XSBoolean.FALSE;
			q.error(sa.getError());
		} else
			ret=XSBoolean.TRUE;
	}
	
	return ret;
}

//Utility

    private static com.drabenix.server.collections.Collection getCollection(QueryRuntime qrt,XSString colname) throws TLException
    {
        // Same lookup chain the trigger and visibility functions write out inline: resolve the
        // URI, build the ExternalEntryId, then fetch the collection by its name's associated id.
        return CollectionInstanceFactory.getCollection(new ExternalEntryId(qrt,new URI(qrt,colname).getURI()).getCollectionName().getAssociatedId());
    }
    
private static RulesDataSource getDataSource(String dsname) throws TLException {
			// Maps a data source name to its associated id, wraps that in a DataSourceId and
			// resolves it to the data source object.
			return DataSourceInstanceFactory.resolve(new DataSourceId(DataSourceNameInstanceFactory.getInstance().getName(dsname).getAssociatedId().getId()));
	}

//----IndexList 


public static OutputSequence listIndexes(Object context, OutputSequence seq,XSString colname) throws TLException {
				
		// An empty collection name writes nothing and returns the output sequence unchanged.
		if (!colname.isEmpty()) {
			QueryRuntime qrt=(QueryRuntime)context;
			com.drabenix.server.collections.Collection col=getCollection(qrt,colname);
			
			
			// Asks the collection for its index list; a null result also writes nothing.
			IndexList il=(IndexList)col.discover(IndexList.class);
			
			if (il!=null) {
				QName elemName,indexNums,typeName,statusName,pathsName,propName;
				IndexInfo ii;
				CharArrayReference content;
				
				// Names are fetched once from the runtime's name table before the loop rather than
				// for each index.
				QNameTable nen=qrt.getNameTable();
				// Index elements use this module's namespace, while their attributes below have no
				// namespace.
				elemName=nen.get(MODULE_URI,"index"); //$NON-NLS-1$
				indexNums=nen.get(null,"name"); //$NON-NLS-1$
				typeName=nen.get(null,"type"); //$NON-NLS-1$
				statusName=nen.get(null,"status"); //$NON-NLS-1$
				pathsName=nen.get(null,"paths"); //$NON-NLS-1$
				propName=nen.get(null,"properties"); //$NON-NLS-1$
				
				Iterator it=il.indexes(qrt);
				while (it.hasNext()) {
					ii=(IndexInfo)it.next();
					// One index element is written per index, carrying name, type, status and
					// paths attributes.
					seq.storeElement(1,Namespaces.TIG_PREFIX, elemName, 0, null,true);
					seq.storeAttribute(2,null,indexNums,ii.getName(),1, null,null,true);
					seq.storeAttribute(3,null,typeName,ii.getType(),1, null,null,true);
					seq.storeAttribute(4,null,statusName,ii.getStatus(),1, null,null,true);
					seq.storeAttribute(5,null,pathsName,ii.getApplicablePaths(),1, null,null,true);
					// The properties attribute is written only when the index has properties, so
					// it may be missing from some elements.
					content=ii.getProperties();
					if (content!=null)
						seq.storeAttribute(6,null,propName,content,1, null,null,true);
				}				
			}
		}
		
		return seq;	
	}
//----IndexList ends


public static XSBoolean isIndexingSupported(Object context, XSString colnameUri) 
	throws TLException {		
    assert context instanceof QueryRuntime;
    assert colnameUri!=null;
    
    // Stays EMPTY for an empty URI; a null collection gives FALSE; otherwise it reports whether
    // the collection supports Index.
    XSBoolean b=XSBoolean.EMPTY;
    
    if (!colnameUri.isEmpty()) {
    	
    	com.drabenix.server.collections.Collection col=getCollection((QueryRuntime)context,colnameUri);
    	
    	if (col!=null)
    		b=XSBoolean.getBoolean(col.isSupported(Index.class));
    	else
    		b=XSBoolean.FALSE;
    }
    
    return b;	
}

	//Function to return current activated license type.
	public static XSString licenseType(Object context,XSString str){
		// Writes the name of the current license type into the value passed in and returns that
		// same object.
		str.attach(LicenseType.getName(LicenseManager.getInstance().getLicenseType()));
		return str;
	}
	
	//Function for checking how many day there are remaining for license expiration
	public static XSInteger licenseRemainDays(Object context,XSInteger str) throws TLException{
              // Stores the license manager's remaining-time value as a long in the passed-in
              // integer and returns it.
              str.attachLong(LicenseManager.getInstance().licRemainTime());
              return str;
	}
	
    public static XSString collectionType(Object context, XSString result, XSString collectionUri) throws TLException {
		// An empty URI empties the result instead of looking up a collection.
		if (collectionUri.isEmpty()) {
			result.makeEmpty();
			
		} else {
			com.drabenix.server.collections.Collection col=getCollection((QueryRuntime)context,collectionUri);
			// Follows the collection to its data source, then to that data source's adapter, and
			// returns the adapter's name.
			result.attach(getDataSource(col.getDataSourceName()).getAdapter().getName().getName());
		}	
		return result;
	}
	
	private static Set<String> validateGroup(String collectionName, InputSequence groupSequence) throws TLException {
		
		// Stays null when no groups are given, which is different from an empty set.
		Set<String> groups=null;
		
		if (groupSequence!=null && !groupSequence.isEmpty()) {
			// System or admin users may name any groups; for other users the current user's groups
			// are collected before the loop.
			boolean isAdmin=RequestStateManager.isSystemOrAdminUser();
			
			Set<String> currUserGroups=null;
			if (!isAdmin)
				currUserGroups=getCurrentUserGroups();
			
			groups=new HashSet<String>();
			String groupName;
			do {
				groupName=groupSequence.getTypedValue().asString();
				// Each name is passed to GroupInstanceFactory.getGroup before it is added, so any
				// exception that lookup raises ends the loop and the call.
				GroupInstanceFactory.getGroup(groupName);
				
				// Held in a set, so a group named twice counts once.
				groups.add(groupName);
			}
			while (groupSequence.next());
			
			if (!isAdmin) {
				// A non-admin request passes only if every named group is one of the user's own;
				// for example a user in {dev} asking for {dev, ops} is refused.
				if (!currUserGroups.containsAll(groups)) {
					throw new IllegalPrivilegeException(toString(currUserGroups),collectionName,toString(groups),toString(currUserGroups));
				}
			}
		}
		
		return groups;
		
	}
	
	private static Set<String> getCurrentUserGroups() {
		
		// No session or no user gives an empty set, so any non-empty group request from a
		// non-admin fails the check in validateGroup.
		Set<String> groups=new HashSet<String>();
		
		Session session=RequestStateManager.getUserSession();
		
		if (session!=null) {
			User u=session.getUser();
			if (u!=null) {
				try {
					// If UserException is raised, the groups added before it are kept and
					// returned.
					GroupMembership gm=u.getSecurityGroups();
					int count=gm.getGroupCount();
					for (int i=0;i<count;i+=1) {
						groups.add(gm.getGroup(i));
					}
				}
				
				catch (UserException ue) {
					
				}
				
			}	
		}
			
		return groups;	
	}
	
	/**
	 * Builds a text such as "( a| b )" for the set {a, b}: the first item gets an opening
	 * parenthesis and later ones a bar; an empty set gives " )". The order follows the set's
	 * iteration order.
	 */
	private static String toString(Set<String> groups) {
		UnsyncStringBuffer usb=new UnsyncStringBuffer();
		Iterator<String> it=groups.iterator();
		
		while (it.hasNext()) {
			usb.append(usb.length()==0 ? '(' : '|');
			usb.append(' ');
			usb.append(it.next());
			
		}
		usb.append(' ');
		usb.append(')');
		
		return usb.toString();
	}
}
