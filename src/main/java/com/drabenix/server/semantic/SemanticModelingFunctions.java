package com.drabenix.server.semantic;

import com.drabenix.error.TLException;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.TransactionAction;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.Parent;
import com.drabenix.server.dataobjects.SemanticMapping;
import com.drabenix.server.dataobjects.SemanticModel;
import com.drabenix.server.dataobjects.types.NodeType;
import com.drabenix.server.dataobjects.types.SemanticType;
import com.drabenix.util.Strings;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.streaming.parser.OutputSequenceContentHandler;

import java.io.IOException;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * Functions used to model the semantics of the document.
 * 
 */
public class SemanticModelingFunctions extends BuiltInModule
{
	private static final SemanticModelingFunctions  	INSTANCE = new SemanticModelingFunctions();
	
	private SemanticModelingFunctions()
	{
		super(
				"xdms:modules:semantic",
				SemanticModelingFunctions.class.getResourceAsStream("xdms_modules_semantic.xml")
			);
		// Each name is tied to the static method of the same name in this class.
		register("map", BuiltInModule.QUERY_RUNTIME_FACTORY);
		register("unmap", BuiltInModule.QUERY_RUNTIME_FACTORY);
		register("list", BuiltInModule.QUERY_RUNTIME_FACTORY);
	}
	
	/**
	 * @return	the singleton instance representation of this module.
	 */
	public static SemanticModelingFunctions getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * Map a particular element (and parent) to a particular semantic property.
	 * 
	 * @param context							an {@link QueryRuntime} object.
	 * @param collectionURI						a non-null {@link XSString}. 
	 * @param name								a non-null {@link XSQName} defining the name of the element.
	 * @param parent							a non-null {@link XSQName} defining the name of the parent element.
	 * @param property							a non-null {@link XSString} describing the property name to map against.
	 * @param isElement							a non-null {@link XSBoolean}.
	 * @param label								a {@link XSString}.
	 * @return									true if the operation is successful; false otherwise.
	 * @throws TLException						if the mapping property is invalid.
	 */
	public static XSBoolean map(
			final Object 						context, 
			final XSString						collectionURI,
			final XSQName 						name,
			final XSQName 						parent,
			XSString 							property,
			final XSBoolean						isElement,
			final XSString 						label
		) throws TLException
	{
		assert (context instanceof QueryRuntime);
		assert (collectionURI != null);
		assert (name != null && !name.isEmpty());
		assert (parent != null);
		assert (property != null && !property.isEmpty());
		assert (isElement != null && !isElement.isEmpty());
		assert (label != null);
		
		// An empty collection URI yields the empty sequence instead of true or false.
		if (!collectionURI.isEmpty())
		{
			final QueryRuntime queryRuntime = (QueryRuntime)context;
			final XSBoolean result = new XSBoolean(true);
			
			// receives the response from running the action.
			Action action = new Action()
			{
				public void doExecute() throws TLException
				{
					URI uri = new URI(queryRuntime, collectionURI);
					Collection collection = CollectionInstanceFactory.getCollection(queryRuntime, uri.getURI());
					SemanticModel model;
					
					SemanticModel original = collection.getCollectionDescriptor().getSemanticModel();
					if (original == null)
					{
						model = new SemanticModel();
						model.setVersion(1);
					}
					else
					{
						// The stored model is cloned and its version incremented so that models
						// built from the old version fail isCompatibleWith(SemanticModel) and are
						// rebuilt.
						model = (SemanticModel)original.clone();
						model.setVersion(model.getVersion() + 1);
					}
					
					final NodeType type;
					if (isElement.getBooleanValue())
					{
						type = NodeType.ELEMENT;
					}
					else
					{
						type = NodeType.ATTRIBUTE;
					}
					
					boolean found = false;
					SemanticMapping theMapping = null;
					
					// A mapping matches on name, node type and parent. An empty parent matches
					// only a mapping without a parent, and a non-empty parent matches only one
					// with an equal parent.
					procedure:
					for (SemanticMapping mapping : model.getMapping())
					{
						if (name.equals(mapping.getNamespace(), mapping.getName()))
						{
							if (mapping.getType() == type)
							{
								Parent other = mapping.getParent();
								if (other == null)
									found = parent.isEmpty();
								else
									found = (!parent.isEmpty() && parent.equals(other.getNamespace(), other.getLocalName()));
								
								if (found) 
								{
									theMapping = mapping;
									break procedure;
								}
							}
						}
					}	
					
					
					SemanticType semanticProperty;
					try
					{
						semanticProperty = SemanticType.valueOf(property.toString());
					}
					catch (IllegalArgumentException err)
					{
						// An unknown property name is reported with the list of valid names, and
						// the method returns false without saving.
						queryRuntime.error(
								DynamicException.argumentError(
										"property",
										"map()",
										property.toString(),
										Strings.join(SemanticType.enumerate(), ',')
									)
							);
						result.attach(false);
						return;
					}
					
					if (theMapping == null)
					{
						theMapping = new SemanticMapping();
						if (!parent.isEmpty())
						{
							Parent mappedParent = new Parent();
							mappedParent.setNamespace(parent.getNamespaceURI() != null ? parent.getNamespaceURI().toString() : null);
							mappedParent.setLocalName(parent.getLocalName().toString());
							theMapping.setParent(mappedParent);
						}
					}
					
					theMapping.setName(name.getLocalName().toString());
					theMapping.setNamespace(name.getNamespaceURI() != null ? name.getNamespaceURI().toString() : null);
					// For an existing mapping this adds to its properties rather than replacing
					// them.
					theMapping.addProperty(semanticProperty);
					theMapping.setType(type);
					// An empty label is stored as null, so DynamicSemanticModel falls back to the
					// element name.
					theMapping.setLabel(label.isEmpty() ? null : label.toString());
					
					// Only a new mapping is added. An existing one was changed in place inside the
					// cloned model.
					if (!found)
						model.addMapping(theMapping);
					
					collection.getCollectionDescriptor().setSemanticModel(model);
					collection.save(queryRuntime);
				}
			};
			Action transaction = new TransactionAction(action);
			transaction.execute();
			
			transaction.check();
			
			return result;
		}
		else
		{
			return XSBoolean.EMPTY;
		}
	}
	
	/**
	 * Unmap a particular element (and parent) from all properties.
	 * 
	 * @param context							an {@link QueryRuntime} object.
	 * @param collectionURI						a non-null {@link XSString}. 
	 * @param name								a non-null {@link XSQName} defining the name of the element.
	 * @param parent							a non-null {@link XSQName} defining the name of the parent element.
	 * @param isElement							a non-null {@link XSBoolean}.
	 * @return									true if the operation is successful; false otherwise.
	 * @throws TLException						if the operation fails.
	 */
	public static XSBoolean unmap(
			final Object 						context, 
			final XSString						collectionURI,
			final XSQName 						name,
			final XSQName 						parent,
			final XSBoolean						isElement
		) throws TLException
	{
		assert (context instanceof QueryRuntime);
		assert (collectionURI != null);
		assert (name != null && !name.isEmpty());
		assert (parent != null);
		assert (isElement != null && !isElement.isEmpty());
		
		if (!collectionURI.isEmpty())
		{
			final QueryRuntime queryRuntime = (QueryRuntime)context;
			final XSBoolean result = new XSBoolean(true);
			
			// receives the response from running the action.
			Action action = new Action()
			{
				public void doExecute() throws TLException
				{
					URI uri = new URI(queryRuntime, collectionURI);
					Collection collection = CollectionInstanceFactory.getCollection(queryRuntime, uri.getURI());
					SemanticModel model;
					
					SemanticModel original = collection.getCollectionDescriptor().getSemanticModel();
					if (original == null)
					{
						model = new SemanticModel();
						model.setVersion(1);
					}
					else
					{
						model = (SemanticModel)original.clone();
						model.setVersion(model.getVersion() + 1);
					}
					
					final NodeType type;
					if (isElement.getBooleanValue())
					{
						type = NodeType.ELEMENT;
					}
					else
					{
						type = NodeType.ATTRIBUTE;
					}
					
					SemanticMapping theMapping = null;
					procedure:
					for (SemanticMapping mapping : model.getMapping())
					{
						if (name.equals(mapping.getNamespace(), mapping.getName()))
						{
							if (mapping.getType() == type)
							{
								Parent other = mapping.getParent();
								boolean found; 
								if (parent.isEmpty())
								{
									found = (other == null);
								}
								else
								if (other != null)
								{
									found = parent.equals(other.getNamespace(), other.getLocalName());
								}
								else
								{
									found = false;
								}
								
								if (found) 
								{
									theMapping = mapping;
									break procedure;
								}
							}
						}
					}	
					
					// Nothing matched, so the method returns false and the collection is not
					// saved.
					if (theMapping == null)
					{
						result.attach(false);
						return;
					}
					
					// All properties of the mapping go with it, and the version was already bumped
					// above.
					model.removeMapping(theMapping);
					collection.getCollectionDescriptor().setSemanticModel(model);
					collection.save(queryRuntime);
				}
			};
			Action transaction = new TransactionAction(action);
			transaction.execute();
			
			transaction.check();
			
			return result;
		}
		else
		{
			return XSBoolean.EMPTY;
		}
	}
	
	/**
	 * List the semantic mapping definitions for the given collection.
	 * 
	 * @param context							an {@link QueryRuntime} object.
	 * @param sequence							a non-null {@link OutputSequence}.
	 * @param collectionURI						an {@link XSString}. 
	 * @return									sequence.
	 * @throws TLException						if the operation fails to list the mappings.
	 */
	public static OutputSequence list(Object context, OutputSequence sequence, XSString collectionURI) throws TLException
	{
		assert (context instanceof QueryRuntime);
		assert (sequence != null);
		assert (collectionURI != null);
		
		// An empty URI, or a collection with no semantic model, yields the sequence unchanged.
		if (!collectionURI.isEmpty())
		{
			QueryRuntime queryRuntime = (QueryRuntime)context;
			URI uri = new URI(queryRuntime, collectionURI);
			
			SemanticModel model = CollectionInstanceFactory.getCollection(queryRuntime, uri.getURI()).getCollectionDescriptor().getSemanticModel();
			if (model != null)
			{					
				try
				{
					model.marshal(new OutputSequenceContentHandler(queryRuntime, sequence, true, true));
				}
				catch (IOException err)
				{
					throw QueryIOException.streamError(err);
				}
				catch (ValidationException err)
				{
					assert false : "Since this derived from the database, it should remain 'valid'.";
					TraceLogMessage.error("Error occurred listing semantic model for " + uri + ".", err);
					throw QueryIOException.streamError(err);
				}
				catch (MarshalException err)
				{
					TraceLogMessage.error("Error occurred listing semantic model for " + uri + ".", err);
					throw QueryIOException.streamError(err);
				}
			}
		}
		
		return sequence;
	}
}
