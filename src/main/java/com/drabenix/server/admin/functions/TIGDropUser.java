/*
 * Describes the tig drop-user function as a stateless singleton. It gives its qualified name, its
 * link to the dropUser member of AdminFacade, a static flag of true, and a simplify step that
 * never produces a result.
 */
package com.drabenix.server.admin.functions;

import com.drabenix.server.admin.AdminFacade;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

/**
 * Drop an existing user.
 */
public class
TIGDropUser {

    public static final QName NAME = new QName (Namespaces.TIG_URI, new CharString ("drop-user"));

    private static final TIGDropUser INSTANCE = new TIGDropUser ();

    public static TIGDropUser
    getInstance () {
        return INSTANCE;
    }

    private
    TIGDropUser () {
    }

    public final QName
    getName () {
        return NAME;
    }

    public boolean
    isStatic (ArgumentList list) {
        return true;
    }

    /**
     * Returns null for any argument list, so an empty argument is not folded the way drop-database
     * folds it.
     */
    public final Sequence
    simplify (ArgumentList list) {
        return null;
    }

    public Class
    getImplementor () {
        return AdminFacade.class;
    }

    public String
    getImplementation () {
        return "dropUser";
    }

}
