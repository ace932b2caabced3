/*
 * Tests TriggerSet, which compiles the trigger definitions in a Triggers data object. Its get
 * method looks a trigger up by event name, or by event name and id. Its update method takes a new
 * definition list and reports whether anything changed. The log home and engine are started once
 * per class, and the trigger helper builds each XQuery definition. One test gives the action a
 * renderable that supplies a fixed document, unwraps two DelegatingAction layers to reach the
 * query, and checks the trace log for its result. The other tests check which definitions compile
 * and which compiled triggers are kept or rebuilt across updates.
 */
package com.drabenix.server.trigger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.server.TLSExecutionContext;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.DelegatingAction;
import com.drabenix.server.dataobjects.Triggers;
import com.drabenix.server.dataobjects.types.TriggerEventType;
import com.drabenix.server.dataobjects.types.TriggerType;
import com.drabenix.server.log.TestLogHome;
import com.drabenix.server.xquery.Renderable;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.log.NullLog;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.functions.FunctionRegistry;

import java.io.IOException;
import java.io.StringReader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Triggers defined for a collection or data source: the definition for an event is compiled
 * once, its action runs the query on the document of the event and logs the result, a definition
 * that does not compile gives no trigger, and a changed definition is compiled again. The action
 * runs in a system (or privileged) session, which the licence refuses here, so the query is run
 * below it. (Which session wrapper: CollectionTriggersTest.)
 */
public class TriggerSetTest {

	/**
	 * The log home is started before the engine so that the trace log read in the first test is
	 * available.
	 */
	@BeforeClass
	public static void startEngine() throws Exception {
		TestLogHome.start();
		XQueryEngine engine = new XQueryEngine();
		engine.initialize(new TLSExecutionContext(NullLog.getInstance()), new FunctionRegistry());
		ServerRuntime.getInstance().initialize(engine);
	}

	/**
	 * The id may be null; such definitions are looked up by event name alone. The type is always
	 * XQuery.
	 */
	private static com.drabenix.server.dataobjects.Trigger trigger(TriggerEventType event, String id, String query) {
		com.drabenix.server.dataobjects.Trigger trigger = new com.drabenix.server.dataobjects.Trigger();
		trigger.setEvent(event);
		trigger.setId(id);
		trigger.setType(TriggerType.XQUERY);
		trigger.setContent(query);
		return trigger;
	}

	@Test
	public void actionRunsTheQueryOnTheDocumentOfTheEvent() throws Exception {
		Triggers triggers = new Triggers();
		triggers.addTrigger(trigger(TriggerEventType.INSERT_DOCUMENT, null, "count(//item)"));
		Trigger trigger = new TriggerSet(triggers).get("insert-document");

		// The renderable stands for the event's document: it parses an order with two item
		// elements into the sink, so count(//item) gives 2. That is the value the log line must
		// report.
		Action action = trigger.newInstance(ServerRuntime.getInstance(), new Renderable() {
			public boolean mayRenderMultipleItems() {
				return false;
			}

			public void render(QueryRuntime runtime, OutputSequence sink) throws TLException {
				try {
					new XMLParser(sink, new StringReader("<order><item/><item/></order>")).parse();
				} catch (IOException e) {
					throw new TLException(e);
				}
			}
		});
		// the action runs the query in a transaction in a system session: run the query itself
		Action query = ((DelegatingAction) ((DelegatingAction) action).getAction()).getAction();
		// Running the innermost action skips the session and transaction wrappers but still writes
		// the trigger's result to the trace log.
		query.execute();
		assertTrue(TestLogHome.read("log:///trace").contains("Trigger [insert-document] succeeded: 2"));
	}

	@Test
	public void badDefinitionGivesNoTriggerAndAChangedOneIsCompiledAgain() throws Exception {
		Triggers triggers = new Triggers();
		// "for $x in" is an incomplete query, so it does not compile and the lookup at the next
		// assert gives null. "1" compiles, so check is found.
		triggers.addTrigger(trigger(TriggerEventType.AFTER_DNA, "audit", "for $x in"));
		triggers.addTrigger(trigger(TriggerEventType.BEFORE_DNA, "check", "1"));
		TriggerSet set = new TriggerSet(triggers);
		assertNull(set.get("after-dna", "audit"));
		Trigger check = set.get("before-dna", "check");
		assertNotNull(check);

		Triggers changed = new Triggers();
		changed.addTrigger(trigger(TriggerEventType.AFTER_DNA, "audit", "2"));
		changed.addTrigger(trigger(TriggerEventType.BEFORE_DNA, "check", "1"));
		// The first update changes audit's content to "2", so it returns true. The same list again
		// changes nothing and returns false, and check keeps the very same compiled instance.
		assertTrue(set.update(changed));
		assertFalse(set.update(changed));
		assertSame("an unchanged definition keeps its compiled trigger", check, set.get("before-dna", "check"));
		assertNotNull(set.get("after-dna", "audit"));
	}

	@Test
	public void aTriggerAddedForAnEventLookedUpBeforeIsFound() throws Exception {
		Triggers triggers = new Triggers();
		triggers.addTrigger(trigger(TriggerEventType.BEFORE_DNA, "check", "1"));
		TriggerSet set = new TriggerSet(triggers);
		// This lookup misses. The test then shows that the miss does not stop the trigger added by
		// the update from being found.
		assertNull(set.get("after-dna", "audit"));
		Triggers added = new Triggers();
		added.addTrigger(trigger(TriggerEventType.BEFORE_DNA, "check", "1"));
		added.addTrigger(trigger(TriggerEventType.AFTER_DNA, "audit", "2"));
		assertTrue(set.update(added));
		assertNotNull(set.get("after-dna", "audit"));
	}

	@Test
	public void aChangedDefinitionWithoutIdIsCompiledAgain() throws Exception {
		Triggers triggers = new Triggers();
		triggers.addTrigger(trigger(TriggerEventType.INSERT_DOCUMENT, null, "1"));
		TriggerSet set = new TriggerSet(triggers);
		Trigger first = set.get("insert-document");
		// Updating with null removes every trigger and counts as a change, so insert-document is
		// gone afterwards.
		assertTrue(set.update(null));
		assertNull(set.get("insert-document"));
		Triggers again = new Triggers();
		again.addTrigger(trigger(TriggerEventType.INSERT_DOCUMENT, null, "2"));
		// The return value is not checked here; the id-less definition with new content "2" must
		// come back as a newly compiled trigger.
		set.update(again);
		assertNotSame(first, set.get("insert-document"));
	}
}
