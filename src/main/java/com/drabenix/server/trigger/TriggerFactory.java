package com.drabenix.server.trigger;

import com.drabenix.error.TLException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.Triggers;
import com.drabenix.server.dataobjects.types.TriggerEventType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/////////////////////////////////////////////////////////////////////////////
//
/**
 * A factory to create Trigger objects.
 */
//
/////////////////////////////////////////////////////////////////////////////
public final class
	TriggerFactory
{
	//
	/**
	 * Private constructor
	 */
	private
		TriggerFactory()
	{
	}


	/**
	 * Static factory: Constructs a Trigger instance for the given event.
	 * 
	 * @param triggers Triggers object associated with the collection.
	 * @param event TriggerEventType
	 * @param actionId The action to constrain the trigger to.
	 * 
	 * @return An initialized Trigger instance for the first matching trigger,
	 * 	       or <code>null</code> if no matching trigger is found or it
	 * 	       fails to compile.
	 */
	public static Trigger
		getTrigger(
			final Triggers			triggers,	// collection from col.conf
			final TriggerEventType	event,		// type of event to trigger on
			final String			actionId	// Id of the action to trigger on
				)
	{
		Trigger retVal = null;

		int	cnt = triggers.getTriggerCount();

		// Only the first trigger whose event matches and whose id passes the filter is used. Later
		// matches are never examined, even if the first fails to compile.
		for (int i = 0; i < cnt; ++i)  {
			com.drabenix.server.dataobjects.Trigger trigger = triggers.getTrigger(i);

			//
			if (trigger.getEvent() == event) {
				//
				// Process all the event maping to this Trigger Type
				//
				String tid = trigger.getId();

				//
				if ((actionId == null) || (tid == null) || tid.equals(actionId)) {
					//
					String str = trigger.getContent();	// now try to match the trigger type

					//
					switch (trigger.getType().getType())  {

						//  Anything else is XQUERY type
						default:
						// A null actionId, or a trigger with no id, matches any id. Every trigger
						// type is compiled as XQuery. A compile failure returns null rather than
						// trying the next match.
						try {
							return new XQueryTrigger(event.toString(), str, getGroups(trigger));

						} catch (final TLException ex) {
	
							//
							// We shouldn't allow the trigger invoking the error
							// handler		
							//
							StringBuffer sb = new StringBuffer();
							sb.append("Invalid ");
							sb.append(event);
							sb.append(" trigger: ");
							// Logs at most the first 50 characters of the content. Shorter content
							// is logged whole, so 12 characters stay 12.
							sb.append(str.substring(0, Math.min(50, str.length())));
							sb.append("...");
							TraceLogMessage.error(sb.toString(), ex);
							return retVal;
						}
					}

				}
			}

		} // End trigger set loop

		return retVal;
	}


	/**
	 * Returns null when there is no Grant or no group array, which makes XQueryTrigger run as the
	 * system. An empty array gives an empty set, not null.
	 */
	private static Set<String>
	getGroups(
		final com.drabenix.server.dataobjects.Trigger trigger
			)
	{
		Set<String> groups = null;

		if (trigger != null) {
			final Grant	grantObj  = trigger.getGroups();

			if (grantObj != null) {
				final String[] grants = grantObj.getGroup();

				if (grants != null) {
					// Duplicate group names collapse into one entry.
					groups = new HashSet<String>(Arrays.asList(grants));
				}
			}
		}

		return groups;
	}
}
