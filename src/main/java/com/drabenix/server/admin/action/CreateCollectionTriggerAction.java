/*
 * Adds one trigger to a collection's descriptor. The constructors accept char array references or
 * strings and map the event and type names to enum constants once, at construction. doExecute
 * checks update permission, locks the collection name and makes sure a triggers container exists.
 * It then validates the event and type, builds the trigger, rejects an event that already has a
 * trigger, adds the new one, notifies the collection through onAlterTriggers, and saves.
 */
package com.drabenix.server.admin.action;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.Trigger;
import com.drabenix.server.dataobjects.Triggers;
import com.drabenix.server.dataobjects.types.TriggerEventType;
import com.drabenix.server.dataobjects.types.TriggerType;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.QueryException;

import java.util.Set;

public class CreateCollectionTriggerAction extends AdministrativeAction {

    private final QueryRuntime m_queryRuntime;
    private Collection m_collection;
    private TriggerEventType m_event;
    private TriggerType m_type;
    private String m_content;
    /**
     * Optional; when null or empty, the trigger gets no group grant.
     */
    private Set<String> m_groups;

    public CreateCollectionTriggerAction(QueryRuntime queryRuntime, Collection collection, CharArrayReference eventCharArray, CharArrayReference typeCharArray, CharArrayReference contentCharArray) {
        // Delegates with groups left null.
        this(queryRuntime, collection, eventCharArray.toString(), typeCharArray.toString(), contentCharArray);
    }
    
    public CreateCollectionTriggerAction(QueryRuntime queryRuntime, Collection collection, String event, String type, CharArrayReference content) {
        this(queryRuntime, collection, event, type, content, null);
    }
    
    public CreateCollectionTriggerAction(QueryRuntime queryRuntime, Collection collection, CharArrayReference eventCharArray, CharArrayReference typeCharArray, CharArrayReference contentCharArray, Set<String> groups) {
        this(queryRuntime, collection, eventCharArray.toString(), typeCharArray.toString(), contentCharArray, groups);
    }
    
    public CreateCollectionTriggerAction(QueryRuntime queryRuntime, Collection collection, String event, String type, CharArrayReference content, Set<String> groups) {
        m_queryRuntime = queryRuntime;
        m_collection   = collection;
        // A name that matches no constant leaves the event or type null, and doExecute reports
        // it as a user error.
        try {
            m_event = TriggerEventType.valueOf(event);
        } catch (IllegalArgumentException e) {
            m_event = null;
        }
        try {
            m_type  = TriggerType.valueOf(type);
        } catch (IllegalArgumentException e) {
            m_type  = null;
        }
        // The content is copied to a String here, so a null content reference raises
        // NullPointerException at construction.
        m_content = content.toString();
        m_groups = groups;
    }

    public void doExecute() throws TLException {
        // The descriptor is edited in place; the collection's save at the end persists it.
        CollectionDescriptor cd = m_collection.getCollectionDescriptor();
        
        //-- verify permission --
        verifyPermissions(m_collection.getPermissions(), TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
        acquireCollectionNameLock(m_collection.getName().getName());

        Triggers trigs = cd.getTriggers();
        // The new container is attached before the type and event are checked below.
        if (trigs == null) {
            trigs = new Triggers();
            cd.setTriggers(trigs);
        }
        //verify trigger and event type
        if (m_type == null) {
            throw QueryException.userError("Trigger type incorrect.");
        }
        if (m_event == null) {
            throw QueryException.userError("Event type incorrect.");
        }

        //-- create the trigger --
        Trigger trigger = new Trigger();
        trigger.setEvent(m_event);
        trigger.setType(m_type);
        trigger.setContent(m_content);
        // All groups share one Grant; for example, groups {a, b} give one grant listing both a and
        // b, carrying COLLECTION_CREATE_PERMISSION.
        if (m_groups != null && !m_groups.isEmpty()) {
            Grant grant = new Grant();
            grant.setPermission(TLSPermissionConstant.COLLECTION_CREATE_PERMISSION);
            for(String group : m_groups)
                grant.addGroup(group);
            trigger.setGroups(grant);
        }
        //Verify that the trigger does not exist
        int tc = trigs.getTriggerCount();
        for (int k=0; k<tc; k++) {
            if (trigs.getTrigger(k).getEvent() == m_event ) {
                throw QueryException.userError("Trigger already defined.");
            }
        }
        trigs.addTrigger(trigger);
        
        // m_event is non-null here because of the check above; its constant name is passed on.
        m_collection.onAlterTriggers(trigs, m_event.toString());
        
        //-- commit the change --
        m_collection.save(m_queryRuntime);
    }
}
