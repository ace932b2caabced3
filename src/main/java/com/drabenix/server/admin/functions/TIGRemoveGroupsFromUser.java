/*
 * Lets the compiler fold a tig remove-groups-from-user call to the empty expression when its first
 * argument statically holds no items. In every other case simplify returns null. The class is a
 * stateless singleton reached through getInstance.
 */
package com.drabenix.server.admin.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

/**
 * Remove a set of user groups from a user.
 */
public class
TIGRemoveGroupsFromUser
implements Simplifier {

    public static final QName NAME = new QName (Namespaces.TIG_URI, new CharString ("remove-groups-from-user"));

    private static final TIGRemoveGroupsFromUser INSTANCE = new TIGRemoveGroupsFromUser ();

    public static TIGRemoveGroupsFromUser
    getInstance () {
        return INSTANCE;
    }

    private
    TIGRemoveGroupsFromUser () {
    }

    public final Sequence
    simplify (ArgumentList list) {
        // Two arguments are expected, but the count is checked only when assertions are enabled.
        assert list.getCount () == 2 :
            "TIGRemoveGroupsFromUser::simplify: arguments count != 2.";
        // Only the first argument decides; an empty second argument with a non-empty first still
        // yields null.
        if (list.argumentAt (0).getCount() == 0) {
            return Expression.EMPTY;
        }
        return null;
    }

}
