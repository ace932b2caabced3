package com.drabenix.xquery.tlx.uniqueids;

import com.drabenix.util.CharString;

/**
 * Enumeration of relative node positions for filters.
 *
 */
public interface NodePosition
{
    /**
     * Filter with initial node
     */
    public static final int SELF = 0;

    /**
     * Filter code for relative step after current.
     */
    public static final int AFTER_SELF_INCLUSIVE = 1;

    /**
     * Filter code for relative step after current.
     */
    public static final int AFTER_SELF_EXCLUSIVE = 2;

    /**
     * Filter code for relative step before current.
     */
    public static final int BEFORE_SELF = 3;

    /**
     * Names corresponding too the node position codes relative to the current
     * AFTER-SELF, BEFORE-SELF, and SELF
     */
    public static final CharString[] NAMES =
        { new CharString("self"), new CharString("after-self-inclusive"),
                new CharString("after-self-exclusive"),
                new CharString("before-self") };
}
