package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTConsumer;
import com.drabenix.xquery.metadata.NodeLocation;
import com.drabenix.xquery.semantic.SemanticConsumer;
import com.drabenix.xquery.semantic.SemanticModel;

/**
 * Maps the structure of documents (which it receives as OutputSequence events) to the text that is
 * indexed and the meaning reported, feeding an FTConsumer.
 */
public interface FullTextModel {
	/** The document property naming the custom model (FullTextModelFactory id) of a document. */
	QName CUSTOM = new QName(Namespaces.TIG_URI, "full-text-model");

	/** Reports only meaning, to the consumer. */
	void initialize(QueryRuntime runtime, SemanticConsumer consumer) throws TLException;

	/** Reports text and meaning to the consumer. */
	void initialize(QueryRuntime runtime, FTConsumer consumer) throws TLException;

	/** Readies the model for another document. */
	void refresh();

	/** Whether the model can stand for models of that kind. */
	boolean isCompatibleWith(Class<? extends SemanticModel> kind);

	/** Whether the model needs more of the document before it reports. */
	boolean isMoreDataRequired();

	boolean hasQualityInformation();

	/** Tells the model its quality information is used. */
	void usingQualityInformation();

	/** Whether the model knows where the current node is. */
	boolean hasLocationInfo();

	/** The location of the current node, or null. */
	NodeLocation getLocationInfo();
}
