package com.drabenix.server.admin.action;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.dataobjects.Trigger;
import com.drabenix.server.dataobjects.Triggers;
import com.drabenix.server.dataobjects.types.TriggerEventType;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.QueryException;

/**
 * Drops a trigger from a collection.
 * @see Collection
 * @see Triggers
 * @see AdministrativeAction
 */
public class DropCollectionTriggerAction extends AdministrativeAction {
    private final QueryRuntime m_queryRuntime;
    private Collection m_collection;
    private TriggerEventType m_event;
    private XSBoolean m_wasFound;
    
    public DropCollectionTriggerAction(QueryRuntime queryRuntime, Collection collection, CharArrayReference event) {
        this(queryRuntime, collection, event, new XSBoolean());
    }
    
    public DropCollectionTriggerAction(QueryRuntime queryRuntime, Collection collection, CharArrayReference event, XSBoolean wasFound) {
        this(queryRuntime, collection, event.toString(), wasFound);
    }
    
    public DropCollectionTriggerAction(QueryRuntime queryRuntime, Collection collection, String event, XSBoolean wasFound) {
        m_queryRuntime = queryRuntime;
        m_collection   = collection;
        // An event name that matches no TriggerEventType constant leaves the event null,
        // and doExecute reports it as a user error.
        try {
            m_event    = TriggerEventType.valueOf(event);
        } catch (IllegalArgumentException e) {
            m_event    = null;
        }
        m_wasFound     = wasFound;
    }

    /**
     * Execute this action. The first trigger that matches the event that is specified for this action will be removed.
     */
    public void doExecute() throws TLException {
        // The caller may pass in and reuse this holder, so it is cleared first and a result from
        // an earlier run never carries over.
        m_wasFound.makeEmpty();
        
        // The permission check and the name lock both come before the event is checked or the
        // descriptor is read or changed.
        verifyPermissions(m_collection.getPermissions(), TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
        acquireCollectionNameLock(m_collection.getName().getName());
        
        if (m_event == null) {
            throw QueryException.userError("Event type incorrect.");
        }
        
        Triggers triggers = m_collection.getCollectionDescriptor().getTriggers();
        if (triggers != null) {
            // Only the first trigger with a matching event is removed. The loop stops right after
            // the removal, so it never goes on over the changed trigger list.
            for (Trigger trigger : triggers.getTrigger()) {
                if (trigger.getEvent() == m_event) {
                    m_wasFound.attach(true);
                    triggers.removeTrigger(trigger);
                    break;
                }
            }
        }
        
        // The collection is told and saved only when a trigger was actually removed (as
        // CreateCollectionTriggerAction tells it, so that it no longer runs the cached trigger).
        // When nothing matched, the holder is set to false rather than left empty.
        if (m_wasFound.getBooleanValue()) {
            m_collection.onAlterTriggers(triggers, m_event.toString());
            m_collection.save(m_queryRuntime);
        } else {
            m_wasFound.attach(false);
        }
    }
}
