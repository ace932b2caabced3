/*
 * Describes the tig kill-session function: its qualified name, that calls are static whatever
 * their arguments, that simplify never yields a replacement, and that the killSession member of
 * AdminFacade does the work. The constructor is private, so only the instance from getInstance
 * exists.
 */
package com.drabenix.server.admin.functions;

import com.drabenix.server.admin.AdminFacade;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

/**
 * Kill a session.
 */
public class
TIGKillSession {

    public static final QName NAME = new QName (Namespaces.TIG_URI, new CharString ("kill-session"));

    private static final TIGKillSession INSTANCE = new TIGKillSession ();

    public static TIGKillSession
    getInstance () {
        return INSTANCE;
    }

    private
    TIGKillSession () {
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

    public String
    getImplementation () {
        return "killSession";
    }

}
