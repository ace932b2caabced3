/*
 * Compiles the tig:transaction extension around an inner expression. simplifyImpl parses the
 * trimmed contents as name=value pairs joined by '&'. Only a positive-integer granularity is
 * accepted; anything else logs a static error and the default stays. translate and compose both
 * place the inner expression's plan between a GeneralRedirect step and that redirect's end step.
 * The redirect carries the granularity encoded by XQueryTransaction.encodeOperands. simplifyImpl
 * must run before translation for a parsed granularity to reach the plan.
 */
package com.drabenix.server.xquery.extension;

import com.drabenix.error.TLException;
import com.drabenix.server.module.TransactionMgmtFunctions;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSPositiveInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticContext;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.extension.Extension;
import com.drabenix.xquery.functions.Transformer;
import com.drabenix.xquery.language.XQueryExpression;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.conversion.GeneralRedirect;

public class TransactionExtension extends Extension
{
    /**
     * Name of the extension in the TIG namespace, also handed to each GeneralRedirect built below.
     */
    public static final QName QNAME = new QName(Namespaces.TIG_URI, new CharString("transaction"));
    
    /**
     * Granularity used when the contents set none; encodeOperands writes no operands for this
     * value.
     */
    public static final int DEFAULT_TRANSACTION_GRANULARITY = 1;
    
    private CharArrayReference m_contents;
    private int m_granularity;
    
    
    public TransactionExtension(XQueryExpression expression, CharArrayReference contents)
    {
        super(expression);
        
        // A null contents becomes NULL_REFERENCE, so the methods below never test the field for
        // null.
        m_contents = (contents != null) ? Strings.trim(contents) : CharArrayReference.NULL_REFERENCE;
        
        m_granularity = DEFAULT_TRANSACTION_GRANULARITY;
    }
    
    /**
     * Copy constructor for copy(). It takes the parsed granularity as well, so a copy made after
     * simplification keeps it.
     */
    protected TransactionExtension(TransactionExtension extension) throws TLException
    {
        super(extension);
        
        m_contents = extension.m_contents;
        m_granularity = extension.m_granularity;
    }
    
    /**
     * Parses pairs in order. Example "granularity=5&x=1": end=11 and value=13, so the characters
     * 12..12 give granularity 5. Then position=14, end=15 and value=17 (the length), so "x=1" is
     * logged as illegal. A segment with no '=' is folded into the next pair's name: with "a&b=1"
     * the name is "a&b", which is logged. Returns this, as parsing only sets m_granularity.
     */
    protected Sequence simplifyImpl() throws TLException
    {
        if (m_contents.length() > 0)
        {
            int position = 0;
            
            // Contents without any '=' log one error for the whole text and leave the default
            // granularity.
            int end = m_contents.indexOf('=');
            
            if (end < 0)
            {
                logStaticError
                (
                    StaticException.illegalExtensionContents(m_contents.toString(), "tig:transaction")
                );
            }
            else
            {
                // Options are given as name=value pairs separated by '&'
                for (; end >= 0; end = m_contents.indexOf('=', position))
                {
                    // value is the exclusive end of this pair's value: the next '&', or the end of
                    // the contents for the last pair.
                    int value = m_contents.indexOf('&', end + 1);
                
                    if (value < 0)
                    {
                        value = m_contents.length();
                    }
                    
                    if (Strings.equalsSubsequence(m_contents, position, end, "granularity"))
                    {
                        XSPositiveInteger granularity = new XSPositiveInteger();
                        
                        // The value starts just past '=' and is addressed relative to the backing
                        // array, so the reference's own offset is added.
                        granularity.attach(m_contents.getArray(), m_contents.getOffset() + end + 1, value - end - 1);
                        
                        if (granularity.validate())
                        {
                            // A later granularity pair replaces an earlier one.
                            m_granularity = granularity.getIntegerValue();
                        }
                        else
                        {
                            logStaticError
                            (
                                StaticException.illegalExtensionContents("granularity=" + granularity, 
                                            "tig:transaction")
                            );
                        }
                    }
                    else
                    {
                        logStaticError
                        (
                            StaticException.illegalExtensionContents(m_contents.getSubSequence(position, value).toString(),
                                    "tig:transaction")                         
                        );
                    }
                    
                    // Steps past the '&' so the next search for '=' starts at the following name.
                    position = value + 1;
                }
            }
        }

        return this;
    }
    
    /**
     * The input provider passes through to the inner expression, and its output is returned.
     * Adding the redirect before the inner translation and its end after puts every inner step
     * between them. The operands are rebuilt from the current m_granularity on each call.
     */
    public Provider translate(ExecutionPlan plan, Provider input) throws TLException
    {
        Provider output = input;
        
        XQueryExpression options = new XQueryExpression(XQueryTransaction.encodeOperands(m_granularity));
            
        GeneralRedirect redirect = new GeneralRedirect(options, TransactionMgmtFunctions.XQUERY_TRANSACTION, 
                                            Transformer.EMPTY_ARGS, QNAME, TransactionMgmtFunctions.getInstance());
        
        plan.add(redirect);
        
        output = getExpression().translate(plan, output);
        
        plan.add(redirect.getEnd());
        
        return output;
    }
    
    /**
     * Same wrapping as translate, but it builds the inner plan with compose instead of translate.
     */
    public Provider compose(ExecutionPlan plan, Provider input) throws TLException
    {
        Provider output = input;
        
        XQueryExpression options = new XQueryExpression(XQueryTransaction.encodeOperands(m_granularity));
        
        GeneralRedirect redirect = new GeneralRedirect(options, TransactionMgmtFunctions.XQUERY_TRANSACTION, 
                                                Transformer.EMPTY_ARGS, QNAME, TransactionMgmtFunctions.getInstance());
        
        plan.add(redirect);
        
        output = getExpression().compose(plan, output);
        
        plan.add(redirect.getEnd());
        
        return output;
    }
    
    public Sequence copy() throws TLException
    {
        return new TransactionExtension(this);
    }
    
    public static class TransactionExtensionFactory extends ExtensionFactory 
    {
        public Extension create
        (
            StaticContext    context, 
            XQueryExpression expression, 
            QName            qname, 
            CharArrayReference   contents
        )    
        throws TLException
        {
            // The static context and qname are not used; only the expression and raw contents
            // reach the extension.
            return new TransactionExtension(expression, contents);
        }
    }
}
