/*
 * Defines a TLX sequence that accepts join restrictions and exposes its join query state, join
 * query id, native join query and join.
 */
package com.drabenix.xquery.tlx;

import com.drabenix.xquery.join.JoinRestrictable;
import com.drabenix.xquery.tlx.jni.JXJoin;
import com.drabenix.xquery.tlx.jni.JXJoinQuery;

public interface JoinSequence
    extends TLXSequence, JoinRestrictable
{
    TLXJoinQueryState getJoinQueryState();

    int getJoinQueryId();

    JXJoinQuery getJXQuery();

    JXJoin getJXJoin();
}
