/*
 * Exposes replication administration as the functions of a built-in query module bound to the
 * namespace in MODULE_URI, with the function declarations read from replication_modules.xml beside
 * this class. Most functions are static wrappers: they turn XML-typed arguments into plain Java
 * values, call ReplicationAdministrative, JMSVendorFactory or the relationship singletons, and
 * wrap the outcome as an XSBoolean or an InputSequence. Functions with an Object runtime parameter
 * receive the QueryRuntime that begin returns and cast it back. Several others take their context
 * from DynamicContext.getInstance() instead of a parameter.
 */
package com.drabenix.server.replication.module;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToSetRelationshipNameException;
import com.drabenix.server.admin.ReplicationAdministrative;
import com.drabenix.server.messaging.JMSVendorFactory;
import com.drabenix.server.messaging.VendorConnectionData;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.provider.JMSVendorProvider;
import com.drabenix.server.replication.relationship.PublisherSubscriberRelationship;
import com.drabenix.server.replication.relationship.TLServerRelationship;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.module.BuiltInModule;

public class ReplicationFunctions extends BuiltInModule {
	/**
	 * Namespace under which this module's functions are registered with the BuiltInModule base
	 * class.
	 */
	private static final CharArrayReference MODULE_URI = new CharString(
			"xdms:modules:replication");

	/**
	 * One shared empty string that getRelationshipName returns whenever no relationship id is set.
	 */
	private static final XSString EMPTY = new XSString();

	/**
	 * Created eagerly and handed out by getInstance, though the public constructor still allows
	 * other instances.
	 */
	private static final ReplicationFunctions m_instance = new ReplicationFunctions();

	public ReplicationFunctions() {
		// The descriptor is looked up relative to this class's package, and getResourceAsStream
		// yields null if it is absent.
		super(
				ReplicationFunctions.MODULE_URI,
				ReplicationFunctions.class
						.getResourceAsStream("replication_modules.xml"));
	}

	public static XSBoolean verifyConnection(XSString hostName,
			XSString destination, XSInteger port, XSString userName,
			XSString password) throws TLException {
		// Shorter overloads fill in null for each optional argument, so all three forms end in the
		// seven-argument version.
		return verifyConnection(hostName, destination, port, userName,
				password, null);
	}

	public static XSBoolean verifyConnection(XSString hostName,
			XSString destination, XSInteger port, XSString userName,
			XSString password, XSString clientId) throws TLException {
		return verifyConnection(hostName, destination, port, userName,
				password, clientId, null);
	}

	public static XSBoolean verifyConnection(XSString hostName,
			XSString destination, XSInteger port, XSString userName,
			XSString password, XSString clientId, XSString durableName)
			throws TLException {
		// Only clientId and durableName are null-checked, and they stay null in the connection
		// data; a null in any other argument throws a NullPointerException. The factory picks a
		// vendor for this data, and its validateConnection result becomes the returned XSBoolean.
		return XSBoolean.getBoolean(JMSVendorFactory.getInstance().getVendor(
				new VendorConnectionData(hostName.toString(), destination
						.toString(), port.getIntegerValue(), userName
						.toString(), password.toString(),
						(clientId != null) ? clientId.toString() : null,
						(durableName != null) ? durableName.toString() : null))
				.validateConnection());
	}
	
	public static XSBoolean verifyConnection() throws TLException {
		// Validates the vendor that getVendor() returns without connection data, rather than one
		// built from arguments.
		return XSBoolean.getBoolean(JMSVendorFactory.getInstance().getVendor().validateConnection());
	}

	public static InputSequence retrieveBackupFile(Object runtime, XSString fileName) throws TLException {
		// The cast relies on the runtime object being what begin returned; any other type throws a
		// ClassCastException.
		return ReplicationAdministrative.retrieveBackupFile(
				(QueryRuntime) runtime, fileName);
	}
	
	public static InputSequence retrieveRedologFile() throws TLException {
		return ReplicationAdministrative.retrieveRedologFile();
	}

	public static XSBoolean associateSubscriber(Object runtime,
			XSBoolean isPassThroughEnabled, XSInteger port, XSString destination,
			XSString hostName) throws TLException {
		// The relationship constructor takes pass-through, port, destination and host, an order
		// that differs from this method's parameter order. TRUE is returned once the call
		// completes, and failures surface only as a TLException.
		ReplicationAdministrative.setRelationship(
				(QueryRuntime) runtime, new TLServerRelationship(isPassThroughEnabled.getBooleanValue(), port
						.getIntegerValue(), destination.toString(), hostName
						.toString()));
		return XSBoolean.TRUE;
	}

	public static InputSequence getRelationship(Object runtime) throws TLException {
		/*
		 * If replication has been enabled, return the relationship rather
		 * than an empty sequence.
		 */
		if (ReplicationImpl.getInstance().isReplicationEnabled()) {
			return ReplicationAdministrative.getRelationship((QueryRuntime) runtime);
		} else {
			return EmptySequence.getInstance();
		}
	}

	public static XSBoolean processRedoLog(InputSequence iterator)
			throws TLException {
		// The emptiness check stops the do-while from reading a missing first item. Each item is
		// read before next() advances, so a sequence of three strings makes three processRedoLog
		// calls.
		if (!iterator.isEmpty()) {
			do {
				ReplicationAdministrative.processRedoLog(iterator.getTypedValue().toString());
			} while (iterator.next());
		}
		return XSBoolean.TRUE;
	}

	public static InputSequence getMetrics(Object runtime) {
		return ReplicationAdministrative
				.getMetrics((QueryRuntime) runtime);
	}

	public static InputSequence getReplicationStatus(Object runtime) throws TLException {
		return ReplicationAdministrative.getReplicationStatus((QueryRuntime) runtime);
	}

	/**
	 * Uses the query runtime itself as the context object for this module's functions.
	 */
	public Object begin(QueryRuntime runtime, String nsURI, QName fName) throws TLException {
		return runtime;
	}

	public static ReplicationFunctions getInstance() {
		return m_instance;
	}

	public static XSBoolean setReplicationRole(XSString replicationRole) throws TLException {
		ReplicationAdministrative.setReplicationRole(replicationRole.toString());
		return XSBoolean.TRUE;
	}

	public static InputSequence getReplicationRole() {
		return ReplicationAdministrative.getReplicationRole(DynamicContext.getInstance());
	}

	public static XSString getRelationshipName(XSString relationshipName) throws TLException {
		String relationshipId = PublisherSubscriberRelationship
				.getInstance().getRelationshipId();
		if (relationshipId != null) {
			// The caller's own XSString is attached to the id and returned, rather than a new
			// object.
			relationshipName.attach(relationshipId);
			return relationshipName;
		} else
			return EMPTY;
	}

	public static XSBoolean setRelationshipName(XSString relationshipName) throws TLException {
		// A relationship name can be set only while replication is disabled; otherwise
		// UnableToSetRelationshipNameException is thrown.
		if (!ReplicationImpl.getInstance().isReplicationEnabled()) {
			PublisherSubscriberRelationship.getInstance().setRelationship(DynamicContext.getInstance(), relationshipName.toString());	
			return XSBoolean.TRUE;
		}
		else 
			throw new UnableToSetRelationshipNameException();
		
	}

	public static XSBoolean enableReplication() throws TLException {
		// Unlike most setters here, this passes on the administrative call's own boolean instead
		// of always returning TRUE.
		return XSBoolean
				.getBoolean(ReplicationAdministrative.enableReplication(DynamicContext.getInstance()));
	}

	public static XSBoolean configureReplication(InputSequence iterator)
			throws TLException {
		ReplicationAdministrative.configureReplication(DynamicContext.getInstance(), iterator);
		return XSBoolean.TRUE;

	}

	public static InputSequence getReplicationConfiguration() throws TLException {
			return ReplicationAdministrative.getReplicationConfiguration(DynamicContext.getInstance());
	}

	public static XSBoolean disableReplication() throws TLException {
		ReplicationAdministrative.disableReplication(DynamicContext.getInstance());
		return XSBoolean.TRUE;
	}

	public static InputSequence getSupportedJMSVendors(Object runtime) {
		// Each call builds a new sequence over a fresh JMSVendorProvider, described by a generic
		// schema.
		return new ProxiedIOSequence((QueryRuntime) runtime, new JMSVendorProvider(),
				new GenericSchemaDefinition());
	}

	public static XSBoolean resyncReplicationConnection() throws TLException {
		// Builds a new XSBoolean from the result instead of using the shared getBoolean constants.
		return new XSBoolean(ReplicationAdministrative.resyncReplication());
	}
	
	/**
	 * Switch over function to switch the role to publisher.
	 */
	public static XSBoolean switchOverToPublisher() throws TLException {
		ReplicationAdministrative.switchOverToPublisher();
		return XSBoolean.TRUE;
	}
	
	/**
	 * Obtain the current client id that is being used in JMS connection. 
	 */
	public static OutputSequence getClientId(Object runtime , OutputSequence iterator) throws TLException {
		// The caller's output sequence and the runtime are passed through, and whatever sequence
		// comes back is returned.
		return ReplicationAdministrative.getClientId((QueryRuntime)runtime , iterator);
	}
	
}
