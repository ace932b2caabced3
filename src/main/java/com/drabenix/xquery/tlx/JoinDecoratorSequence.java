/*
 * Wraps a sequence that must also be a DecoratorSequence and forwards nearly every
 * DecoratorSequence call to it, each time by casting getInputSequence(). It adds join identity
 * from the two query states it holds: the native join query comes from the TLX query state, and
 * the native join comes from the join query state. Join restrictions go to the delegate's
 * predicate set or to the delegate itself. reset() clears the delegate stream's profile before
 * resetting it.
 */
package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.join.JoinRestrictable;
import com.drabenix.xquery.tlx.jni.JXJoin;
import com.drabenix.xquery.tlx.jni.JXJoinQuery;
import com.drabenix.xquery.tlx.predicate.PredicateSet;
import com.drabenix.xquery.tlx.streaming.StreamWrapper;

public class JoinDecoratorSequence
    extends TLXSequenceWrapper
    implements DecoratorSequence, JoinSequence
{
    /**
     * Source of the query that getJXQuery() and getJoinQueryId() cast to JXJoinQuery.
     */
    private final TLXQueryState m_tlxQueryState;

    /**
     * Source of the native join returned by getJXJoin().
     */
    private final TLXJoinQueryState m_joinQueryState;

    public JoinDecoratorSequence(TLXQueryState tlxQueryState, TLXJoinQueryState state,
                                 InputSequence sequence)
    {
        super(sequence);
        // This check runs only with assertions enabled; without it, a non-decorator delegate fails
        // with ClassCastException at the first forwarded call instead.
        assert sequence instanceof DecoratorSequence : "JoinDecoratorSequence(): delegate is not a DecoratorSequence";
        m_tlxQueryState = tlxQueryState;
        m_joinQueryState = state;
    }

    public final boolean isDocumentRestricted()
    {
        // Returns false whatever the delegate reports.
        return false;
    }

    public int getAxis()
    {
        return ((DecoratorSequence) getInputSequence()).getAxis();
    }

    public boolean isReverseAxis()
    {
        return ((DecoratorSequence) getInputSequence()).isReverseAxis();
    }

    public SequenceProfile getSequenceProfile()
    {
        return ((DecoratorSequence) getInputSequence()).getSequenceProfile();
    }

    public DecoratorSequence getParent()
    {
        return ((DecoratorSequence) getInputSequence()).getParent();
    }

    public PredicateSet getPredicateSet()
    {
        return ((DecoratorSequence) getInputSequence()).getPredicateSet();
    }

    public final boolean isMany()
    {
        return ((DecoratorSequence) getInputSequence()).isMany();
    }

    public void resetStream()
    {
        ((DecoratorSequence) getInputSequence()).resetStream();
    }

    public void decorateStream(StreamWrapper parent)
    {
        ((DecoratorSequence) getInputSequence()).decorateStream(parent);
    }

    public void resetContentStream()
        throws TLException
    {
        ((DecoratorSequence) getInputSequence()).resetContentStream();
    }

    public void resetContentStream(Node contextNode)
        throws TLException
    {
        ((DecoratorSequence) getInputSequence()).resetContentStream(contextNode);
    }

    public JXJoinQuery getJXQuery()
    {
        // Throws ClassCastException unless the query state holds a JXJoinQuery.
        return (JXJoinQuery) m_tlxQueryState.getQuery();
    }

    public final TLXJoinQueryState getJoinQueryState()
    {
        return m_joinQueryState;
    }

    public final int getJoinQueryId()
    {
        return ((JXJoinQuery) m_tlxQueryState.getQuery()).getJoinQueryId();
    }

    public final Node getContextNode()
    {
        return ((DecoratorSequence) getInputSequence()).getContextNode();
    }

    public DecoratorSequence getDelegate()
    {
        return (DecoratorSequence) getInputSequence();
    }

    public final JoinSequence getJoinSequence()
    {
        return ((DecoratorSequence) getInputSequence()).getJoinSequence();
    }

    public int getPosition()
    {
        return ((DecoratorSequence) getInputSequence()).getPosition();
    }

    public void associateJoin(JoinSequence joinSequence)
    {
        ((DecoratorSequence) getInputSequence()).associateJoin(joinSequence);
    }

    public void refresh()
        throws TLException
    {
        ((DecoratorSequence) getInputSequence()).refresh();
    }

    public JXJoin getJXJoin()
    {
        return m_joinQueryState.getJoin();
    }

    public final int getStepIndex(int step)
    {
        return ((DecoratorSequence) getInputSequence()).getStepIndex(step);
    }

    public final int getParentStepIndex(int step)
    {
        return ((DecoratorSequence) getInputSequence()).getParentStepIndex(step);
    }

    public final TLXQueryState getQueryState()
    {
        return m_tlxQueryState;
    }

    public boolean next()
        throws TLException
    {
        // Forwards without a cast, so it works for any InputSequence delegate.
        return getInputSequence().next();
    }

    /**
     * The delegate's stream profile is cleared before the delegate resets. This requires the
     * delegate to be an AbstractDecoratorSequence, which is narrower than the constructor's check.
     */
    public void reset()
        throws TLException
    {
        ((AbstractDecoratorSequence) getInputSequence()).m_stream
            .getProfile().clear();
        getInputSequence().reset();
    }
    public void restrict(int targetStep, InputSequence slave,
                         JoinRestriction restriction)
        throws TLException
    {
        // if the master is not a DecoratorSequence (i.e. a TLXInputSequence),
        // restrict with the sequence it wraps instead
        InputSequence master = restriction.getMasterSequence();
        // Any master that is neither a DecoratorSequence nor a TLXInputSequence fails here with
        // ClassCastException.
        if(!(master instanceof DecoratorSequence))
            master = ((TLXInputSequence)master).getWrapped();
        // getPredicateSet() forwards to the delegate, so the restriction lands in the wrapped
        // sequence's predicates.
        getPredicateSet().restrict(targetStep, master, slave, restriction);
    }

    public void joinRestrict(int targetStep, JoinRestriction restriction)
        throws TLException
    {
        // The caller's targetStep is overwritten with the restriction's global condition set, so
        // the passed value never reaches the delegate.
        targetStep = restriction.getGlobalConditionSet();
        ((JoinRestrictable) getInputSequence()).joinRestrict(targetStep,
            restriction);
    }
}
