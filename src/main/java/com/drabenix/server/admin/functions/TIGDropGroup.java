/*
 * Describes the tig drop-group function: its qualified name, a static flag that is true for every
 * argument list, and the dropGroup member of AdminFacade as the code that carries it out. It
 * implements no interface and holds no state beyond its singleton.
 */
package com.drabenix.server.admin.functions;

import com.drabenix.server.admin.AdminFacade;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;

/**
 * Drop an existing user group.
 */
public class
TIGDropGroup {

    public static final QName NAME = new QName (Namespaces.TIG_URI, new CharString ("drop-group"));

    private static final TIGDropGroup INSTANCE = new TIGDropGroup ();

    public static TIGDropGroup
    getInstance () {
        return INSTANCE;
    }

    private
    TIGDropGroup () {
    }

    public final QName
    getName () {
        return NAME;
    }

    /**
     * The argument list is never read.
     */
    public boolean
    isStatic (ArgumentList list) {
        return true;
    }

    public Class
    getImplementor () {
        return AdminFacade.class;
    }

    public String
    getImplementation () {
        return "dropGroup";
    }

}
