/*
 * Streams a document's elements, attributes and text into a full-text consumer while raising
 * semantic events (title, author, subject, hyperlink and user properties), as a collection's
 * SemanticModel maps them. build turns the model's mappings into two integer-keyed tables, one for
 * elements and one for attributes, keyed by parent and node name. One of the initialize methods
 * must run first, because it sets the consumers the store methods call. storeElementImpl looks up
 * each element, sets the ignore and buffering flags and notifies the consumers. getUserObject
 * saves those flags in a pooled State per element, and endElement uses that State to emit buffered
 * text and restore the parent's ignore flag.
 */
package com.drabenix.server.semantic;

import com.drabenix.error.TLException;
import com.drabenix.server.dataobjects.Parent;
import com.drabenix.server.dataobjects.SemanticMapping;
import com.drabenix.server.dataobjects.SemanticModel;
import com.drabenix.server.dataobjects.types.NodeType;
import com.drabenix.server.dataobjects.types.SemanticType;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.Pair;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.StackOutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.fulltext.FTConsumer;
import com.drabenix.xquery.fulltext.NullFTConsumer;
import com.drabenix.xquery.fulltext.model.FullTextModel;
import com.drabenix.xquery.fulltext.quality.FTQualityModel;
import com.drabenix.xquery.metadata.NodeLocation;
import com.drabenix.xquery.semantic.Concepts;
import com.drabenix.xquery.semantic.FullTextConcepts;
import com.drabenix.xquery.semantic.SemanticConsumer;
import com.drabenix.xquery.semantic.SemanticInfo;
import com.drabenix.xquery.streaming.parser.text.DefaultTextModel;
import com.drabenix.xquery.streaming.parser.text.TextModel;
import com.drabenix.xquery.web.Hyperlink;
import com.drabenix.xquery.web.WebConcepts;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-text model integrated with the semantic details specified in the {@link SemanticModel} view.
 * 
 */
public class DynamicSemanticModel extends StackOutputSequence<DynamicSemanticModel.State>
		implements
			FullTextModel
{
	/**
	 * The feature registered for this dynamic full-text model.
	 */
	public static final QName FEATURE = XQueryFeatures.register(
			"http://www.rainingdata.com/TigerLogic/namespaces/tig",
			"dynamic-full-text-model"
	);
	
	/**
	 * A property of the document.
	 */
	public static final SemanticInfo PROPERTY = SemanticInfo.getInstance(
			"http://www.tigerlogic.com/namespaces/xdms/",
			"property",
			"A user-facing property of the document.",
			Property.class
	);
	
	/**
	 * The runtime whose name table built the two tables; build rebuilds only when it is given a
	 * different runtime.
	 */
	private QueryRuntime						m_queryRuntime;
	private final SemanticModel					m_semanticModel;
	/**
	 * Each value pairs the mapping's label with its semantic properties in mapping order, keyed by
	 * hash(parent, name) for parented mappings or by the name's unique id otherwise.
	 */
	private final IntObjectMap<Pair<CharArrayReference,List<SemanticInfo>>>	
												m_elements;
	private final IntObjectMap<Pair<CharArrayReference,List<SemanticInfo>>>	
												m_attributes;

	
	/**
	 * Properties of the element just started, or null if it is unmapped; getUserObject copies them
	 * into that element's State for endElement.
	 */
	private List<SemanticInfo>					m_current;
	/**
	 * Entry for the attribute whose pieces are arriving; it is looked up at the first piece and
	 * cleared after the last.
	 */
	private Pair<CharArrayReference,List<SemanticInfo>>
												m_currentForAttribute;
	/**
	 * A single instance is reused for every property event, so each new property element or
	 * attribute overwrites the fields the consumer last received.
	 */
	private final Property						m_property;
	private SemanticConsumer					m_semanticConsumer;
	private FTConsumer							m_ftConsumer;
	/**
	 * True while element text is also appended to m_buffer for a title, author, subject, property
	 * or hyperlink; endElement clears it when it flushes.
	 */
	private boolean								m_isBuffering;
	private boolean								m_isBufferingAttr;
	private final UnsyncStringBuffer			m_buffer;
	private final UnsyncStringBuffer			m_attrBuffer;
	private final Hyperlink						m_hyperlink;
	/**
	 * When true, text is not passed to the full-text consumer; refresh sets it, so text stays
	 * ignored until a plain-text, sentence, paragraph or full-text element.
	 */
	private boolean								m_ignore;
	private TextModel							m_textModel;
	
	/**
	 * Pool of State objects: endElement pushes them back and getUserObject reuses them, so a new
	 * State is made only when the pool is empty.
	 */
	private final Stack<State>					m_free;
	
	/**
	 * Maintain the state of the application for the given model.
	 */
	public static class State
	{
		/**
		 * Properties of the element owning this State and the ignore flag copied when it was
		 * created; endElement reads both.
		 */
		private List<SemanticInfo>				m_properties;
		private boolean							m_ignore;
	}
	
	/**
	 * A user-property passed on streaming semantic model.
	 */
	public static class Property
	{
		private QName							m_name;
		private CharArrayReference				m_label;
		private CharArrayReference				m_data;
		
		/**
		 * @return		the QName of the node that contains this property.
		 */
		public final QName getElementName()
		{
			return m_name;
		}
		/**
		 * @return		the property label.
		 */
		public final CharArrayReference getLabel()
		{
			return m_label;
		}
		/**
		 * @return		the data of the property.
		 */
		public final CharArrayReference getData()
		{
			return m_data;
		}
	}
	
	/**
	 * @param semanticModel		a non-null {@link SemanticModel}.
	 */
	public DynamicSemanticModel(SemanticModel semanticModel)
	{
		super();
		assert (semanticModel != null);
		
		m_semanticModel = semanticModel;
		m_elements = new IntObjectMap<Pair<CharArrayReference,List<SemanticInfo>>>();
		m_attributes = new IntObjectMap<Pair<CharArrayReference,List<SemanticInfo>>>();
		m_buffer = new UnsyncStringBuffer();
		m_attrBuffer = new UnsyncStringBuffer();
		m_hyperlink = new Hyperlink();
		m_property = new Property();
		m_free = new Stack<State>();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void initialize(
			QueryRuntime 					runtime,
			SemanticConsumer 				consumer)
	{
		m_semanticConsumer = consumer;
		// Full-text events go to a NullFTConsumer here, so this caller receives only semantic
		// events.
		m_ftConsumer = NullFTConsumer.getInstance();
		build(runtime);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void refresh()
	{
		// Resets all per-document streaming state; ignore starts true, so only mapped text regions
		// reach the full-text consumer.
		m_current = null;
		m_currentForAttribute = null;
		m_ignore = true;
		m_isBuffering = false;
		m_isBufferingAttr = false;
		m_buffer.clear();
		m_attrBuffer.clear();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isCompatibleWith(Class<? extends com.drabenix.xquery.semantic.SemanticModel> clazz)
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void initialize(
			QueryRuntime 					runtime,
			FTConsumer 						consumer)
	{
		m_semanticConsumer = consumer;
		m_ftConsumer = consumer;
		build(runtime);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isMoreDataRequired()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasQualityInformation()
	{
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void usingQualityInformation()
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean hasLocationInfo()
	{
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public NodeLocation getLocationInfo()
	{
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void storeElementImpl(
			int 							nodeId,
			CharArrayReference 				prefix,
			QName 							type, 
			QName							name,
			int 							id,
			ElementAnnotation 				annotation,
			boolean 						isEmpty) throws TLException
	{
		// Cleared first so an unmapped element saves null properties in its State.
		m_current = null;
		
		// Local copies start from the enclosing state and are committed after the loop, so later
		// properties in the list win. For example, [IGNORED, PLAIN_TEXT] ends with ignore false
		// but still no word boundary.
		boolean wordBoundary = true, ignore = m_ignore, buffer = m_isBuffering;
		
		// Tries the key that combines type and name first, then the name alone.
		Pair<CharArrayReference,List<SemanticInfo>> entry = get(m_elements, type, name);
		if (entry != null)
		{
			List<SemanticInfo> properties = entry.getB();
			for (SemanticInfo property : properties)
			{
				if (property == FullTextConcepts.PLAIN_TEXT)
				{
					ignore = false;
					
					if (m_textModel == null)
					{
						// Created once, at the first plain-text element, and kept across
						// refreshes.
						m_textModel = new DefaultTextModel(true);
					}
					
					m_ftConsumer.beginPlainText(null, null);
				}
				else
				if (property == FullTextConcepts.IGNORED)
				{
					ignore = true;
					wordBoundary = false;
				}
				else
				if (property == FullTextConcepts.SENTENCE_BOUNDARY || property == FullTextConcepts.PARAGRAPH_BOUNDARY)
				{
					ignore = false;
					m_ftConsumer.markParagraphBoundary(false, null);
					wordBoundary = false;
				}
				else
				if (property == FullTextConcepts.FORMATTING)
				{
					wordBoundary = false;
					// Formatting undoes ignore and buffer changes made by earlier properties in
					// this list and suppresses the word boundary, so inline markup does not split
					// words.
					ignore = m_ignore;
					buffer = m_isBuffering;
				}
				else
				if (m_semanticConsumer.isOfInterest(property))
				{
					// watch for important stuff
					if (property == WebConcepts.HYPERLINK)
					{
						m_hyperlink.reset();
						m_semanticConsumer.onSemanticInfo(WebConcepts.HYPERLINK_BEGIN, m_hyperlink);
						
						// Text inside the hyperlink is buffered; endElement discards it without
						// emitting anything.
						buffer = true;
					}
					else
					if (property == Concepts.TITLE || property == Concepts.AUTHOR || property == Concepts.SUBJECT || property == PROPERTY)
					{
						// Only name and label are known now; endElement fills the data from the
						// buffered text.
						m_property.m_name = name;
						m_property.m_label = entry.getA();
						buffer = true;
					}
				}
			}
			
			m_current = properties;
		}
		
		m_ignore = ignore;
		// Emitted for unmapped elements and for mapped ones whose properties never cleared it.
		if (wordBoundary)
		{
			m_ftConsumer.markWordBoundary();
		}
		m_isBuffering = buffer;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void storeAttribute(
			int 							nodeId,
			CharArrayReference 				prefix,
			QName 							name, 
			CharArrayReference 				data, 
			int 							id,
			TypeAnnotation 					annotation,
			AttributeMarkup 				markup,
			boolean 						last) throws TLException
	{
		if (m_currentForAttribute == null)
		{
			// getParentName gives the enclosing element used as the parent part of the key; the
			// lookup runs once per attribute, not once per piece.
			m_currentForAttribute = get(m_attributes, getParentName(), name);
			m_isBufferingAttr = false;
			
			if (m_currentForAttribute != null)
			{
				List<SemanticInfo> properties = m_currentForAttribute.getB();
				for (SemanticInfo property : properties)
				{
					// Buffering is needed if any mapped property interests the consumer; otherwise
					// the pieces are dropped.
					m_isBufferingAttr |= m_semanticConsumer.isOfInterest(property);
				}
			}
		}
		
		if (m_isBufferingAttr)
		{
			if (last)
			{
				CharArrayReference cdata;
				// Earlier pieces were collected in m_attrBuffer, so the final piece is appended to
				// them. A value delivered in one piece is used as is.
				if (m_attrBuffer.length() > 0)
				{
					cdata = m_attrBuffer.append(data);
				}
				else
				{
					cdata = data;
				}
				
				List<SemanticInfo> properties = m_currentForAttribute.getB();
				for (SemanticInfo property : properties)
				{
					if (property == PROPERTY)
					{
						m_property.m_name = name;
						m_property.m_label = m_currentForAttribute.getA(); 
						m_property.m_data = cdata.copy(true);
						m_semanticConsumer.onSemanticInfo(property, m_property);
					}
					else
					if (property == Concepts.TITLE || property == Concepts.AUTHOR || property == Concepts.SUBJECT)
					{
						m_semanticConsumer.onSemanticInfo(property, cdata.copy(true));
					}
					else
					if (property == WebConcepts.HYPERLINK)
					{
						m_hyperlink.reset();
						// An attribute hyperlink is complete at once, so it emits HYPERLINK with
						// the URL, whereas a hyperlink element emits HYPERLINK_BEGIN.
						m_hyperlink.setURL(cdata);
						m_semanticConsumer.onSemanticInfo(WebConcepts.HYPERLINK, m_hyperlink);
					}
				}
				
				// Cleared so the next attribute does its own lookup.
				m_currentForAttribute = null;
				m_isBufferingAttr = false;
				m_attrBuffer.clear();
			}
			else
			{
				m_attrBuffer.append(data);
			}
		}
		else
		if (last)
		{
			// Cleared on the last piece so the next attribute is looked up afresh.
			m_currentForAttribute = null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void storeTextImpl(
			int 							nodeId,
			CharArrayReference 				data, 
			int 							count,
			boolean 						last) throws TLException
	{
		// Indexing and buffering are independent, so title or property text is still captured
		// inside an ignored region.
		if (!m_ignore)
		{
			m_ftConsumer.assign(data, FTQualityModel.Type.RAW_TEXT);
		}
		
		if (m_isBuffering)
		{
			m_buffer.append(data);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void storeCDataImpl(
			int 							nodeId,
			CharArrayReference 				data, 
			int 							count,
			boolean 						last) throws TLException
	{
		// CDATA takes the same path as ordinary text.
		storeTextImpl(nodeId, data, count, last);
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected State getUserObject(QName name, State parent)
	{
		State state;
		if (m_free.isEmpty())
		{
			state = new State();
		}
		else
		{
			state = m_free.pop();
		}
		
		// Takes the flags as they stand when called, after storeElementImpl has set m_current for
		// the element.
		state.m_ignore = m_ignore;
		state.m_properties = m_current;
		return state;
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void endElement(QName name, State parent, State state) throws TLException
	{
		// Set when this element consumed the buffer, either by emitting it or by ending a
		// hyperlink; the buffer is then cleared below.
		boolean flush = false;
		
		if (state != null)
		{
			if (state.m_properties != null)
			{
				for (SemanticInfo info : state.m_properties)
				{
					if (info == FullTextConcepts.PLAIN_TEXT)
					{
						m_ftConsumer.endPlainText();
					}
					else
					if (info == PROPERTY)
					{
						// Drops the separator space added after the last child. For example,
						// <t><b>A</b></t> buffers "A " when b ends, which is emitted as "A".
						if (m_buffer.length() > 0 && m_buffer.charAt(m_buffer.length() - 1) == ' ')
						{
							m_buffer.deleteLastChar();
						}
						m_property.m_data = m_buffer.copy(true);
						flush = true;
								
						m_semanticConsumer.onSemanticInfo(info, m_property);
					}
					else
					if (info == Concepts.TITLE || info == Concepts.AUTHOR || info == Concepts.SUBJECT)
					{
						flush = true;
						
						if (m_buffer.length() > 0 && m_buffer.charAt(m_buffer.length() - 1) == ' ')
						{
							m_buffer.deleteLastChar();
						}
						m_semanticConsumer.onSemanticInfo(info, m_buffer.copy(true));
					}
					else
					if (info == WebConcepts.HYPERLINK)
					{
						flush = true;
					}
					else
					if (info == FullTextConcepts.IGNORED)
					{
						// Overwritten below by the parent's saved flag whenever a parent State
						// exists.
						m_ignore = false;
					}
				}
			}
			
			// Returned to the pool only after all its properties have been handled.
			m_free.push(state);
		}
		
		if (parent != null)
		{
			// Restores the parent's ignore flag, undoing plain-text or ignored settings made by
			// this element.
			m_ignore = parent.m_ignore;
		}
		
		if (flush)
		{
			m_buffer.clear();
			m_isBuffering = false;
		}
		else
		if (m_isBuffering && m_buffer.length() > 0)
		{
			// insert a space if necessary
			char prev = m_buffer.charAt(m_buffer.length() - 1);
			// Separates text of adjacent elements, so <b>A</b><b>B</b> buffers "A B" instead of
			// "AB".
			if (prev != ' ' && prev != '\t')
			{
				m_buffer.append(' ');
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean isCompatibleWith(SemanticModel model)
	{
		// map and unmap raise the model's version on every change, so a model built from an
		// earlier version is incompatible.
		return (model.getVersion() == m_semanticModel.getVersion());
	}

	/**
	 * @param runtime		a non-null {@link QueryRuntime}.
	 */
	private void build(QueryRuntime runtime)
	{
		// Rebuilt only for a new runtime because keys depend on QName unique ids from that
		// runtime's name table.
		if (m_queryRuntime != runtime)
		{
			m_queryRuntime = runtime;
			m_elements.clear();
			m_attributes.clear();
			
			QNameTable table = runtime.getNameTable();
			for (SemanticMapping mapping : m_semanticModel.getMapping())
			{
				String namespace = mapping.getNamespace();
				// An empty namespace is treated as no namespace, so the name-table lookup matches
				// unqualified names.
				if (Strings.lengthOf(namespace) == 0)
				{
					namespace = null;
				}
				
				QName name = table.get(namespace, mapping.getName()),
					  type;
				
				Parent parent = mapping.getParent();
				int id;
				// A root parent uses a null type, giving the key -1 << 16 combined with the name;
				// a named parent combines both ids; no parent keys by the name id alone, which get
				// also tries as a fallback.
				if (parent != null) 
				{
					if (parent.getIsRoot())
					{
						id = hash(null, name);
					}
					else
					{
						type = table.get(parent.getNamespace(), parent.getLocalName());
						id = hash(type, name);
					}
				}
				else
				{
					 id = name.getUniqueId();
				}
				
				for (SemanticType property : mapping.getProperty())
				{
					// MAPPED is indexed by the semantic type's number.
					SemanticInfo info = MAPPED[property.getType()];
					
					IntObjectMap<Pair<CharArrayReference,List<SemanticInfo>>> map;
					if (mapping.getType() == NodeType.ELEMENT)
					{
						map = m_elements;
					}
					else
					{
						map = m_attributes;
					}
					
					// Properties that share a key go into one list, and its label comes from the
					// first mapping that created the entry.
					Pair<CharArrayReference,List<SemanticInfo>> entry = map.get(id);
					if (entry == null)
					{
						entry = new Pair<CharArrayReference,List<SemanticInfo>>(getLabel(mapping), new ArrayList<SemanticInfo>());
						map.put(id, entry);
					}
					
					entry.getB().add(info);
				}
			}
		}
	}
	
	private static CharArrayReference getLabel(SemanticMapping mapping)
	{
		return new CharString(mapping.getLabel() != null ? mapping.getLabel() : mapping.getName());
	}
		
	private static int hash(QName type, QName element)
	{
		// Type id shifted left 16 bits, ORed with the element id. For example, type 3 and element
		// 5 give 196613; a null type uses -1 for the upper part.
		return ((type != null ? type.getUniqueId() : -1) << 16) | element.getUniqueId();
	}
	
	private static Pair<CharArrayReference, List<SemanticInfo>> get(
			IntObjectMap<Pair<CharArrayReference,List<SemanticInfo>>> map,
			QName type, QName element)
	{
		// Falls back to the name-only key used by mappings that have no parent.
		int hash = hash(type, element);
		Pair<CharArrayReference,List<SemanticInfo>> info = map.get(hash);
		if (info == null)
		{
			info = map.get(element.getUniqueId());
		}
		return info;
	}
	
	private static final SemanticInfo[] MAPPED;
	static
	{
		// The array has one slot per semantic type listed below; "full-text" and "paragraph" both
		// map to a paragraph boundary.
		MAPPED = new SemanticInfo[11]; 
		MAPPED[SemanticType.valueOf("full-text").getType()] 		= FullTextConcepts.PARAGRAPH_BOUNDARY;
		MAPPED[SemanticType.valueOf("plain-text").getType()] 		= FullTextConcepts.PLAIN_TEXT;
		MAPPED[SemanticType.valueOf("ignored").getType()] 			= FullTextConcepts.IGNORED;
		MAPPED[SemanticType.valueOf("paragraph").getType()] 		= FullTextConcepts.PARAGRAPH_BOUNDARY;
		MAPPED[SemanticType.valueOf("sentence").getType()] 			= FullTextConcepts.SENTENCE_BOUNDARY;
		MAPPED[SemanticType.valueOf("formatting").getType()] 		= FullTextConcepts.FORMATTING;
		MAPPED[SemanticType.valueOf("author").getType()] 			= Concepts.AUTHOR;
		MAPPED[SemanticType.valueOf("title").getType()] 			= Concepts.TITLE;
		MAPPED[SemanticType.valueOf("subject").getType()] 			= Concepts.SUBJECT;
		MAPPED[SemanticType.valueOf("hyperlink").getType()] 		= WebConcepts.HYPERLINK;
		MAPPED[SemanticType.valueOf("property").getType()] 			= PROPERTY;
	}
}
