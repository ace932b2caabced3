package com.drabenix.server.index;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.error.XQueryFullTextException;
import com.drabenix.error.server.CollectionDoesNotExistException;
import com.drabenix.error.server.InvalidIndexPatternException;
import com.drabenix.error.tlx.InvalidMinimumWordLengthException;
import com.drabenix.error.transaction.RequestBoundedInTransactionRequiredException;
import com.drabenix.error.xdms.FullTextIndexExistsException;
import com.drabenix.error.xdms.FullTextIndexNotFoundException;
import com.drabenix.server.Server;
import com.drabenix.server.TLSQueriable;
import com.drabenix.server.castor.Castor;
import com.drabenix.server.castor.NativeStorageData;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dataobjects.tlx.FullText;
import com.drabenix.server.dataobjects.tlx.FulltextType;
import com.drabenix.server.dataobjects.tlx.IndexPattern;
import com.drabenix.server.dataobjects.tlx.NamespaceType;
import com.drabenix.server.dataobjects.tlx.PatternType;
import com.drabenix.server.dataobjects.tlx.TLXNodeStorageAnnotation;
import com.drabenix.server.dataobjects.tlx.types.FulltextStatus;
import com.drabenix.server.dataobjects.tlx.types.FulltextStatusType;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.datasources.DataSource;
import com.drabenix.server.datasources.tlx.TLXCollectionDataSource;
import com.drabenix.server.dsa.tlx.jni.TLXCollectionOperations;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.index.datatype.IndexPatternRestrictedXPathParser;
import com.drabenix.server.index.datatype.Selector;
import com.drabenix.server.index.fulltext.FullTextCreator;
import com.drabenix.server.index.fulltext.FullTextIndex;
import com.drabenix.server.index.fulltext.FullTextPopulatorWorker;
import com.drabenix.server.index.fulltext.ListWordsSequence;
import com.drabenix.server.index.fulltext.LuceneIndexWriter;
import com.drabenix.server.index.fulltext.LuceneSearchResultSequence;
import com.drabenix.server.index.fulltext.stem.StemIndex;
import com.drabenix.server.index.fulltext.stem.StemIndexManager;
import com.drabenix.server.lock.ExclusiveCollectionLock;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.Id;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.FullTextIndexRedoHeader;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.server.transaction.TIGTransaction;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.server.transaction.TransactionProperties;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.StringConstants;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.config.ConfigurationManager;
import com.drabenix.util.nlog.LogEventLevel;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.scheduler.Semaphore;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xml.types.XSNonNegativeInteger;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.TextBreak;
import com.drabenix.xquery.fulltext.Word;
import com.drabenix.xquery.fulltext.WordIterator;
import com.drabenix.xquery.fulltext.io.StaticTextIterator;
import com.drabenix.xquery.fulltext.language.English;
import com.drabenix.xquery.fulltext.language.FTLanguages;
import com.drabenix.xquery.fulltext.language.TokenizerOptions;
import com.drabenix.xquery.fulltext.operand.FTOperand;
import com.drabenix.xquery.fulltext.stopwords.EmptyStopWords;
import com.drabenix.xquery.fulltext.stopwords.FTStopWords;
import com.drabenix.xquery.fulltext.wildcard.WildcardAmendedLanguage;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.module.BuiltInModule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.Transaction;

/**
 * Implementation of the TLS full-text index management functions.
 */
public class FullTextIndexFunctions
		extends BuiltInModule
{
	/** Running list-candidates searches by search id, so that they can be
	  * aborted */
	public static Map<String, LuceneSearchResultSequence> LUCENE_SEARCH_MAP = new ConcurrentHashMap<>();

	/**
	 * Indicates that the caller explicitly did not provide a word length value.
	 */
	public static final XSInteger WORD_LENGTH_NOT_SET;
	static {
		// -1 marks a minimum word length the caller did not give; the assertion guards the one
		// checked exception, which cannot happen for -1.
		XSInteger notSet = null;
		try {
			notSet = new XSInteger(-1);
		}
		catch (TLException e) {
			//Only exception case is XSInteger() constructor, and -1 is in range.
			assert false : "Only exception case is XSInteger() " +
			   "constructor, and -1 is in range.";
		}
		WORD_LENGTH_NOT_SET = notSet;
	}

	/**
	 * Default language to use when the caller explicitly does not provide a
	 * language.
	 */
	public final static FTLanguage DEFAULT_LANGUAGE = English.getInstance();

	/**
	 * {@link DataSource} which provides access to the full-text indexes.
	 */
	private final DataSource m_dataSource;

	/**
	 * Maximum allowed value for the "min-word-length" option.
	 */
	private static final int MAX_MIN_WORD_LENGTH = 32;

	/**
	 * Name of the resource containing the function descriptor. The base URI for
	 * resolving this file is the URI of this class.
	 */
	private static final String FUNCTION_DESCRIPTOR_FILE_NAME =
			"xquery_modules_fulltext_index.xml";

	/**
	 * Used to differentiate default values from user specified empty string
	 * values.
	 */
	private static final XSString EMPTY_XSSTRING = new XSString();

	/** The list of options used when fetching documents from a collection when
	 * doing full-text indexing. */
	private static final LoadOptions FULL_TEXT_OPTIONS = new LoadOptions();
	static {
		// Documents loaded for full-text population use the full-text index feature.
		FULL_TEXT_OPTIONS.enhance(XQueryFeatures.FULL_TEXT_INDEX.getUniqueId());
	}

	/**
	 * Constructs the built-in module by initializing references to the
	 * function descriptors.
	 *
	 * @param namespace namespace URI for the function set
	 * @param dataSource {@link DataSource} which provides access to the
	 * full-text indexed collections.
	 */
	public FullTextIndexFunctions(CharArrayReference namespace,
			DataSource dataSource) {

		super(namespace, FullTextIndexFunctions.class.getResourceAsStream(
				FUNCTION_DESCRIPTOR_FILE_NAME));

		m_dataSource = dataSource;
	}

	/**
	 * Lists the candidate documents of the collection that match the
	 * full-text operand, without a filter URI and without position matching.
	 *
	 * @param context {@link SessionContext} used to identify the
	 * QueryRuntime to run in.
	 * @param namespace URI of the full-text indexed collection
	 * @param ftOperand the full-text operand to search for
	 * @param archetype the archetype to match
	 * @param accept MIME types of the documents to retrieve; all documents
	 * when empty
	 * @param searchId if not empty, the id under which the search can be
	 * aborted
	 * @return a {@link LuceneSearchResultSequence} of the candidates
	 * @throws TLException if the collection has no full-text index
	 */
	public InputSequence listCandidateDocuments(Object context,
			XSString namespace, FTOperand ftOperand, XSString archetype,
			InputSequence accept, XSString searchId)
			throws TLException {
		return listCandidateDocuments(context, namespace, ftOperand, null,
				XSBoolean.FALSE, archetype, accept, searchId);
	}

	/**
	 * Lists the candidate documents of the collection that match the
	 * full-text operand.
	 *
	 * @param context {@link SessionContext} used to identify the
	 * QueryRuntime to run in.
	 * @param namespace URI of the full-text indexed collection
	 * @param ftOperand the full-text operand to search for
	 * @param filterURI if not empty then only return candidates that match
	 * this filter URI
	 * @param positions whether only candidates matching the positions are
	 * returned
	 * @param archetype the archetype to match
	 * @param accept MIME types of the documents to retrieve; all documents
	 * when empty
	 * @param searchId if not empty, the id under which the search can be
	 * aborted
	 * @return a {@link LuceneSearchResultSequence} of the candidates
	 * @throws TLException if the collection has no full-text index
	 */
	@SuppressWarnings("unchecked")
	public InputSequence listCandidateDocuments(Object context,
			XSString namespace, FTOperand ftOperand, XSString filterURI,
			XSBoolean positions, XSString archetype, InputSequence accept, XSString searchId)
			throws TLException {
		// An empty collection URI yields an empty sequence without resolving any collection.
		if (namespace.isEmpty()) {
			return EmptySequence.getInstance();
		}

		final QueryRuntime queryRuntime = ((SessionContext) context)
				.getQueryRuntime();

		CharArrayReference qualifiedURI =
				new UnsyncStringBuffer(namespace.toString());
		// Relative URIs are resolved against the query runtime before the entry ids are built.
		if (URI.isRelative(qualifiedURI))
			qualifiedURI = new URI(queryRuntime, qualifiedURI).getURI();

		qualifiedURI = new URI(queryRuntime, qualifiedURI).getURI();
		final ExternalEntryId entryId =
				new ExternalEntryId(queryRuntime, qualifiedURI);

		// the internal entry ID identifies the collection
		final InternalEntryId internalEntryId =
				new InternalEntryId(entryId);
		CollectionInstanceFactory.associationVerify(queryRuntime,
				internalEntryId.getCollectionId(), m_dataSource);
		final Collection collection =
			CollectionInstanceFactory.getCollection(
					internalEntryId.getCollectionId());

		// Without a full-text index the search cannot run, so the call fails instead of returning
		// no candidates.
		final FullTextIndex fullTextIndex = (FullTextIndex)
				collection.getCollectionDataSource().discover(FullTextIndex.class);
		if (fullTextIndex == null) {
			throw new FullTextIndexNotFoundException(entryId.toString());
		}

		// expand the operand with the stems when the index supports stemming
		FTOperand localizedOperand = ftOperand;
		// Stems are added only when the index supports stemming and a stem index is registered for
		// the collection; otherwise the operand is searched as given.
		if (fullTextIndex.isWithStemming()) {
			final StemIndex fullTextStemIndex =
				StemIndexManager.getInstance().lookup(
						internalEntryId.getCollectionId());
			if (fullTextStemIndex != null) {
				localizedOperand = ftOperand.expand(queryRuntime,
						fullTextStemIndex, true);
			}
		}

		final UnsyncStringBuffer localizedBuffer = new UnsyncStringBuffer();
		localizedOperand.encode(localizedBuffer);
		final String localizedString = localizedBuffer.toString();

		// An operand that encodes to nothing matches nothing; no search is created or registered.
		if (localizedString.length() == 0) {
			// nothing to search for
			return EmptySequence.getInstance();
		}

		// The buffer is reused to collect the accepted extensions; the encoded operand has already
		// been copied to localizedString.
		localizedBuffer.setLength(0);

		String lowercaseEncodedFilterURI = null;
		boolean isMailAcceptType = false;
		final boolean acceptIsEmptySequence = accept == null || accept.isEmpty();
		if (!acceptIsEmptySequence) {
			do {
				final TypedValue t = accept.getTypedValue();

				// Once one accepted type is the mail type, the flag stays set.
				if (!isMailAcceptType) {
					isMailAcceptType = isMailExtensionInclude(t);
				}
				final Iterator<CharArrayReference> iterator =
						ContentType.getAllExtensions(t);
				while (iterator.hasNext()) {
					localizedBuffer.append(iterator.next()).append('|');
				}
			}
			while (accept.next());
			// Extensions are joined with '|' and the trailing '|' removed: "xml" and "xsd" give
			// "xml|xsd". If no type has extensions the value stays null.
			if (localizedBuffer.length() > 0) {
				localizedBuffer.deleteLastChar();
				lowercaseEncodedFilterURI = localizedBuffer.toString();
			}
		}

		String encodedAccept = null;
		if (filterURI != null && !filterURI.isEmpty()) {
			encodedAccept = URI.encodeFully(filterURI).toString().toLowerCase();
		}

		LuceneSearchResultSequence seq =
			LuceneSearchResultSequence.newInstance(
					entryId.toString(),
					collection,
					localizedString,
					lowercaseEncodedFilterURI,
					acceptIsEmptySequence,
					isMailAcceptType,
					archetype != null? archetype.toString(): "",
					encodedAccept,
					positions.getBooleanValue(),
					fullTextIndex.getLanguage().getFullName().toString(),
					fullTextIndex.isWithWildcards() &&
					localizedOperand.isWithWildcards());

		// A search is registered only under a non-empty id; a second search with the same id
		// replaces the first in the map.
		if (!searchId.isEmpty()) {
			String key = searchId.toString();
			LUCENE_SEARCH_MAP.put(key, seq);
			seq.setSearchId(key);
		}
		return seq;
	}

	/**
	 * Abort a list-candidates() sequence
	 * @param context {@link SessionContext} used to identify the
	 * QueryRuntime to run in.
	 * @param key The key previously passed to list-candidates()
	 * @return <code>true</code> if found and aborted
	 */
	public static XSBoolean abortListCandidateDocuments(Object context, XSString key) {
		if (!key.isEmpty()) {
			// The entry is removed whether or not the abort succeeds, so a key aborts at most
			// once.
			LuceneSearchResultSequence seq = LUCENE_SEARCH_MAP.remove(key.toString());
			if (seq != null) {
				seq.abort();
				return XSBoolean.TRUE;
			}
		}
		return XSBoolean.FALSE;
	}

	/**
	 *
	 * @param t the mime type specified
	 * @return true only when the mime type is application/mail+xml
	 */
	private static boolean isMailExtensionInclude(TypedValue t) {
		// Compares the typed value directly with the mail MIME type string.
		return t != null &&
				t.equals("application/mail+xml");
	}

	/**
	 * Handles tls:analyze($collectionUri as xs:string, $text as xs:string)
	 * as element(tig:analysis)?: describes each word of the text.
	 */
	public OutputSequence analyze(Object context, OutputSequence os,
			XSString collectionUri, XSString textToAnalyze) throws TLException {
		assert context instanceof SessionContext;
		assert os != null;
		assert collectionUri != null;
		assert textToAnalyze != null;

		final QueryRuntime queryRuntime = ((SessionContext) context)
				.getQueryRuntime();

		final FTStopWords stopWords;
		final FTLanguage language;
		// Without a collection the text is analysed as English with no stop words.
		if (collectionUri.isEmpty()) {
			stopWords = EmptyStopWords.getInstance();
			language = English.getInstance();
		}
		else {
			CharArrayReference cqUri = new URI(queryRuntime,
					collectionUri).getURI();
			final ExternalEntryId entryId = new ExternalEntryId(queryRuntime,
					cqUri);
			final InternalEntryId internalEntryId = new InternalEntryId(
					entryId);
			final Id collectionId = internalEntryId.getCollectionId();
			CollectionInstanceFactory.associationVerify(queryRuntime,
					collectionId, m_dataSource);
			final Collection collection = CollectionInstanceFactory
					.getCollection(collectionId);

			final FullTextIndex fullTextIndex =
					(FullTextIndex) collection.discover(
						FullTextIndex.class);
			if (fullTextIndex == null) {
				throw new FullTextIndexNotFoundException(entryId.toString());
			}
			stopWords = fullTextIndex.getStopWords(queryRuntime);
			language = fullTextIndex.getLanguage();
		}

		if (!textToAnalyze.isEmpty()) {
			final QNameTable qNameTable = queryRuntime.getNameTable();
			final QName ANALYSIS_QNAME =
				qNameTable.get("http://www.rainingdata.com/TigerLogic/namespaces/tig", "analysis");
			final QName WORD_QNAME =
				qNameTable.get("http://www.rainingdata.com/TigerLogic/namespaces/tig", "word");
			final QName ARCHETYPE_QNAME =
				qNameTable.get(null, "archetype");
			final QName IS_INDEXED_QNAME =
				qNameTable.get(null, "is-indexed");
			final QName IS_WILDCARD_QNAME =
				qNameTable.get(null, "is-wildcard");

			final WordIterator wordIterator = new StaticTextIterator(
					textToAnalyze);
			// The wildcard-amended language lets the iterator return wildcard words, which are
			// reported through is-wildcard.
			wordIterator.initialize(queryRuntime, TokenizerOptions.DEFAULT,
					new WildcardAmendedLanguage(language));

			final TextBreak textBreak = new TextBreak();
			final Word word = new Word(textBreak);
			int pos = 0;
			// Event positions increase strictly: the tig:analysis element at depth 0 with its
			// namespace, then each word element at depth 1 with its three attributes and text at
			// depth 2.
			os.storeElement(++pos, Namespaces.TIG_PREFIX, ANALYSIS_QNAME, 0,
					null, false);
			os.storeNamespace(++pos, Namespaces.TIG_PREFIX,
					Namespaces.TIG_URI, 1, null, true);

			CharArrayReference wordText;
			while ((wordText = wordIterator.next(textBreak)) != null) {
				word.assume(wordText);
				os.storeElement(++pos, Namespaces.TIG_PREFIX,
						WORD_QNAME, 1, null, false);
				os.storeAttribute(++pos, null,
						IS_WILDCARD_QNAME,
						XSBoolean.getBoolean(word.isWildcard()), 2,
						null, null, true);
				// A word is reported as not indexed when it is one of the index's stop words.
				os.storeAttribute(++pos, null,
						IS_INDEXED_QNAME,
						XSBoolean.getBoolean(
							!stopWords.contains(FTComparator.DEFAULT, word)),
						2, null, null, true);
				os.storeAttribute(++pos, null,
						ARCHETYPE_QNAME, word.describeArchetype(),
						2, null, null, true);
				os.storeText(++pos, wordText, 2, true);
			}
		}

		return os;
	}

	/**
	 * Initiates the function invocation and creates a query specific
	 * session context.
	 *
	 * @param queryRuntime query runtime
	 * @param functionName name of the function that initiates the invocation
	 * @param URI URI of the function
	 * @return session context
	 */
	public Object begin(QueryRuntime queryRuntime, String functionName,
			QName URI) throws TLException {

		return new SessionContext(queryRuntime, functionName);
	}

	/**
	 * <code>
	 * fn-tls:create-index( $indexURI as xs:string ) as xs:boolean
	 * </code>
	 *
	 * @param context session context
	 * @param indexURI URI of the collection on which full text index is to be
	 *        created
	 * @return true once the index is created
	 * @exception FullTextIndexExistsException if the index already exists
	 */
	public static XSBoolean createIndex(Object context, XSString indexURI)
			throws TLException {

		return createIndex(context, indexURI, XSBoolean.TRUE);
	}

	/**
	 * <code>
	 * fn-tls:create-index( $indexURI as xs:string, $options as node()*, $synchronous as xs:boolean ) as xs:boolean
	 * </code>
	 *
	 * @param context session context
	 * @param indexURI URI of the collection on which full text index is to be
	 *        created
	 * @param options full text options
	 * @param synchronous indicates if the index is to be created
	 *        synchronously
	 * @return true once the index is created, empty if indexURI is empty
	 */
	public static XSBoolean createIndex(Object context, XSString indexURI,
			InputSequence options, XSBoolean synchronous)
			throws TLException {

		return createIndex(context, indexURI, options, EMPTY_XSSTRING,
				synchronous);
	}

	/**
	 * <code>
	 * fn-tls:create-index( $indexURI as xs:string, $options as node()*, $patterns as xs:string, $synchronous as xs:boolean ) as xs:boolean
	 * </code>
	 *
	 * @param context session context
	 * @param indexURI URI of the collection on which full text index is to be
	 *        created
	 * @param options full text options
	 * @param indexPatternString '|'-delimited index patterns, appended to
	 *        the patterns of the options
	 * @param synchronous indicates if the index is to be created
	 *        synchronously
	 * @return true once the index is created, empty if indexURI is empty
	 */
	public static XSBoolean createIndex(Object context, XSString indexURI,
			InputSequence options, XSString indexPatternString,
			XSBoolean synchronous)
			throws TLException {

		XSBoolean result = XSBoolean.EMPTY;

		if (!indexURI.isEmpty()) {

			final QueryRuntime queryRuntime = ((SessionContext) context)
					.getQueryRuntime();

			XSString fulltextPattern = indexPatternString;
			final FullTextIndex fullTextIndex;
			//When options are empty we create a full-text index with defaults:
			if (options.isEmpty()) {
				fullTextIndex = new FullTextIndex();
			}
			else {
				// unmarshal option node(s) which supports namespace definitions
				FullText options_ = (FullText) Castor.unmarshal(FullText.class , options);
				fullTextIndex = new FullTextIndex(options_);
				// convert unmarshalled index pattern node to string and append
				// to the fulltextPattern string. only do this if the unmarshalled
				// options contain index pattern children.
				UnsyncStringBuffer unsyncStringBuffer = new UnsyncStringBuffer();
				// Patterns from the options come first, then the string patterns: options "/a" and
				// "/b" with string "/c" give "/a|/b|/c". If the options have no patterns, the
				// string is used unchanged.
				IndexPattern ipattern = options_.getIndexPatterns();
				if (ipattern != null) {
					final int patternCount = ipattern.getPatternCount();
					for (int i = 0; i < patternCount; i++) {
						final PatternType pattern = ipattern.getPattern(i);
						unsyncStringBuffer.append(pattern.getXPath());
						if(i+1 < patternCount) unsyncStringBuffer.append('|');
					}
					if (!fulltextPattern.isEmpty()) {
						unsyncStringBuffer.append('|');
						unsyncStringBuffer.append(fulltextPattern);
					}
					fulltextPattern = new XSString(unsyncStringBuffer);
				}
			}
			result = createIndexHelper(queryRuntime, indexURI, fullTextIndex,
					fulltextPattern, synchronous);
		}
		return result;
	}

	/**
	 * Creates a full-text index with default options.
	 *
	 * @param context session context
	 * @param indexURI URI of the collection on which full text index is to be
	 * created
	 * @param synchronous indicates if the index is to be created
	 * synchronously
	 * @return true once the index is created, empty if indexURI is empty
	 * @exception FullTextIndexExistsException if the index already exists
	 */
	public static XSBoolean createIndex(Object context, XSString indexURI,
			XSBoolean synchronous)  throws TLException {

		if (indexURI.isEmpty())
			return XSBoolean.EMPTY;

		if (hasIndex(context, indexURI) == XSBoolean.TRUE)
		{
			FullTextIndexExistsException exception =
					new FullTextIndexExistsException();
			exception.setArguments(indexURI.asString());
			throw exception;
		}

		final QueryRuntime queryRuntime = ((SessionContext) context)
				.getQueryRuntime();

		final FullTextIndex fullTextIndex = new FullTextIndex();

		return createIndexHelper(queryRuntime, indexURI, fullTextIndex,
				EMPTY_XSSTRING, synchronous);
	}

	/**
	 * Creates a full-text index with the given index patterns, synchronously.
	 *
	 * @param context session context
	 * @param indexURI URI of the collection on which full text index is to be
	 * created
	 * @param indexPatternString '|'-delimited index patterns
	 *
	 * @return true once the index is created, empty if indexURI is empty
	 * @exception FullTextIndexExistsException if index already exists for
	 * this collection
	 */
	public static XSBoolean createIndex(Object context, XSString indexURI,
			XSString indexPatternString) throws TLException {

		return createIndex(context, indexURI, indexPatternString, XSBoolean.TRUE);
	}

	/**
	 * Creates a full-text index with the given index patterns.
	 *
	 * @param context session context
	 * @param indexURI URI of the collection on which full text index is to be
	 * created
	 * @param indexPatternString '|'-delimited index patterns
	 * @param synchronous indicates if the index is to be created
	 * synchronously
	 *
	 * @return true once the index is created, empty if indexURI is empty
	 * @exception FullTextIndexExistsException if index already exists for
	 * this collection
	 */
	public static XSBoolean createIndex(Object context, XSString indexURI,
			XSString indexPatternString, XSBoolean synchronous) throws TLException {

		return createIndex(context, indexURI,
				EMPTY_XSSTRING, XSBoolean.FALSE, WORD_LENGTH_NOT_SET, indexPatternString,
				synchronous);
	}

	/**
	 * Module<code>
	 * fn-tls:create-index ( $indexURI as xs:string,
	 * $language as xs:string , $withStemming as xs:boolean, $minWordLength as
	 * xs:integer ) as xs:boolean
	 * </code>
	 *
	 * @param context session context
	 * @param indexURI URI of the collection on which full text index is to be
	 * created
	 * @param language language
	 * @param withStemming flag to specify if index is to support stemming
	 * @param minWordLength Sets the minimum word length to index
	 * @return true once the index is created, empty if indexURI is empty
	 * @exception FullTextIndexExistsException if index already exists for
	 * this collection
	 */
	public static XSBoolean createIndex(Object context, XSString indexURI,
			XSString language, XSBoolean withStemming,
			XSInteger minWordLength) throws TLException {

		return createIndex(context, indexURI, language, withStemming,
				minWordLength, EMPTY_XSSTRING, XSBoolean.TRUE);
	}

	/**
	 * Module<code>
	 * fn-tls:create-index ( $indexURI as xs:string,
	 * $language as xs:string , $withStemming as xs:boolean, $minWordLength as
	 * xs:integer, $synchronous as xs:boolean ) as xs:boolean
	 * </code>
	 *
	 * @param context session context
	 * @param indexURI URI of the collection on which full text index is to be
	 * created
	 * @param language language
	 * @param withStemming flag to specify if index is to support stemming
	 * @param minWordLength Sets the minimum word length to index
	 * @param synchronous indicates if the index is to be created
	 *        synchronously
	 * @return true once the index is created, empty if indexURI is empty
	 * @exception FullTextIndexExistsException if index already exists for
	 * this collection
	 */
	public static XSBoolean createIndex(Object context, XSString indexURI,
			XSString language, XSBoolean withStemming, XSInteger minWordLength,
			XSBoolean synchronous) throws TLException {

		return createIndex(context, indexURI, language, withStemming,
				minWordLength, EMPTY_XSSTRING, synchronous);
	}

	/**
	 * Module<code>
	 * fn-tls:create-index ( $indexURI as xs:string,
	 * $language as xs:string , $withStemming as xs:boolean, $minWordLength as
	 * xs:integer, $patterns as xs:string, $synchronous as xs:boolean ) as xs:boolean
	 * </code>
	 *
	 * @param context session context
	 * @param indexURI URI of the collection on which full text index is to be
	 * created
	 * @param language language
	 * @param withStemming flag to specify if index is to support stemming
	 * @param minWordLength Sets the minimum word length to index
	 * @param indexPatternString '|'-delimited index patterns
	 * @param synchronous indicates if the index is to be created
	 *        synchronously
	 * @return true once the index is created, empty if indexURI is empty
	 * @exception FullTextIndexExistsException if index already exists for
	 * this collection
	 */
	public static XSBoolean createIndex(Object context, XSString indexURI,
			XSString language, XSBoolean withStemming, XSInteger minWordLength,
			XSString indexPatternString, XSBoolean synchronous)
			throws TLException {
		XSBoolean result = XSBoolean.EMPTY;

		if (indexURI.isEmpty())
			return result;

		if (hasIndex(context, indexURI) == XSBoolean.TRUE)
		{
			FullTextIndexExistsException exception =
					new FullTextIndexExistsException();
			exception.setArguments(indexURI.asString());
			throw exception;
		}
		FTLanguage actualLang = DEFAULT_LANGUAGE;
		// actualLang only serves to reject unknown language names; the index receives the raw
		// string, or null when it is empty.
		if (!language.isEmpty()) {
			actualLang = FTLanguages.getLanguage(language);
			if (actualLang == null) {
				throw XQueryFullTextException.unknownLanguage(
						language.asString(),
						((SessionContext) context).getLexicalValueOfExpression()
						);
			}
		}

		// An empty stemming flag means no stemming.
		if (withStemming.isEmpty()) {
			withStemming = XSBoolean.FALSE;
		}

		// An empty minimum word length becomes the -1 "not set" marker.
		if(minWordLength.isEmpty()) {
			minWordLength = WORD_LENGTH_NOT_SET;
		}

		final QueryRuntime queryRuntime = ((SessionContext) context)
				.getQueryRuntime();

		result = createIndexHelper(queryRuntime, indexURI,
				new FullTextIndex(
						language.isEmpty() ? null : language,
						withStemming.getBooleanValue(),
						minWordLength.getIntegerValue()),
				indexPatternString, synchronous);

		return result;
	}

	/**
	 * Module<code>
	 * fn-tls:drop-index ( $indexURI as xs:string ) as xs:boolean
	 * </code>
	 *
	 * @param context session context
	 * @param indexURI URI of the collection on which full text index is to be
	 * dropped
	 *
	 * @return true once the index is dropped, empty if indexURI is empty
	 * @exception FullTextIndexNotFoundException if the index does not exist
	 * for this collection
	 */
	public static XSBoolean dropIndex(Object context, XSString indexURI)
			throws TLException {

		final XSBoolean EMPTY_BOOLEAN = XSBoolean.EMPTY;

		final QueryRuntime queryRuntime = ((SessionContext) context).getQueryRuntime();

		if (indexURI.isEmpty())
			return EMPTY_BOOLEAN;

		if (hasIndex(context, indexURI).getBooleanValue() == false)
		{
			FullTextIndexNotFoundException exception =
					new FullTextIndexNotFoundException();
			exception.setArguments(indexURI.asString());
			throw exception;
		}

		// The transaction, read-only and permission checks come before the internal transaction
		// starts, so a refused request changes nothing.
		assertRequestBoundedInTransaction();
		ReplicationImpl.assertIfSystemIsInReadOnlyState();
		final Collection collection = getCollection(queryRuntime,
				indexURI.asString());
		TLSPermission.checkPermission(collection.getPermissions(),
			TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);

		try {
			InternalTransactionHandler.getInstance().begin();

			// The lock is taken before the reload, so the deleted index and the saved metadata
			// match the same stored state.
			ExclusiveCollectionLock lock = new ExclusiveCollectionLock((CollectionId) collection.getCollectionId());
			lock.acquire();

			collection.reload(queryRuntime);

			InternalEntryId internalEntryId = new InternalEntryId(
					new ExternalEntryId(queryRuntime, indexURI.asString()));

			final NativeStorageData storageData = (NativeStorageData) collection
					.getStorageData();
			boolean inMemory = false;
			FullText fullText = storageData.getFullText();
			// The in-memory flag of the stored configuration is passed to the delete; without a
			// stored configuration it is false.
			if (fullText != null) inMemory = fullText.getInMemory();
			Server.getInstance().getContextFactory()
					.getFullTextIndexOperationsInstance()
					.deleteFullTextIndex(internalEntryId, inMemory);
			// Clearing the FullText data is what makes hasIndex report false from now on.
			storageData.setFullText(null);
			collection.save(((SessionContext) context).getQueryRuntime());

			replicateDropIndex(internalEntryId,
					indexURI.toString());

			InternalTransactionHandler.getInstance().commit();
		}
		catch (Throwable th) {
			InternalTransactionHandler.getInstance().rollback();
			throw new TLException(th);
		}
		StemIndexManager.getInstance().delete(collection.getCollectionId());

		return XSBoolean.TRUE;
	}

	/**
	 * Module<code>
	 * fn-tls:has-index ( $indexURI as xs:string ) as xs:boolean
	 * </code>
	 *
	 * @param context session context
	 * @param indexURI URI of the collection containing the full text index
	 *
	 * @return true if the index exists for this collection, false otherwise
	 */
	public static XSBoolean hasIndex(Object context, XSString indexURI)
			throws TLException {
		assert context != null;

		XSBoolean booleanResult = XSBoolean.FALSE;

		if (indexURI.isEmpty())
			return XSBoolean.EMPTY;

		NativeStorageData storageData =
				(NativeStorageData) getCollection(
						((SessionContext) context).getQueryRuntime(), indexURI.asString())
						.getStorageData();

		// An index exists exactly when the stored collection data holds a FullText configuration;
		// an empty URI gives the empty boolean, not false.
		if (storageData.getFullText() != null)
			booleanResult = XSBoolean.TRUE;

		return booleanResult;
	}

	/**
	 * <code>
	 * fn-tls:get-index-patterns( $indexURI as xs:string )
	 * </code>
	 *
	 * @param context session context
	 * @param indexURI Name of the index from which index-patterns are retrieved
	 *
	 * @return node events containing index pattern information
	 * @exception CollectionDoesNotExistException if the collection specified
	 *            by $indexURI does not exist
	 */
	public static OutputSequence listIndexPatterns(Object context,
			OutputSequence os, XSString indexURI) throws TLException {
		if (!indexURI.isEmpty() && hasIndex(context,indexURI).getBooleanValue()) {
			final QueryRuntime runtime = ((SessionContext)context).getQueryRuntime();
			final Collection tlsCollection =
					getCollection(((SessionContext) context).getQueryRuntime(), indexURI.asString());

			QNameTable nameTable = runtime.getNameTable();
			QName pattern = nameTable.get(null, "pattern");
			QName xpath = nameTable.get(null, "XPath");
			QName index = nameTable.get(null, "index");

			NativeStorageData storageData =
					(NativeStorageData) tlsCollection.getStorageData();
			IndexPattern indexPatterns = storageData.getFullText().getIndexPatterns();
			// An index created without patterns has none stored.
			int patterns = indexPatterns == null ? 0 : indexPatterns.getPatternCount();
			int eventTick = 0;
			for (int i = 0; i < patterns; i++) {
				PatternType ip = indexPatterns.getPattern(i);
				eventTick++;
				os.storeElement(eventTick, null, pattern, 0, null, false);
				int namespaces = ip.getNameSpaceElementCount();
				for (int j = 0; j < namespaces; j++) {
					NamespaceType namespace = ip.getNameSpaceElement(j);
					eventTick++;
					os.storeNamespace(eventTick,
									  new CharString(namespace.getPrefix()),
									  new CharString(namespace.getUri()),
									  1, null, true);
				}
				eventTick++;
				os.storeAttribute(eventTick, null, xpath,
								  new CharString(ip.getXPath()), 1, null, null, true);
				eventTick++;
				os.storeAttribute(eventTick, null, index,
								  new CharString(String.valueOf(ip.getIndex())), 1, null, null, true);
			}
		}

		return os;
	}


	public static void synchFullTextIndexes(QueryRuntime queryRuntime,
			Collection replicatedCollection, Collection localCollection)
			throws TLException {
		if (!replicatedCollection.hasFulltext())
			return;

		TLXAccount account = null;

		LinkedList<NodeDefinition> allMarkedupNodeDefs = new LinkedList<NodeDefinition>();
		List<PatternType> actuallyNeededIndexPatterns = new LinkedList<PatternType>();
		InternalEntryId internalEntryId;
		try {
			InternalTransactionHandler.getInstance().begin();

			// Every change to the collection's index data happens under the exclusive lock, after
			// a reload so the stored state is current.
			ExclusiveCollectionLock lock = new ExclusiveCollectionLock((CollectionId) localCollection.getCollectionId());
			lock.acquire();

			// reload the collection immediately so the session is not using
			// a cached vector.
			localCollection.reload(queryRuntime);

			final NativeStorageData localStorageData = (NativeStorageData)
					localCollection.getStorageData();
			internalEntryId = new InternalEntryId(localCollection.getCollectionId());
			account = TLXResourceManager.getInstance().acquireTLXAccount(
								internalEntryId);

			// A local collection without full text first gets the TLX full-text structures;
			// language, minimum word length and stemming are then copied from the replicated
			// collection. An existing local configuration keeps its own settings.
			if (!localCollection.hasFulltext()) {
				// set up the full text indexing data structures; the
				// collection is populated separately below
				new TLXCollectionOperations().createFullTextIndex(account,
						internalEntryId.getCollectionId().getId());
			}

			final FullText replicatedFulltext =
					((NativeStorageData) replicatedCollection.getStorageData()).getFullText();
			final IndexPattern replicatedPatterns = replicatedFulltext.getIndexPatterns();
			final FullText localFullText =
				((NativeStorageData) localCollection.getStorageData()).getFullText();
			final FullText fulltext = localFullText == null ?
					new FullText(): localFullText;
			if (localFullText == null) {
				localStorageData.setFullText(fulltext);
				fulltext.setLanguage(replicatedFulltext.getLanguage());
				fulltext.setMinWordLength(replicatedFulltext.getMinWordLength());
				fulltext.setStemming(replicatedFulltext.getStemming());
			}
			final IndexPattern localPatterns = fulltext.getIndexPatterns();
			final int replicationCount =
					replicatedPatterns == null ? 0:
						replicatedPatterns.getPatternCount();
			// Patterns are compared by their XPath string only; each replicated pattern not found
			// locally is kept for indexing and appended afterwards.
			for (int i = 0; i < replicationCount; i++) {
				// test each index pattern for being in the local patterns list.
				// and record which ones aren't.
				final PatternType patternType = replicatedPatterns.getPattern(i);
				final int localCount = localPatterns == null ? 0:
					localPatterns.getPatternCount();
				boolean isLocal = false;
				for (int j = 0; j < localCount && !isLocal; j++) {
					isLocal = localPatterns.getPattern(j).getXPath().equals(
							patternType.getXPath());
				}
				if (!isLocal) {
					actuallyNeededIndexPatterns.add(patternType);
				}
			}
			Selector selector;
			final int additionalPatternCount = actuallyNeededIndexPatterns.size();
			// With no missing patterns, every node definition is selected.
			if (additionalPatternCount == 0) {
				// no missing patterns: select all nodes
				selector = Selector.SELECT_ALL_SELECTOR;
			}
			else {
				// select the nodes matched by the patterns missing locally
				selector = new Selector();
				final List<PatternType> unparsedPatterns = new LinkedList<PatternType>();
				for (int i = 0; i < additionalPatternCount; i++) {
					try {
						final PatternType pattern = actuallyNeededIndexPatterns.get(i);
						final Selector patterns = new IndexPatternRestrictedXPathParser(
								ServerRuntime.getInstance()).parse(new CharString(
										pattern.getXPath()));
						pattern.setType(pattern.getType());
						selector.addSelector(patterns);
					}
					catch (ValidationException e) {
						TraceLogMessage.trace(LogEventLevel.ERROR, e);
						unparsedPatterns.add(actuallyNeededIndexPatterns.get(i));
					}
					catch (InvalidIndexPatternException ipe) {
						TraceLogMessage.trace(LogEventLevel.ERROR, ipe);
						unparsedPatterns.add(actuallyNeededIndexPatterns.get(i));
					}
				}
				actuallyNeededIndexPatterns.removeAll(unparsedPatterns);
			}
			allMarkedupNodeDefs.addAll(markupMatchingNodeDefs(
					localCollection, selector, additionalPatternCount == 0));

			final FullText localFulltext =
					localStorageData.getFullText();
			localFulltext.setFulltextStatus(
					FulltextStatusType.PENDING);
			localStorageData.setFullText(localFulltext);

			localCollection.save(queryRuntime);

			InternalTransactionHandler.getInstance().commit();
		}
		catch (Throwable th) {
			InternalTransactionHandler.getInstance().rollback();
			throw new TLException(th);
		}
		finally {
			if (account != null) {
				TLXResourceManager.getInstance().releaseTLXAccount(account);
				account = null;
			}
		}

		// Population runs between the two transactions, with loadNew false, unlike the add-pattern
		// path.
		populate(ServerRuntime.getInstance(), localCollection,
				internalEntryId, false);

		try {
			InternalTransactionHandler.getInstance().begin();

			ExclusiveCollectionLock lock = new ExclusiveCollectionLock((CollectionId) localCollection.getCollectionId());
			lock.acquire();

			// reload the collection immediately so the session is not using
			// a cached vector.
			localCollection.reload(queryRuntime);

			final NativeStorageData localStorageData = (NativeStorageData)
					localCollection.getStorageData();
			// append the added patterns after the existing ones
			final FullText localFulltext =
					localStorageData.getFullText();
			// The second transaction records the added patterns, marks the index AVAILABLE and
			// flags the marked node definitions as INDEXED.
			localFulltext.setFulltextStatus(
					FulltextStatusType.AVAILABLE);
			IndexPattern localPatterns = localFulltext.getIndexPatterns();
			if (localPatterns == null) {
				localPatterns = new IndexPattern();
			}
			// Indexes continue from the last existing one: with two local patterns (0 and 1) the
			// added patterns get 2, 3, and so on; with no local patterns they start at 0.
			int indexValues = localPatterns.getPatternCount() - 1;
			for (int i = 0, count = actuallyNeededIndexPatterns.size();
					i < count; i++){
				final PatternType additionalPattern =
						actuallyNeededIndexPatterns.get(i);
				additionalPattern.setIndex(++indexValues);
				localPatterns.addPattern(additionalPattern);
			}
			localFulltext.setIndexPatterns(localPatterns);

			// Consumes the list, so each marked definition is flagged exactly once.
			while (!allMarkedupNodeDefs.isEmpty()) {
				NodeDefinition def = allMarkedupNodeDefs.removeLast();
				((TLXNodeStorageAnnotation)
					def.getStorageAnnotation().getRawData()
					).getFullText().setStatus(FulltextStatus.INDEXED);
			}
			localStorageData.setFullText(localFulltext);

			localCollection.save(queryRuntime);

			InternalTransactionHandler.getInstance().commit();
		}
		catch (Throwable th) {
			InternalTransactionHandler.getInstance().rollback();
			throw new TLException(th);
		}
		finally {
			if (account != null)
				TLXResourceManager.getInstance().releaseTLXAccount(account);
		}
	}

	public static void addIndexPattern(QueryRuntime queryRuntime,
			Collection collection, final String pattern)
							throws TLException {
		// Unlike the XQuery entry point, this path writes no redo entry and checks no permission;
		// it only enforces the transaction and read-only rules.
		assertRequestBoundedInTransaction();
		ReplicationImpl.assertIfSystemIsInReadOnlyState();

		final XSNonNegativeInteger output = new XSNonNegativeInteger();
		XSString input = new XSString(pattern);

		applyNewIndexPattern(queryRuntime, output, collection, input);

		// The temporary values are released once the pattern is applied.
		output.release();
		input.release();
	}

	/**
	 * Add a new IndexPattern to the full-text index configuration on the
	 * collection.
	 *
	 * @param context used to get the QueryRuntime
	 * @param output receives the index of the new pattern
	 * @param indexURI The collection identifier
	 * @param patternString The new pattern to add
	 * @return output, empty if indexURI or patternString is empty
	 * @throws TLException if the collection has no full-text index or the
	 * pattern cannot be applied
	 */
	public static XSNonNegativeInteger addIndexPattern(Object context,
			XSNonNegativeInteger output, XSString indexURI,
			XSString patternString) throws TLException {
		final QueryRuntime queryRuntime = ((SessionContext) context)
				.getQueryRuntime();

		// An empty URI or pattern yields an empty result without touching the collection.
		if (indexURI.isEmpty()) {
			output.makeEmpty();
			return output;
		}

		if (patternString.isEmpty()) {
			output.makeEmpty();
			return output;
		}

		if (hasIndex(context, indexURI).getBooleanValue() == false)
		{
			FullTextIndexNotFoundException exception =
					new FullTextIndexNotFoundException();
			exception.setArguments(indexURI.asString());
			throw exception;
		}

		final Collection collection = getCollection(((SessionContext) context).getQueryRuntime(),
				indexURI.asString());
		TLSPermission.checkPermission(collection.getPermissions(),
			TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
		// The redo entry is written before the pattern is applied.
		replicateAddIndexPattern(new InternalEntryId(collection.getCollectionId()),
				patternString.asString());
			return applyNewIndexPattern(queryRuntime, output, collection,
				patternString);
	}

	private static XSNonNegativeInteger applyNewIndexPattern(
			QueryRuntime queryRuntime, XSNonNegativeInteger output,
			Collection collection, XSString patternString) throws TLException {

		TLXAccount account = null;
		int index = 0;
		LinkedList<NodeDefinition> allMarkedupNodeDefs = new LinkedList<NodeDefinition>();
		InternalEntryId internalEntryId;
		// The first transaction only marks node definitions and sets the index PENDING; the
		// pattern itself is recorded only after population succeeds, so a failed population leaves
		// the stored pattern list unchanged.
		try {
			InternalTransactionHandler.getInstance().begin();

			// lock the collection while its index configuration changes
			ExclusiveCollectionLock lock = new ExclusiveCollectionLock((CollectionId) collection.getCollectionId());
			lock.acquire();

			// reload the collection immediately so the session is not using
			// a cached vector.
			collection.reload(queryRuntime);

			final NativeStorageData localStorageData = (NativeStorageData)
					collection.getStorageData();
			internalEntryId = new InternalEntryId(collection.getCollectionId());
			account = TLXResourceManager.getInstance().acquireTLXAccount(
								internalEntryId);
			// Selector will return all nodes that match the selector
			final Selector selector = new IndexPatternRestrictedXPathParser(
					queryRuntime).parse(patternString);

			// The new pattern's index is the current pattern count, so it is appended after the
			// existing ones; a count of 0 means this is the first pattern, and unmatched
			// definitions are then cleared.
			final IndexPattern indexPattern =
				((NativeStorageData) collection.getStorageData())
					.getFullText().getIndexPatterns();
			if (indexPattern != null) {
				index = indexPattern.getPatternCount();
			}

			// mark the node definitions matched by the new pattern
			allMarkedupNodeDefs.addAll(markupMatchingNodeDefs(collection,
				selector, index == 0));
			// mark the index as pending while it is populated
			final FullText localFulltext =
					localStorageData.getFullText();
			localFulltext.setFulltextStatus(
					FulltextStatusType.PENDING);
			localStorageData.setFullText(localFulltext);

			collection.save(queryRuntime);

			InternalTransactionHandler.getInstance().commit();
		}
		catch (Throwable th) {
			InternalTransactionHandler.getInstance().rollback();
			throw new TLException(th);
		}
		finally {
			if (account != null) {
				TLXResourceManager.getInstance().releaseTLXAccount(account);
				account = null;
			}
		}

		// Population runs outside any internal transaction and without the collection lock, which
		// are both released by the commit above.
		try {
			// index the documents of the collection
			populate(queryRuntime, collection, internalEntryId, true);
		}
		catch (Throwable th) {
			// restore the index status before rethrowing
			try {
				InternalTransactionHandler.getInstance().begin();

				ExclusiveCollectionLock lock = new ExclusiveCollectionLock((CollectionId) collection.getCollectionId());
				lock.acquire();

				collection.reload(queryRuntime);
				account = TLXResourceManager.getInstance().acquireTLXAccount(
									internalEntryId);
				// Mark the index as available again
				final NativeStorageData localStorageData = (NativeStorageData)
						collection.getStorageData();
				final FullText localFulltext =
						localStorageData.getFullText();
				localFulltext.setFulltextStatus(
						FulltextStatusType.AVAILABLE);

				collection.save(queryRuntime);

				InternalTransactionHandler.getInstance().commit();
			}
			catch (Throwable cause) {
				InternalTransactionHandler.getInstance().rollback();
				TraceLogMessage.error(
						"Manually dropped fulltext index pattern on failure. ",
						cause);
			}
			finally {
				if (account != null)
					TLXResourceManager.getInstance().releaseTLXAccount(
							account);
			}
			throw new TLException(th);
		}

		// A fresh transaction and lock are taken, and the collection reloaded, because the
		// collection may have changed while it was being populated.
		try {
			// Once population succeeded, record the pattern and mark the
			// node definitions as indexed.
			InternalTransactionHandler.getInstance().begin();

			ExclusiveCollectionLock lock = new ExclusiveCollectionLock((CollectionId) collection.getCollectionId());
			lock.acquire();

			collection.reload(queryRuntime);

			final NativeStorageData localStorageData = (NativeStorageData)
					collection.getStorageData();
			final FullText localFulltext =
					localStorageData.getFullText();
			localFulltext.setFulltextStatus(
					FulltextStatusType.AVAILABLE);

			if (patternString != null) {
				final PatternType patternType = new PatternType();
				patternType.setXPath(patternString.asString());
				handleNamespacePrefixes(queryRuntime.getPrefixMapping(),
						patternString, patternType);

				IndexPattern localPatterns = localFulltext.getIndexPatterns();
				if (localPatterns == null) {
					localPatterns = new IndexPattern();
				}

				patternType.setIndex(index);
				localPatterns.addPattern(patternType);

				localFulltext.setIndexPatterns(localPatterns);

				// Node definitions become INDEXED only now that their documents have been
				// populated.
				while (!allMarkedupNodeDefs.isEmpty()) {
					NodeDefinition def = allMarkedupNodeDefs.removeLast();
					((TLXNodeStorageAnnotation)
						def.getStorageAnnotation().getRawData()
						).getFullText().setStatus(FulltextStatus.INDEXED);
				}
			}
			localStorageData.setFullText(
					localFulltext);

			collection.save(queryRuntime);

			InternalTransactionHandler.getInstance().commit();
		}
		catch (Throwable th) {
			InternalTransactionHandler.getInstance().rollback();
			throw new TLException(th);
		}
		finally {
			if (account != null)
				TLXResourceManager.getInstance().releaseTLXAccount(account);
		}

		// Receives the index assigned to the new pattern, i.e. the pattern count before it was
		// added.
		output.attachInteger(index);
		return output;
	}

	private static void handleNamespacePrefixes(
			PrefixMapping prefixMapping, final CharArrayReference patternString,
			PatternType patternType) {
		// Resolve any namespace URIs or defaults from the prefixMapping
		int i = 0;
		int colonIndex = patternString.indexOf(':', i);
		while (colonIndex != -1) {
			final int codePointClosedBeforeNameChar =
					patternString.indexOf('}', i);
			// A colon counts as a prefix separator only when it lies outside the next braced
			// section. In "{urn:x}a/p:b" the colon at 4 sits between '{' and '}', so scanning
			// resumes after '}' and only "p" is taken as a prefix. When there is no '{' or '}',
			// indexOf gives -1 and the colon counts as outside.
			if (colonIndex <= patternString.indexOf('{', i) ||
					colonIndex >= codePointClosedBeforeNameChar) {
				// The colon is outside curly braces, so it may end a prefix.
				final CharArrayReference prefix =
						captureFirstPrefix(patternString, colonIndex);
				if (prefix != null &&
						!prefix.equals(StringConstants.ASTERISK))
				{
					final CharArrayReference uri =
							prefixMapping.get(prefix);
					// If we got the prefix then add the namespace as needed.
					if (!containsPrefixAlready(prefix, patternType)) {
						NamespaceType namespaceType = new NamespaceType();
						namespaceType.setPrefix(prefix.toString());
						namespaceType.setUri(uri.toString());
						patternType.addNameSpaceElement(namespaceType);
					}
				}
				i = colonIndex + 1;
			}
			else {
				// The colon is inside curly braces; skip past the closing brace.
				i = codePointClosedBeforeNameChar + 1;
			}
			// Scanning continues after the colon just handled or after the closing brace that was
			// skipped.
			colonIndex = patternString.indexOf(':', i);
		}
	}

	/**
	 *
	 * @param prefix
	 * @param patternType
	 * @return true if prefix, even if blank, has already been added to the
	 * pattern, otherwise false.
	 */
	private static boolean containsPrefixAlready(
			CharArrayReference prefix,
			PatternType patternType) {
		boolean result = false;
		final int count = patternType.getNameSpaceElementCount();
		for (int i = 0; i < count && !result; i++) {
			result = prefix.equals(
				patternType.getNameSpaceElement(i).getPrefix());
		}
		return result;
	}

	/**
	 * Called when a colon is found in $patternString to return the String
	 * that immediately preceded the colon.
	 * Returns null if the colon is too close to the start of the string.
	 *
	 * @param patternString a String containing a XPath expression
	 * @param colonIndex the colonIndex in $patternString at which the
	 *        prefix is assumed to end.
	 * @return the prefix found in $patternString that preceded the
	 * ':' character, the asterisk for a wildcard prefix, or null.
	 */
	private static CharArrayReference captureFirstPrefix(
			final CharArrayReference patternString,
			final int colonIndex) {
		CharArrayReference prefix = null;

		int i = colonIndex - 1;
		// A colon at index 0 or 1 yields null; "*:" yields the asterisk constant, which
		// handleNamespacePrefixes skips.
		if (i > 0) {
			if ('*' == patternString.charAt(i)) {
				prefix = StringConstants.ASTERISK;
			}
			else {

				// Walks back over name characters to the start of the prefix. The loop stops on
				// the first non-name character, or at index 0 without testing it, so i is moved
				// forward one to the first character kept.
				while (i > 0 && CharacterClasses.isNameCharacter(
						patternString.charAt(i))) {
					i--;
				}
				i++;

				prefix = patternString.getSubSequence(i, colonIndex);
			}
		}

		return prefix;
	}

	static private List<NodeDefinition> markupMatchingNodeDefs(
			Collection collection, Selector selector, boolean removeExisting)
	{
		List<NodeDefinition> returnList = new LinkedList<NodeDefinition>();
		for (Iterator<?> iterator = collection.getNodeDefinitionList().iterator();
				iterator.hasNext();) {
			final NodeDefinition def = (NodeDefinition) iterator.next();
			NodeDefinition parentDef = def.getParentNodeDefinition();
			boolean markParentNodes = false;
			// A node definition whose parent already carries a full-text annotation is also
			// marked, unless it is an attribute. The parent's annotation is read as it stands,
			// including marks set earlier in this loop, so marks pass down more than one level
			// only when parents are visited before their children.
			if (parentDef != null) {
				markParentNodes = ((TLXNodeStorageAnnotation)
						parentDef.getStorageAnnotation().getRawData()
				).getFullText() != null;
			}

			boolean selectorMatch = selector.match(def);
			if (selectorMatch || (markParentNodes && def.getNodeType()
					!= NodeTypeType.ATTRIBUTE))
			{
				final TLXNodeStorageAnnotation sa =
						(TLXNodeStorageAnnotation)
						def.getStorageAnnotation().getRawData();
				final FulltextType ft = new FulltextType();
				// True when the definition was marked only because of its parent, not because the
				// selector matched it.
				ft.setMatchByContext(!selectorMatch);
				sa.setFullText(
						ft);

				returnList.add(def);
			}
			else if (removeExisting) {
				// clear the full-text setting of node definitions that are
				// no longer selected
				final TLXNodeStorageAnnotation sa =
						(TLXNodeStorageAnnotation)
						def.getStorageAnnotation().getRawData();
				sa.setFullText(null);
			}
		}
		return returnList;
	}

	/**
	 * Indexes the documents of the collection with background workers.
	 *
	 * @param queryRuntime the query runtime used to load the collection
	 * @param collection the collection to index
	 * @param internalEntryId the entry id of the collection
	 * @param loadNew whether the population is for a newly added index
	 * pattern
	 * @throws TLException
	 */
	private static void populate(QueryRuntime queryRuntime,
			Collection collection, InternalEntryId internalEntryId, boolean loadNew)
			throws TLException {

		Processor processor = Server.getInstance().getProcessor();
		Semaphore semaphore;
		boolean finished = false;
		InputSequence collectionStream = null;
		try {
			collectionStream = new TLSQueriable(queryRuntime,
					internalEntryId)
				.loadCollection(queryRuntime, FULL_TEXT_OPTIONS);

			InputUtility.setupForRead(collectionStream, true);

			// The semaphore is shared with each worker; acquiring and at once releasing it blocks
			// until it is free again.
			semaphore = new Semaphore(1);

			// Each round starts a new worker on the same collection stream, until one reports that
			// all documents are indexed.
			while (!finished) {
				FullTextPopulatorWorker fullTextPopulatorWorker =
					new FullTextPopulatorWorker(queryRuntime,
							collectionStream, collection, internalEntryId,
							semaphore);
				fullTextPopulatorWorker.setIsAddingIndexPattern(loadNew);
				processor.execute(fullTextPopulatorWorker);

				try {
					// wait for the worker to finish
					semaphore.acquire();
					semaphore.release();
					finished = fullTextPopulatorWorker
							.areAllDocumentsIndexed();
				}
				catch (InterruptedException e) {
					// interrupted: wait for the running worker, then stop populating and keep the
					// interrupt status
					semaphore.acquireUninterruptibly();
					Thread.currentThread().interrupt();
					throw new TLException(e);
				}
			}
		}
		finally {
			// The collection stream is ended on every exit, including an exception from a worker
			// round.
			if (collectionStream != null) collectionStream.end();
		}
	}

	private static void replicateAddIndexPattern (InternalEntryId internalEntryId,
			final String patternString ) throws TLException {
		// Only a publisher writes redo entries; others change the index locally only.
		if (Server.isPublisher())
		{
			final FullTextIndexRedoHeader redoHeader = new FullTextIndexRedoHeader(
					(byte)12, (byte)48);

			redoHeader.setInternalEntryId(internalEntryId.toString());
			redoHeader.setCollectionUri(internalEntryId.toString());
			redoHeader.setPattern(patternString);

			RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
			RedoLogManager.getTransactionalRedoLogEntry().setComplete();
		}
	}

	private static XSBoolean createIndexHelper(QueryRuntime queryRuntime, XSString indexURI,
			FullTextIndex fullTextIndex, XSString indexPatternString, XSBoolean synchronous)
					throws TLException
	{
		boolean isSynchronous = true;
		// An empty synchronous flag means synchronous creation.
		if (!synchronous.isEmpty())
			isSynchronous = synchronous.getBooleanValue();

		// An empty pattern string reaches index creation as null, meaning no patterns.
		return createIndexHelper(queryRuntime, getCollection(queryRuntime, indexURI.asString()),
				fullTextIndex, indexPatternString != null && !indexPatternString.isEmpty()? indexPatternString: null,
				isSynchronous);
	}

	static private void validateMinWordLength(final int minWordLength)
			throws InvalidMinimumWordLengthException
	{
		if (MAX_MIN_WORD_LENGTH < minWordLength) {
			InvalidMinimumWordLengthException exception =
					new InvalidMinimumWordLengthException();
			exception.setArguments(minWordLength);
			throw exception;
		}
	}

	/**
	 * Creates the full-text index of the collection.
	 *
	 * @param queryRuntime the query runtime
	 * @param collection the collection to index
	 * @param fullTextIndex the full-text index configuration
	 * @param mustReplicate whether the creation is written to the redo log
	 * @param indexPatterns '|'-delimited index patterns, or null
	 * @param isSynchronus whether the index is created synchronously
	 * @return true
	 * @throws InvalidMinimumWordLengthException If the minimum word length
	 * is greater than the allowed maximum
	 * @throws TLException If the index cannot be created
	 */
	public static XSBoolean createIndexHelper(QueryRuntime queryRuntime, Collection collection,
			FullTextIndex fullTextIndex, boolean mustReplicate, CharArrayReference indexPatterns, boolean isSynchronus)
			throws TLException
	{
		// The minimum word length is validated before the transaction, read-only and permission
		// checks; only values above MAX_MIN_WORD_LENGTH (32) are rejected, so the -1 "not set"
		// marker passes.
		validateMinWordLength(fullTextIndex.getMinimumWordLength());

		assertRequestBoundedInTransaction();
		ReplicationImpl.assertIfSystemIsInReadOnlyState();
		TLSPermission.checkPermission(collection.getPermissions(),
			TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);

		// The redo entry is written before the index is created; mustReplicate false skips it.
		if (mustReplicate)
			replicateCreateIndex(
					new InternalEntryId(collection.getCollectionId()),	fullTextIndex,
					indexPatterns);

		// In embedded mode the shared LuceneIndexWriter drops its index before the new one is
		// created.
		if (Server.isInEmbeddedMode()==true) {
			LuceneIndexWriter indexWriter = LuceneIndexWriter.getInstance();
			indexWriter.dropIndex();
		}
		// An index with stemming gets the stem index that its documents' token key writers feed
		// (native engine; the file-system engine keeps no stems, and its collection folder, where
		// the stem index's files would go, holds documents only).
		if (fullTextIndex.isWithStemming() && !ConfigurationManager.fileSystemDatabaseMode())
			StemIndexManager.getInstance().create(collection.getCollectionId(), fullTextIndex.getLanguage());

		return doCreateFullText(queryRuntime, collection, fullTextIndex,
				indexPatterns, isSynchronus);
	}

	public static XSBoolean createIndexHelper(QueryRuntime queryRuntime, Collection collection,
			FullTextIndex fullTextIndex, CharArrayReference indexPatterns, boolean isSynchronus)
			throws TLException
	{
		return createIndexHelper(queryRuntime, collection, fullTextIndex, true, indexPatterns, isSynchronus);
	}

	/**
	 * @param internalEntryId
	 * @param fullText
	 * @param indexPatternString
	 * @throws TLException
	 */
	private static void replicateCreateIndex(
			InternalEntryId internalEntryId, final FullTextIndex fullText,
			final CharArrayReference indexPatternString) throws TLException {
		// Records the language identifier, stemming, minimum word length and patterns, or a null
		// pattern when there are none.
		if (Server.isPublisher())
		{
			final FullTextIndexRedoHeader redoHeader = new FullTextIndexRedoHeader(
					(byte)12, (byte)46);

			redoHeader.setInternalEntryId(internalEntryId.toString());
			redoHeader.setCollectionUri(internalEntryId.toString());
			redoHeader.setLanguage(fullText.getLanguage().getDefaultIdentifier().toString());
			redoHeader.setwithStemming(fullText.isWithStemming());
			redoHeader.setMinWordLength(fullText.getMinimumWordLength());
			redoHeader.setPattern(indexPatternString != null? indexPatternString.toString(): null);

			RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
			RedoLogManager.getTransactionalRedoLogEntry().setComplete();
		}
	}

	/**
	 * <code>
	 * fn-tls:list-index-words ( $indexURI as xs:string )
	 * as xs:string
	 * </code>
	 *
	 * @param context session context
	 * @param indexURI Name of the index to list
	 *
	 * @return empty sequence or words in the index
	 *
	 * @exception CollectionDoesNotExistException if the collection specified
	 *            by $indexURI does not exist
	 */
	public static InputSequence listWords(Object context, XSString indexURI)
			throws  TLException {
		return listWords(context, indexURI, null);
	}

	/**
	 * <code>
	 * fn-tls:list-index-words( $indexURI as xs:string, $filter as xs:string ) as xs:string
	 * </code>
	 *
	 * @param context session context
	 * @param indexURI Name of the index to list
	 * @param filter string with optional wildcard character '*' indicating what
	 *        what words should be displayed.
	 * @return empty sequence or words in the index
	 * @exception CollectionDoesNotExistException if the collection specified by $indexURI does not exist
	 */
	public static InputSequence listWords(Object context, XSString indexURI,
			XSString filter)
			throws TLException {
		assert context != null;
		assert indexURI != null;

		InputSequence words;

		// In embedded mode no words are listed.
		if (Server.isInEmbeddedMode()==true){
			words = EmptySequence.getInstance();
		}
		else if (indexURI.isEmpty()) {
			words = EmptySequence.getInstance();
		}
		else {
			words = new ListWordsSequence();
			((ListWordsSequence)words).bind(
				getCollection(((SessionContext) context).getQueryRuntime(), indexURI.asString()));
			((ListWordsSequence)words).setIsExcludeStems(true);
			// A null filter is passed on as null.
			if (validateFilterPattern(filter)) {
				if (filter != null) {
					((ListWordsSequence)words).filter(filter.asString());
				}
				else {
					((ListWordsSequence)words).filter(null);
				}
			}
		}

		return words;
	}

	/**
	 * Lists the indexed words that have the given stem.
	 *
	 * @param context session context
	 * @param os output sequence receiving the words
	 * @param indexUri URI of the full-text indexed collection
	 * @param stem the stem
	 *
	 * @return the output sequence
	 */
	public static OutputSequence listWordsFromStem(Object context, OutputSequence os,
			XSString indexUri, XSString stem)
			throws TLException {
		assert context != null;
		if ((indexUri != null && !indexUri.isEmpty()) && (stem != null && !stem.isEmpty())) {
			os = listStemmingIndexWords(((SessionContext) context).getQueryRuntime(), os,
							indexUri.toString(), new CharString(stem.toString()));
		}
		return os;

	}

	/**
	 * Lists the stems of the stemming index of the collection.
	 *
	 * @param context session context
	 * @param os output sequence receiving the stems
	 * @param indexUri URI of the full-text indexed collection
	 *
	 * @return the output sequence
	 */
	public static OutputSequence listStems(Object context, OutputSequence os,
			XSString indexUri)
			throws TLException {
		assert context != null;
		if (indexUri != null && !indexUri.isEmpty()) {
			QueryRuntime queryRuntime = ((SessionContext) context).getQueryRuntime();
			InternalEntryId internalEntryId = new InternalEntryId(
					new ExternalEntryId(queryRuntime, indexUri));
			Collection collection =
					CollectionInstanceFactory.getCollection(
							internalEntryId.getCollectionId());
			TLXCollectionDataSource collectionDataSource =
					(TLXCollectionDataSource) collection.getCollectionDataSource();
			final FullTextIndex fullTextIndex =
					collectionDataSource.getFullTextIndex();
			if (fullTextIndex != null && fullTextIndex.isWithStemming()) {
				final StemIndex stemIndex =
					StemIndexManager.getInstance().lookup(
							internalEntryId.getCollectionId());

				if (stemIndex != null) {
					Set<String> stems = stemIndex.getStems();
					if (stems != null) {
						int pos = 0;
						final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
						// Each stem is written through the reused buffer, which is cleared after
						// it is stored.
						for (String stem : stems) {
							buffer.append(stem);
							os.storeText(pos++,
									buffer,
									0, true);
							buffer.clear();
						}
					}
				}
			}
		}

		return os;
	}

	/**
	 * @param queryRuntime
	 * @param os
	 * @param indexUri
	 * @param stem
	 * @throws TLException
	 */
	private static OutputSequence listStemmingIndexWords(
			QueryRuntime queryRuntime, OutputSequence os, String indexUri,
			final CharArrayReference stem) throws TLException {
		InternalEntryId internalEntryId = new InternalEntryId(
				new ExternalEntryId(queryRuntime, indexUri));
		Collection collection =
				CollectionInstanceFactory.getCollection(
						internalEntryId.getCollectionId());
		TLXCollectionDataSource collectionDataSource =
				(TLXCollectionDataSource) collection.getCollectionDataSource();
		final FullTextIndex fullTextIndex =
				collectionDataSource.getFullTextIndex();
		if (fullTextIndex != null && fullTextIndex.isWithStemming()) {
			final StemIndex stemIndex =
				StemIndexManager.getInstance().lookup(
						internalEntryId.getCollectionId());

			if (stemIndex != null) {
				Set<String> keysFromStem = stemIndex.getKeysFromStem(stem);
				if (keysFromStem != null) {
					int pos = 0;
					final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
					for (String key: keysFromStem) {
						buffer.append(key);
						os.storeText(pos++,
								buffer,
								0, true);
							buffer.clear();
					}
				}
			}
		}
		return os;
	}

	/**
	 * @param internalEntryId
	 * @param indexURI
	 * @throws TLException
	 */
	private static void replicateDropIndex(InternalEntryId internalEntryId,
			final String indexURI)
			throws TLException {
		if (Server.isPublisher())
		{
			final FullTextIndexRedoHeader redoHeader = new FullTextIndexRedoHeader(
					(byte)12, (byte)47);

			redoHeader.setInternalEntryId(internalEntryId.toString());
			redoHeader.setCollectionUri(indexURI);

			RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(redoHeader);
			RedoLogManager.getTransactionalRedoLogEntry().setComplete();
		}
	}

	/**
	 * The public XQuery functions are expected to be called within an explicit
	 * transaction if the current server is a publisher.
	 */
	private static void assertRequestBoundedInTransaction() throws TLException
	{
		// Only a publisher requires the request to run inside an explicit transaction.
		if (Server.isPublisher())
		{
			final TLTransactionManager transactionManager =
					(TLTransactionManager) Server.getInstance().getTransactionManager();
			if (!transactionManager.hasTransaction())
			{
				throw new RequestBoundedInTransactionRequiredException();
			}
		}
	}

	private static Collection getCollection(QueryRuntime runtime, String uri) throws TLException
	{
		final ExternalEntryId externalId = new ExternalEntryId(runtime,	uri);
		final Id collectionId = new InternalEntryId(externalId).getCollectionId();

		Collection localCollection = CollectionInstanceFactory.getCollection(collectionId);
		// An unknown collection URI is reported with the URI as given.
		if (localCollection == null)
		{
			CollectionDoesNotExistException exception = new CollectionDoesNotExistException();
			exception.setArguments(uri);
			throw exception;
		}

		return localCollection;
	}

	/**
	 * @param queryRuntime
	 * @param collection
	 * @param fullTextIndex
	 * @param indexPatternString
	 * @param synchronous
	 * @return true
	 * @throws TLException
	 */
	private static XSBoolean doCreateFullText(QueryRuntime queryRuntime,
			Collection collection, FullTextIndex fullTextIndex,
			CharArrayReference indexPatternString, boolean synchronous) throws TLException {
		FullTextCreator creator = new FullTextCreator(queryRuntime, collection.getCollectionId(),
				fullTextIndex, indexPatternString, synchronous);

		try
		{
			// A synchronous creator runs at once; otherwise it is registered on the current
			// transaction and runs as a synchronization of that transaction.
			if (synchronous) {
				creator.execute();
			}
			else {
				// the creator runs when the current transaction completes
				final Transaction transaction =
						((TLTransactionManager) Server.getInstance().
							getTransactionManager()).getTransaction();
				if (transaction != null && transaction instanceof TIGTransaction)
				{
					// In a cache population transaction the creator skips population and runs
					// synchronously even though asynchronous creation was requested.
					if (((TIGTransaction) transaction).has(TransactionProperties.CACHE_POPULATION))
					{
						// within a cache population transaction the index is
						// created synchronously without population
						creator.disablePopulate();
						creator.setSynchronous(true);
					}
				}
				creator.mustCreateSession(true);
				Server.getInstance().getTransactionManager()
					.getTransaction().registerSynchronization(creator);
			}
		}
		catch (Exception e)
		{
			throw new TLException(e);
		}

		return XSBoolean.TRUE;
	}

	/**
	 * Always returns true.
	 */
	private static boolean validateFilterPattern(CharArrayReference filter) {
		return true;
	}

	/**
	 * Per-call context created by begin; it carries the query runtime and the function name, which
	 * is quoted in unknown-language errors.
	 */
	private static final class SessionContext {
		private final QueryRuntime m_queryRuntime;
		private final String m_lexicalValueOfExpression;

		private SessionContext(QueryRuntime queryRuntime,
				String lexicalValueOfExpression) {
			super();
			m_queryRuntime = queryRuntime;
			m_lexicalValueOfExpression = lexicalValueOfExpression;
		}

		public QueryRuntime getQueryRuntime() {
			return m_queryRuntime;
		}

		public String getLexicalValueOfExpression() {
			return m_lexicalValueOfExpression;
		}
	}
}
