/*
 * Describes the tig drop-path-alias function as a stateless singleton. It gives its qualified
 * name, its link to the dropPathAlias member of AdminFacade, and two compile-time answers that
 * ignore the argument list.
 */
package com.drabenix.server.admin.functions;

import com.drabenix.server.admin.AdminFacade;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Sequence;

/**
 * Drop an existing path alias.
 */
public class
TIGDropPathAlias {

    public static final QName NAME = new QName (Namespaces.TIG_URI, new CharString ("drop-path-alias"));

    private static final TIGDropPathAlias INSTANCE = new TIGDropPathAlias ();

    public static TIGDropPathAlias
    getInstance () {
        return INSTANCE;
    }

    private
    TIGDropPathAlias () {
    }

    public final QName
    getName () {
        return NAME;
    }

    /**
     * Returns false for every argument list, unlike the drop-group and drop-user descriptors.
     */
    public boolean
    isStatic (ArgumentList list) {
        return false;
    }

    /**
     * Never offers a simplified form, not even when the arguments are empty.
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
        return "dropPathAlias";
    }

}
