/*
 * Turns a stream of parsed XML node events into full-text word notifications, while passing each
 * event on to an optional wrapped NodeOutputSequence. The fulltext annotation on an element's or
 * attribute's node definition decides whether that node is indexed. Text and CDATA inside an
 * indexed element subtree feed the inherited full-text model. processWords drains the stepped
 * iterators, normalizing, stop-word filtering and optionally stemming each term before reporting
 * it with a running position to the FullTextListener. checkDepth closes the subtree when a node at
 * or above its depth arrives, and setListener must precede storeDocument and setComplete, which
 * call the listener without a null check.
 */
package com.drabenix.server.index.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.server.dataobjects.tlx.FulltextType;
import com.drabenix.server.dataobjects.tlx.TLXNodeStorageAnnotation;
import com.drabenix.server.dataobjects.tlx.types.FulltextStatus;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.BinaryMetaNode;
import com.drabenix.xml.parser.nodes.CDataMetaNode;
import com.drabenix.xml.parser.nodes.CommentMetaNode;
import com.drabenix.xml.parser.nodes.DocTypeDeclarationMetaNode;
import com.drabenix.xml.parser.nodes.ElementMetaNode;
import com.drabenix.xml.parser.nodes.ProcessingInstructionMetaNode;
import com.drabenix.xml.parser.nodes.TextMetaNode;
import com.drabenix.xml.parser.nodes.WhiteSpaceMetaNode;
import com.drabenix.xml.parser.nodes.XMLDeclarationMetaNode;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.FTStemmer;
import com.drabenix.xquery.fulltext.FullTextListener;
import com.drabenix.xquery.fulltext.TextBreak;
import com.drabenix.xquery.fulltext.Word;
import com.drabenix.xquery.fulltext.WordIterator;
import com.drabenix.xquery.fulltext.io.SteppedTextIterator;
import com.drabenix.xquery.fulltext.language.TokenizerOptions;
import com.drabenix.xquery.fulltext.model.CustomFullTextModel;
import com.drabenix.xquery.fulltext.model.FullTextModel;
import com.drabenix.xquery.fulltext.model.MixedElementAttributeModel;
import com.drabenix.xquery.fulltext.stopwords.FTStopWords;
import com.drabenix.xquery.semantic.SemanticConsumer;

import java.util.Iterator;

/**
 * Is a CustomFullTextModel whose model is the MixedElementAttributeModel built in the constructor;
 * storeText, storeCData and storeElement feed that model through super before words are drained.
 */
public class PatternBasedFTOutputSequence
extends CustomFullTextModel
implements NodeOutputSequence, PropertyAccessor
{
    private final QueryRuntime m_queryRuntime;
    private PropertyAccessor m_propertyAccessor;
    private NodeOutputSequence m_wrapped;
    private final FTLanguage m_ftLanguage;
    private final FTStemmer m_ftStemmer;
    private FullTextListener m_textListener;
    private final TextBreak m_textBreak;
    private final Word m_word;
    private final UnsyncStringBuffer m_wordBuffer;
    /**
     * Next position for words from element text; it continues across text nodes of one document,
     * is reset to 0 by storeDocument, and stop words consume a position too.
     */
    private int m_wordIndex;
    /**
     * Separate position counter for attribute words, so attribute tokens do not shift element word
     * positions.
     */
    private int m_attributeWordIndex;
    /**
     * True while events belong to a subtree opened by a fulltext-annotated element; only then do
     * text and CDATA reach the model.
     */
    private boolean m_isStoringIndexedNode;
    /**
     * Depth of the element that opened the current indexed subtree; nested indexed elements leave
     * it unchanged, and checkDepth sets it to -1 on close.
     */
    private int m_depthOfIndexedNode;
    /**
     * While true, annotated nodes do not open indexing; it turns false for the rest of the
     * instance's life once an annotation whose status is not INDEXED is met.
     */
    private boolean m_isAddingPattern;

    private SteppedTextIterator m_elementIterator;
    private SteppedTextIterator m_attributeIterator;
    private final MixedElementAttributeModel m_mixedElementAttributeModel;
    private final FTStopWords m_ftStopWords;
    private boolean m_isCompleted;

    /**
     * Empty set shared by every instance built with the public constructor, so the mixed model
     * gets no paragraph element ids.
     */
    private static final BitVector NO_PARA_ELEMENTS = new BitVector();

    private PatternBasedFTOutputSequence(
        final QueryRuntime queryRuntime,
        final FullTextIndex ftIndex,
        final SemanticConsumer consumer,
        BitVector paraElemIds)

        throws TLException

    {
        // The model is created inside the super call because that call must come first; it is read
        // back through getFullTextModel below.
        super(new MixedElementAttributeModel(paraElemIds));

        assert queryRuntime != null :
            "PatternBasedFTOutputSequence(): queryRuntime is null.";

        assert ftIndex != null :
            "PatternBasedFTOutputSequence(): ftLanguage is null.";

        m_queryRuntime = queryRuntime;

        m_mixedElementAttributeModel = (MixedElementAttributeModel)getFullTextModel();
        target(m_mixedElementAttributeModel);

        m_ftLanguage = ftIndex.getLanguage();
        // A null stemmer makes processWords skip stemming, which happens only when the index asks
        // for it.
        m_ftStemmer = ((ftIndex.isWithStemming())
            ? m_ftLanguage.getStemmer() : null);

        m_textBreak = new TextBreak();
        m_word = new Word(m_textBreak);
        // Word and buffer are reused for every term, so the same Word object is handed to the
        // listener each time.
        m_wordBuffer = new UnsyncStringBuffer();

        m_ftStopWords = ftIndex.getStopWords(m_queryRuntime);

        m_elementIterator =
            new SteppedTextIterator(this, this, consumer, true);

        m_attributeIterator =
            new SteppedTextIterator(this, this, consumer, true);

        // Placeholder until storeDocument supplies the document's accessor; getProperties and
        // getProperty delegate to whichever is current.
        m_propertyAccessor = NullPropertyAccessor.getInstance();

        // Both the inherited and the mixed model are initialized before the iterators receive
        // their tokenizer options.
        initialize(queryRuntime, m_elementIterator);
        m_mixedElementAttributeModel.initialize(queryRuntime, m_elementIterator, m_attributeIterator);

        m_elementIterator.initialize(queryRuntime,
            TokenizerOptions.REDUCE_HYPHENATED, m_ftLanguage);
        m_mixedElementAttributeModel.getAttributeWordIterator().initialize(
            queryRuntime, TokenizerOptions.REDUCE_HYPHENATED, m_ftLanguage);

        m_attributeWordIndex = 0;
        m_isCompleted = false;
    }

    public PatternBasedFTOutputSequence(
        final QueryRuntime queryRuntime,
        final FullTextIndex ftIndex,
        final SemanticConsumer consumer,
        final boolean isAddingPattern)

        throws TLException
    {
        this(queryRuntime, ftIndex, consumer, NO_PARA_ELEMENTS);
        // Assigned after delegation because this(...) must be the constructor's first statement.
        m_isAddingPattern = isAddingPattern;
    }

    public Iterator<PropertyDefinition> getProperties()
    {
        return m_propertyAccessor.getProperties();
    }

    public void getProperty(TypedValue value, QName name)
        throws TLException
    {
        m_propertyAccessor.getProperty(value, name);
    }

    public final void setListener(final FullTextListener listener)
    {
        m_textListener = listener;
    }

    // NodeOutputSequence interface methods

    public void decorate(final NodeOutputSequence wrapped)
    {
        m_wrapped = wrapped;
    }

    public void notify(Priority priority, TLException e)
        throws TLException
    {
        if (m_wrapped != null) m_wrapped.notify(priority, e);
    }

    public QNameTable getNameTable()
    {
        return (m_wrapped != null) ? m_wrapped.getNameTable() : null;
    }

    public void storeNamespace(final AttributeMetaNode attribute)
        throws TLException
    {
        if (m_wrapped != null) m_wrapped.storeNamespace(attribute);
    }

    public void storeAttribute(AttributeMetaNode node)
        throws TLException
    {
        // The wrapped sequence sees the attribute first, whether or not it is indexed.
        if (m_wrapped != null) m_wrapped.storeAttribute(node);

        TLXNodeStorageAnnotation tsa =
            (TLXNodeStorageAnnotation)
                ((NodeDefinition)node.getFetchedNodeDef()).getStorageAnnotation().getRawData();
        final FulltextType fulltextType = tsa.getFullText();
        // Attribute indexing depends only on the attribute's own annotation, not on an enclosing
        // indexed subtree, and uses the flag's value before the check below.
        final boolean isStoringIndexedAttribute =
            (fulltextType != null && !m_isAddingPattern);

        if (fulltextType != null && m_isAddingPattern &&
            !FulltextStatus.INDEXED.equals(fulltextType.getStatus())) {

            m_isAddingPattern = false;
        }

        if (isStoringIndexedAttribute) {

            storeAttribute(
                node.getNodeId(),
                node.getPrefix(), node.getQName(), node.getValue(),
                node.getDepth(),
                node.getTypeAnnotation(), node.getAttributeMarkup(),
                node.isComplete());

            // Drains the attribute word iterator right away, continuing from the attribute
            // counter; attributes get no depth check.
            m_attributeWordIndex =
                processWords(m_mixedElementAttributeModel.getAttributeWordIterator(),
                    m_attributeWordIndex);
        }
    }

    public void storeBinary(final BinaryMetaNode binary)
        throws TLException
    {
        // A binary node at or above the indexed element's depth ends the subtree, and pending
        // words are flushed either way.
        checkDepth(binary.getDepth());

        if (m_wrapped != null) m_wrapped.storeBinary(binary);
    }

    public void storeCData(final CDataMetaNode cdata)
        throws TLException
    {
        if (m_wrapped != null) m_wrapped.storeCData(cdata);

        storeCData(
            cdata.getNodeId(), cdata.getValue(), cdata.getDepth(),
            cdata.isComplete());
    }

    public void storeComment(final CommentMetaNode comment)
        throws TLException
    {
        checkDepth(comment.getDepth());

        if (m_wrapped != null) m_wrapped.storeComment(comment);
    }

    public void storeElement(final ElementMetaNode element)
        throws TLException
    {
        // Closing first lets a sibling indexed element reopen a subtree: with an indexed element
        // at depth 2 open, a new one at depth 2 is closed by checkDepth, then reopened below with
        // its own depth.
        checkDepth(element.getDepth());

        if (m_wrapped != null) m_wrapped.storeElement(element);

        final boolean wasStoringWordsOfIndexedNode = m_isStoringIndexedNode;
        final TLXNodeStorageAnnotation tsa =
            (TLXNodeStorageAnnotation)
                ((NodeDefinition)element.getFetchedNodeDef()).getStorageAnnotation().getRawData();
        final FulltextType fulltextType = tsa.getFullText();
        // Once open, a subtree stays open for nested elements whatever their annotations.
        m_isStoringIndexedNode = wasStoringWordsOfIndexedNode ||
            (fulltextType != null && !m_isAddingPattern);

        if (!wasStoringWordsOfIndexedNode && m_isStoringIndexedNode)
        {
            // Recorded only on the false-to-true transition, so the outermost indexed element
            // bounds the subtree.
            m_depthOfIndexedNode = element.getDepth();
        }

        // The current element was already judged with the old flag value, so only later nodes see
        // the change.
        if (fulltextType != null && m_isAddingPattern &&
            !FulltextStatus.INDEXED.equals(fulltextType.getStatus())) {

            m_isAddingPattern = false;
        }

        // Feeds every element to the inherited model, including ones outside indexed subtrees.
        super.storeElement(
            element.getNodeId(),
            element.getPrefix(), element.getQName(),
            element.getDepth(), element.getTypeAnnotation(),
            element.isNill());

        FullTextModel model = getFullTextModel();
        if (model.hasLocationInfo())
        {
            // m_textListener must already be set when the model reports location info.
            m_textListener.markParagraphBoundary(true, model.getLocationInfo());
        }
    }

    public void storePI(final ProcessingInstructionMetaNode pi)
        throws TLException
    {
        if (m_wrapped != null) m_wrapped.storePI(pi);
    }

    public void storeText(final TextMetaNode text)
        throws TLException
    {
        if (m_wrapped != null) m_wrapped.storeText(text);

        storeText(
            text.getNodeId(), text.getValue(), text.getDepth(),
            text.isComplete());
    }

    public void storeWhiteSpace(final WhiteSpaceMetaNode whiteSpace)
        throws TLException
    {
        checkDepth(whiteSpace.getDepth());

        if (m_wrapped != null) m_wrapped.storeWhiteSpace(whiteSpace);
    }

    public void storeXMLDeclaration(final XMLDeclarationMetaNode xmlDecl)
        throws TLException
    {
        if (m_wrapped != null) m_wrapped.storeXMLDeclaration(xmlDecl);
    }

    public void storeDocTypeDeclaration(
        final DocTypeDeclarationMetaNode docTypeDecl)

        throws TLException
    {
        if (m_wrapped != null) m_wrapped.storeDocTypeDeclaration(docTypeDecl);
    }

    public void storeTypedValue(
        final TypedValue typedValue)

        throws TLException
    {
        if (m_wrapped != null) m_wrapped.storeTypedValue(typedValue);
    }

    public void storeDocument(final CharArrayReference uriRef,
        final PropertyAccessor propertyAccessor)

        throws TLException
    {
        // Depth -1 is at or above any non-negative indexed depth, so an open subtree from an
        // earlier document is closed and flushed before the new one begins.
        checkDepth(-1);

        m_textListener.beginDocument(m_queryRuntime, uriRef, propertyAccessor);
        m_propertyAccessor = propertyAccessor;

        // super receives the newly stored accessor, so getProperty answers for this document.
        super.storeDocument(uriRef, m_propertyAccessor);

        if (m_wrapped != null) m_wrapped.storeDocument(
            uriRef, propertyAccessor);

        // Reset the word indexes, since more than one document may be
        // stored by this instance.

        m_wordIndex = 0;
        m_attributeWordIndex = 0;
    }

    public void storeText(final int nodeId, final CharArrayReference textRef,
        final int depth, final boolean isComplete)

        throws TLException
    {
        checkDepth(depth);

        // Text outside an indexed subtree is neither modeled nor tokenized, though the
        // TextMetaNode overload has already forwarded it to the wrapped sequence.
        if (m_isStoringIndexedNode)
        {
            super.storeText(nodeId, textRef, depth, isComplete);
            m_wordIndex = processWords(m_elementIterator, m_wordIndex);
        }
    }

    public void storeCData(final int nodeId, final CharArrayReference cdataRef,
        final int depth, final boolean isComplete)

        throws TLException
    {
        checkDepth(depth);

        if (m_isStoringIndexedNode)
        {
            super.storeCData(nodeId, cdataRef, depth, isComplete);
            m_wordIndex = processWords(m_elementIterator, m_wordIndex);
        }
    }

    public void setComplete()
        throws TLException
    {
        // m_isCompleted is never cleared, so completion, including endDocument, runs once per
        // instance even after several documents.
        if (!m_isCompleted)
        {
            m_isCompleted = true;

            try
            {
                super.setComplete();
                // Flushes words produced by the model's completion.
                m_wordIndex = processWords(m_elementIterator, m_wordIndex);
            }
            catch (TLException tde)
            {
                // The wrapped sequence is told of the failure as fatal before the exception
                // propagates.
                if (m_wrapped != null) m_wrapped.notify(ErrorPriority.FATAL, tde);
                throw tde;
            }
            finally
            {
                try
                {
                    // Runs on success and failure, and the nested finally still completes the
                    // wrapped sequence if endDocument throws.
                    m_textListener.endDocument();
                }

                finally
                {
                    if (m_wrapped != null) m_wrapped.setComplete();
                }
            }
        }
    }

    // protected methods
    protected final int
    processWords(
        final WordIterator wordIterator, final int startingWordIndex)

        throws TLException
    {
        // Returns the position after the last term drained, which each caller stores back into its
        // counter.
        int wordIndex = startingWordIndex;

        for (CharArrayReference termRef = wordIterator.next(m_textBreak);
            termRef != null; termRef = wordIterator.next(m_textBreak))
        {
            // A paragraph start takes precedence, so a term opening a paragraph is not also
            // reported as a sentence start.
            if (m_textBreak.isStartOfParagraph())
            {
                m_textListener.notifyOfParagraph();

                m_textBreak.reset(true);    // remove the WordBreak pair
            }
            else if (m_textBreak.isStartOfSentence())
            {
                m_textListener.notifyOfSentence();

                m_textBreak.reset(true);    // remove the WordBreak pair
            }

            // Normalization writes into the shared buffer, and the Word takes over its content.
            m_word.assume(m_ftLanguage.normalize(m_wordBuffer, termRef));

            // Stop words are not reported but still advance wordIndex: for "the cat" with "the" a
            // stop word starting at 0, only "cat" is reported, at 1, and 2 is returned.
            if (!m_ftStopWords.contains(FTComparator.DEFAULT, m_word))
            {
                if (m_ftStemmer != null)
                {
                    m_word.stem(FTComparator.DEFAULT, m_ftStemmer);
                }

                m_textListener.notifyOfWord(wordIndex, m_word);
            }

            wordIndex++;
        }

        return wordIndex;
    }

    // private methods

    private void checkDepth(final int depth)

        throws TLException
    {
        // A depth at or below the stored one is outside the subtree: with the indexed element at
        // depth 2, text at depth 3 stays inside, while a node at depth 2 or 1 closes it.
        if (m_isStoringIndexedNode && depth <= m_depthOfIndexedNode)
        {
            m_isStoringIndexedNode = false;
            m_depthOfIndexedNode = -1;
            // The boundary is marked before the flush below drains the element iterator.
            m_elementIterator.markWordBoundary();
        }

        // Runs even when nothing closes, so each depth-checked event drains words still pending in
        // the element iterator.
        m_wordIndex = processWords(m_elementIterator, m_wordIndex);
    }
}
