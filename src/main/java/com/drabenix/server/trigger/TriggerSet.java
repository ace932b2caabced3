package com.drabenix.server.trigger;

import com.drabenix.server.action.Action;
import com.drabenix.server.dataobjects.Triggers;
import com.drabenix.server.dataobjects.types.TriggerEventType;
import com.drabenix.server.xquery.Renderable;
import com.drabenix.util.IntObjectMap;
import com.drabenix.xquery.QueryRuntime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/////////////////////////////////////////////////////////////////////////////
/**
 * TriggerSet is a set of triggers for a collection and event type. This
 * class is thread-safe.
 *
 */
/////////////////////////////////////////////////////////////////////////////
public final class TriggerSet
{
	public final static String	BEFORE_DNA =		"before-dna";
	public final static String	AFTER_DNA =			"after-dna";
	public final static String	DROP_COLLECTION =	"drop-collection";

	private Triggers						m_triggers;
	/**
	 * Cache keyed by event type code, then by id. An UNDEFINED value records a lookup that found
	 * nothing, so the factory is not asked again.
	 */
	private final IntObjectMap<Map<String, Trigger>>	m_triggerMap;

	// Cached marker for lookups that found no trigger.
	private static final Trigger UNDEFINED = new Trigger() {

		/**
		 * Returns the placeholder action name.
		 */
		public String
			getAction()
		{
			return "null";
		}


		/**
		 * Returns no action.
		 */
		public Action
			newInstance(
						final QueryRuntime	runtime,
						final Renderable	renderable
					)
		{
			return null;
		}

	};

	public
		TriggerSet(
					final Triggers	triggers
				)
	{
		m_triggers = triggers;
		m_triggerMap =  new IntObjectMap<Map<String, Trigger>>();
	}


	/**
	 * Returns the trigger for the specified event or <code>null</code> if
	 * no trigger is defined for that event.
	 */
	public final synchronized Trigger
		get(
						final String			event
			)
	{
		// Uses the event name as the id too. It therefore finds a trigger whose id equals the
		// event name, or the first trigger of that event that has no id.
		return get(event, event);
	}


	/**
	 * Returns the trigger for the specified event and id or <code>null</code>
	 * if no trigger is defined for that event.
	 */
	public final synchronized Trigger
		get(
						final String			event,
						final String			id
			)
	{
	    Trigger trigger = UNDEFINED;
	    TriggerEventType eventType = TriggerEventType.valueOf(event);
	    // With no Triggers object set, nothing is cached and null is returned.
	    if (m_triggers != null && eventType != null) {
	        final int typeCode = eventType.getType();
	        Map<String, Trigger> triggerMap = m_triggerMap.get(typeCode);
		    if (triggerMap == null) {
		        triggerMap = new HashMap<String, Trigger>();
		        // The per-event map is created on first lookup and kept even if it stays empty.
		        m_triggerMap.put(typeCode, triggerMap);
		        }
	        // A null id is a valid HashMap key; it caches the result of an unfiltered lookup.
	        trigger = triggerMap.get(id);
		    if (trigger == null) {
		    	trigger = TriggerFactory.getTrigger(m_triggers, eventType, id);
		    	if (trigger == null) {
		        	trigger = UNDEFINED;
		        }
		    	// Misses are cached as UNDEFINED, so a failed compile is not retried until update
		    	// or remove clears that entry.
		    	triggerMap.put(id, trigger);
		    }
	    }

	    // The marker never leaves this class; callers see null instead.
	    return trigger == UNDEFINED? null : trigger;
	}


	/**
	 * Updates the set of collection triggers.
	 * 
	 * @param triggers triggers object corresponding to the collection's triggers
	 *                 configuration
	 * 
	 * @return <code>true</code> if the the specified triggers configuration
	 * 			actually represents an update from the current set.
	 */
	public final synchronized boolean
		update(
						final Triggers	triggers
			)
	{
		// Identity comparison: passing the same Triggers object again is not an update, even if
		// its contents changed in place.
		final boolean	updated = (triggers != m_triggers);

		if (updated) {
			if (m_triggers != null) {

				final int cnt = m_triggers.getTriggerCount();

				for (int i = 0; i < cnt; ++i) {
	
					final com.drabenix.server.dataobjects.Trigger oldTrigger = m_triggers.getTrigger(i);
					// Each old trigger is compared only with the first new trigger of the same
					// event. When an event has several triggers, later ones are judged against
					// that first one.
					final com.drabenix.server.dataobjects.Trigger newTrigger = find(oldTrigger.getEvent(), triggers);
			
					if ((newTrigger == null) || (!equals(oldTrigger, newTrigger))) {
	
						final Map<String, Trigger> triggerMap =
						    m_triggerMap.get(oldTrigger.getEvent().getType());
						if (triggerMap != null) {
							// The entry under the old trigger's id is dropped; a trigger without an
							// id serves the lookups of every id of its event (get(event) looks up
							// by the event name), so all of its event's entries are.
							if (oldTrigger.getId() == null)
								triggerMap.clear();
							else
								triggerMap.remove(oldTrigger.getId());
						}
						
					}
	
				} // End trigger set loop
			}

			// Cached misses for any event the new configuration defines are dropped, so they
			// are looked up again.
			if (triggers != null) {
				final int newCnt = triggers.getTriggerCount();
				for (int i = 0; i < newCnt; ++i) {
					final Map<String, Trigger> triggerMap =
					    m_triggerMap.get(triggers.getTrigger(i).getEvent().getType());
					if (triggerMap != null)
						triggerMap.values().removeAll(Collections.singleton(UNDEFINED));
				}
			}

			// Entries whose definitions matched stay cached and keep serving under the new
			// configuration.
			m_triggers = triggers;
		}

		return updated;
	}


	/**
	 * Reloads the cached trigger for the event and action, if one is cached.
	 * 
	 * @param event trigger event type
	 * @param actionId The action to indentify the trigger with.
	 */
	public final synchronized void
		update(
						final String event,
						final String actionId
			)
	{
	    final TriggerEventType eventType = TriggerEventType.valueOf(event);
	    if (eventType != null) {
        	final int typeCode = eventType.getType();
	        Map<String, Trigger> triggerMap = m_triggerMap.get(typeCode);
			if (triggerMap == null) {
			    triggerMap = new HashMap<String, Trigger>();
			    m_triggerMap.put(typeCode, triggerMap);
				}
		    // Reloads only when an entry was already cached, using the current m_triggers;
		    // otherwise nothing is compiled.
		    if (triggerMap.remove(actionId) != null) {
		    	Trigger trigger = TriggerFactory.getTrigger(m_triggers, eventType, actionId);
		    	if (trigger == null) {
		    	    trigger = UNDEFINED;
		        }
		        triggerMap.put(actionId, trigger);
		    }
	    }
	}



	/**
	 * Removes the specified trigger from the set.
	 * 
	 * @return true if a trigger with the event name was found in the set.
	 */
	public final synchronized boolean
		remove(
						final String event,
						final String actionId
					)
	{
		Trigger removed = null;
	    final TriggerEventType eventType = TriggerEventType.valueOf(event);
	    if (eventType != null) {
	        final Map<String, Trigger> triggerMap = m_triggerMap.get(eventType.getType());
	        if (triggerMap != null) {
		        removed = triggerMap.remove(actionId);
	        }
	    }

		// Also true when the removed entry was the UNDEFINED marker, that is, a cached miss.
		return (removed != null);
	}


	/**
	 * Helper to 'find' a trigger in a triggers object.
	 * 
	 * @param eventType trigger event type to find
	 * @param triggers trigger(s) object to search
	 * 
	 * @return first instance found of a trigger with the named event.  If none, then null.
	 */
	private static com.drabenix.server.dataobjects.Trigger
		find(
						final TriggerEventType	eventType,
						final Triggers			triggers
			)
	{
		com.drabenix.server.dataobjects.Trigger result = null;
		if (triggers != null) {
			final int cnt = triggers.getTriggerCount();

			for (int i = 0; i < cnt; ++i) {
	
				final com.drabenix.server.dataobjects.Trigger trigger = triggers.getTrigger(i);
	
				if (trigger.getEvent() == eventType) {
					result = trigger;
					break;
				}
			}
		}
		return result;
	}


	private static boolean
		equals(
						final com.drabenix.server.dataobjects.Trigger	t1,
						final com.drabenix.server.dataobjects.Trigger	t2
			)
	{
		assert (t1 != null) && (t2 != null);
		assert (t1.getEvent() == t2.getEvent());
		
		// Equal when type and content match. Ids and groups are not compared, so a change to
		// either alone keeps the cached trigger.
		return (t1.getType() == t2.getType())
			&& (t1.getContent().equals(t2.getContent()));
	}
}
