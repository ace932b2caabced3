/*
 * Checks that every context from InitialEventContextFactory sees one shared namespace, whether it
 * comes from a plain InitialContext or from Home. It also checks that subcontexts resolve with '/'
 * names, that a rebind notifies listeners only for that exact name, and that looking up an absent
 * name throws. The namespace is cleared after each test, so one test's bindings cannot reach
 * another.
 */
package com.drabenix.util.jndi.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.drabenix.util.Home;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

import org.junit.After;
import org.junit.Test;

/**
 * One namespace behind every context; a rebind reaches the name's listeners; absent names throw.
 */
public class InitialEventContextFactoryTest {

	@After
	public void clear() {
		InitialEventContextFactory.clear();
	}

	@Test
	public void sharedNamespaceWithSubcontexts() throws Exception {
		Hashtable<String, String> environment = new Hashtable<String, String>();
		// Naming the factory in the environment makes a plain InitialContext use the same
		// namespace that Home.getInitialContext returns.
		environment.put(Context.INITIAL_CONTEXT_FACTORY, InitialEventContextFactory.class.getName());
		Object service = new Object();
		new InitialContext(environment).bind("service.x", service);
		// The object bound through one context is the same instance when looked up through
		// another.
		assertSame(service, Home.getInitialContext().lookup("service.x"));

		Home.getInitialContext().createSubcontext("java:comp");
		Home.getInitialContext().bind("java:comp/UserTransaction", "tx");
		// Looking up a subcontext returns a Context that resolves names relative to it.
		Context comp = (Context) Home.getInitialContext().lookup("java:comp");
		assertEquals("tx", comp.lookup("UserTransaction"));
		try {
			// This test binds no configuration, so the name is absent and the lookup must throw
			// NameNotFoundException.
			Home.getInitialContext().lookup("ServerConfiguration.Globals.XQuery.base-uri");
			fail("an absent name was found");
		} catch (NameNotFoundException expected) {
		}
	}

	@Test
	public void rebindReachesListener() throws Exception {
		EventContext context = Home.getInitialContext();
		final List<NamingEvent> events = new ArrayList<NamingEvent>();
		context.addNamingListener("a.b", EventContext.OBJECT_SCOPE, new ObjectChangeListener() {
			public void objectChanged(NamingEvent event) {
				events.add(event);
			}

			public void namingExceptionThrown(NamingExceptionEvent event) {
			}
		});
		// The first bind of "a.b" adds no event to the list.
		context.bind("a.b", "old");
		// "a.bc" starts with "a.b" but is a different name, so its listener gets nothing.
		context.rebind("a.bc", "other");
		context.rebind("a.b", "new");
		// Only the rebind of "a.b" is delivered, and the event carries both the old and the new
		// binding.
		assertEquals(1, events.size());
		assertEquals("old", events.get(0).getOldBinding().getObject());
		assertEquals("new", events.get(0).getNewBinding().getObject());
	}
}
