package com.drabenix.server.admin.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class TIGDropCollection implements Simplifier {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("drop-collection"));

    private static final TIGDropCollection INSTANCE = new TIGDropCollection();
    
    /** Get the instance of the singleton. */
    public static TIGDropCollection getInstance() { return INSTANCE; }

    /** Constructs an instance of TIGDropCollection */
    private TIGDropCollection() { /* Do Nothing */ }
    
    /** Simplifies the call to () when its argument is empty. */
    
    public final Sequence simplify(ArgumentList arguments) {
        // Exactly one argument is expected. The check runs only when assertions are enabled.
        assert arguments.getCount() == 1:"TIGDropCollection::simplify: arguments count != 1."; 
        
        // An empty argument means there is nothing to drop, so the call becomes the empty
        // sequence. Otherwise null leaves it unchanged.
        if (arguments.argumentAt(0).getCount() == 0) {
            return Expression.EMPTY;
        }
        
        return null;
    }
}
