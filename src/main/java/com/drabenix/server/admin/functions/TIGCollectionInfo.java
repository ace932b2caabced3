package com.drabenix.server.admin.functions;

import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.ArgumentList;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.functions.Simplifier;

public class TIGCollectionInfo implements Simplifier {
    public static final QName NAME = new QName(Namespaces.TIG_URI, new CharString("collection-info"));
    
    private static final TIGCollectionInfo INSTANCE = new TIGCollectionInfo();
    
    /** Get the instance of the singleton. */
    public static TIGCollectionInfo getInstance() { return INSTANCE; }
    
    /** Constructs an instance of TIGCollectionInfo */
    private TIGCollectionInfo() { /* Do Nothing */ }
    
    /** Simplifies the call to () when its single argument is empty. */
    public final Sequence simplify(ArgumentList arguments) {
        // Both zero and one argument are accepted. The check runs only when assertions are
        // enabled.
        assert arguments.getCount() == 0 || arguments.getCount() == 1:"TIGCollectionInfo::simplify: arguments count != 0 and != 1."; 
        
        // A call with no arguments is never simplified. A call with one empty argument becomes the
        // empty sequence.
        if (arguments.getCount() == 1 && arguments.argumentAt(0).getCount() == 0) {
            return Expression.EMPTY;
        }
        
        return null;
    }
}
