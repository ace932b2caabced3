/*
 * Checks that a collection's trigger lookup follows the trigger data kept in its collection
 * descriptor. The test reads a descriptor from a file and loads its triggers into a user
 * collection. It then adds triggers through the create helper, which edits the descriptor and
 * passes the changed trigger list to the collection, and checks lookups with assertTriggers.
 * Finally it marshals the descriptor with Castor, reads it back into a new collection, and repeats
 * the same assertions. The static engine setup must run first, because both newInstance calls go
 * through the ServerRuntime singleton.
 */
package com.drabenix.server.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drabenix.server.action.PrivilegedAction;
import com.drabenix.server.action.SystemAction;
import com.drabenix.server.collections.CollectionImpl;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.Triggers;
import com.drabenix.server.dataobjects.types.TriggerEventType;
import com.drabenix.server.dataobjects.types.TriggerType;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.log.Log;
import com.drabenix.util.log.NullLog;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.AbstractExecutionContext;
import com.drabenix.xquery.functions.FunctionRegistry;

import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;

import org.exolab.castor.xml.Marshaller;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Triggers as a collection keeps them: the trigger data the create-trigger action adds to the
 * collection descriptor, handed to the collection as the action hands it, gives the trigger of its
 * event (an event asked for before it had one included), run with its groups' privileges or as
 * the system; the descriptor written and read back gives the same triggers. Running a trigger needs
 * a session.
 */
public class CollectionTriggersTest {

	/**
	 * Runs once per class, before any trigger is built, so that ServerRuntime.getInstance()
	 * already holds an engine whose context logs to NullLog.
	 */
	@BeforeClass
	public static void engine() {
		XQueryEngine engine = new XQueryEngine();
		engine.initialize(new AbstractExecutionContext() {
			public Log getLog() {
				return NullLog.getInstance();
			}
		}, new FunctionRegistry());
		ServerRuntime.getInstance().initialize(engine);
	}

	/** Adds a trigger as CreateCollectionTriggerAction does, and tells the collection. */
	private static void create(CollectionImpl collection, CollectionDescriptor descriptor, String event, String... groups)
		throws Exception {
		// A descriptor may have no Triggers element yet; creating one and setting it on the
		// descriptor keeps the new trigger in the descriptor, so the later marshal writes it out.
		Triggers triggers = descriptor.getTriggers();
		if (triggers == null) {
			triggers = new Triggers();
			descriptor.setTriggers(triggers);
		}
		com.drabenix.server.dataobjects.Trigger trigger = new com.drabenix.server.dataobjects.Trigger();
		trigger.setEvent(TriggerEventType.valueOf(event));
		trigger.setType(TriggerType.valueOf("XQuery"));
		trigger.setContent("count(/*)");
		// A Grant is attached only when groups are given. In the test, "insert-document" gets
		// staff and auditors and "after-dna" gets none, which is what assertTriggers tells apart.
		if (groups.length > 0) {
			Grant grant = new Grant();
			grant.setPermission(TLSPermissionConstant.COLLECTION_CREATE_PERMISSION);
			for (String group : groups)
				grant.addGroup(group);
			trigger.setGroups(grant);
		}
		triggers.addTrigger(trigger);
		// The collection receives the whole trigger list together with the name of the event that
		// just changed.
		collection.onAlterTriggers(triggers, event);
	}

	private static void assertTriggers(CollectionImpl collection) throws Exception {
		Trigger insert = collection.getTrigger("insert-document");
		assertEquals("insert-document", insert.getAction());
		// A trigger with groups yields a PrivilegedAction. The one added without groups
		// (after-dna) yields a SystemAction. No renderable is needed just to build the action.
		assertTrue(insert.newInstance(ServerRuntime.getInstance(), null) instanceof PrivilegedAction);
		assertTrue(collection.getTrigger("after-dna").newInstance(ServerRuntime.getInstance(), null) instanceof SystemAction);
		// No replace-document trigger is ever added, so the lookup must give null.
		assertNull(collection.getTrigger("replace-document"));
	}

	@Test
	public void descriptorTriggersGiveTheTriggersOfTheirEvents() throws Exception {
		CollectionDescriptor descriptor = CollectionDescriptor.unmarshalCollectionDescriptor(
			new FileReader("home/database/collections/collection/user"));
		CollectionImpl collection = new CollectionImpl(CollectionId.USER_COLLECTION, false);
		// A null event loads every trigger the file descriptor has; the next assert shows that
		// none of them is for insert-document.
		collection.onAlterTriggers(descriptor.getTriggers(), null);
		assertNull(collection.getTrigger("insert-document"));
		create(collection, descriptor, "insert-document", "staff", "auditors");
		// after-dna is looked up before it exists. The lookup after create then shows that this
		// earlier miss does not hide the trigger added later.
		assertNull(collection.getTrigger("after-dna"));
		create(collection, descriptor, "after-dna");
		assertTriggers(collection);

		StringWriter saved = new StringWriter();
		Marshaller.marshal(descriptor, saved);
		CollectionDescriptor read = CollectionDescriptor.unmarshalCollectionDescriptor(new StringReader(saved.toString()));
		CollectionImpl reloaded = new CollectionImpl(CollectionId.USER_COLLECTION, false);
		reloaded.onAlterTriggers(read.getTriggers(), null);
		assertTriggers(reloaded);
		// Index 0 is expected to be the insert-document trigger; its two groups, staff and
		// auditors, must survive the marshal round trip.
		assertEquals(2, read.getTriggers().getTrigger(0).getGroups().getGroup().length);
	}
}
