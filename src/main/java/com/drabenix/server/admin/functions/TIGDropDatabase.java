/*
 * Lets the query compiler fold a tig drop-database call to the empty expression when its one
 * argument statically holds no items, and returns null in every other case. The class keeps no
 * state. Its single instance is reached through getInstance, and getName returns the qualified
 * name held in NAME.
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
 * Drop an existing database.
 */
public class
TIGDropDatabase
implements Simplifier {

    public static final QName NAME =
        new QName (Namespaces.TIG_URI, new CharString ("drop-database"));

    private static final TIGDropDatabase INSTANCE = new TIGDropDatabase ();

    public static TIGDropDatabase
    getInstance () {
        return INSTANCE;
    }

    private
    TIGDropDatabase () {
    }

    public final QName
    getName () {
        return NAME;
    }

    public final Sequence
    simplify (ArgumentList list) {
        // Exactly one argument is expected, but the assertion checks this only when assertions are
        // enabled.
        assert list.getCount () == 1 : 
            "TIGDropDatabase::simplify: arguments count != 1.";
        if (list.argumentAt (0).getCount() == 0) {
            return Expression.EMPTY;
        }
        return null;
    }

}
