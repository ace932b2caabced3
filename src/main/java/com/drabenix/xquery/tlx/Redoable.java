package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.UniqueId;

/** 
 * Interface to signify that subsequences support requests to be
 * redone.
 */
public interface Redoable
{
    /** 
     * Notifies the subsequence whether it needs to be redone
     * upon the next conceptual reset of the sequence.
     *
     * @param  hasMoreUniqueIds  flag indicating whether this
     * is possible
     */
    void shouldRetry(boolean hasMoreUniqueIds);

    /** 
     * Method used to fill the redoable.
     * <b>NOTE:</b> If nodeset is not immutable, this
     *              method must record a mutable/immutable
     *              indicator to keep the past context ids
     *              accessible after an iterator reset.
     * @throws  TLException  if setting the unique id fails.
     */
    void setUniqueId(UniqueId nodeSet) throws TLException;

    /** 
     * Checks whether the document identified by the given
     * unique id exists.
     * @param  uniqueId  the document's context
     * @throws TLException if an error occurs
     */
    boolean documentExists(UniqueId uniqueId) throws TLException;
}
