/*
 * Describes the tig kill-all-sessions function as a stateless singleton. It gives its qualified
 * name, a static flag that is true for every argument list, no simplified form, and the
 * killAllSessions member of AdminFacade as the code that carries it out.
 */
package com.drabenix.server.admin.functions;

import com.drabenix.server.admin.AdminFacade;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

/**
 * Kill all sessions.
 */
public class
TIGKillAllSessions {

    public static final QName NAME = new QName (Namespaces.TIG_URI, new CharString ("kill-all-sessions"));

    private static final TIGKillAllSessions INSTANCE = new TIGKillAllSessions ();

    public static TIGKillAllSessions
    getInstance () {
        return INSTANCE;
    }

    private
    TIGKillAllSessions () {
    }

    public final QName
    getName () {
        return NAME;
    }

    public boolean
    isStatic (ArgumentList list) {
        return true;
    }

    public final Sequence
    simplify (ArgumentList list) {
        return null;
    }

    public Class
    getImplementor () {
        return AdminFacade.class;
    }

    /**
     * Read together with getImplementor, which supplies the class this member name belongs to.
     */
    public String
    getImplementation () {
        return "killAllSessions";
    }

}
