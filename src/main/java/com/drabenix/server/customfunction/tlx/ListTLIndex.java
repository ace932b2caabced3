/*
 * Reports the native index status of node definitions in the collection named by a URI. It covers
 * either the one element or attribute at a given full path or, when no path was supplied, every
 * definition in the collection. addStringParameter stores the URI at index 0 and a normalized path
 * at index 1. execute locks and reloads the collection, gathers one TLIndexEntry per indexed
 * definition into a TLIndexList, and hands that list to ServerIndexListProvider to write into the
 * result sequence. Namespace URIs in paths are replaced by prefixes, taken from the query's prefix
 * mapping or generated as ns1, ns2 and so on.
 */
package com.drabenix.server.customfunction.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.error.server.NodeDefinitionNotFoundException;
import com.drabenix.error.server.NodeNotNativeException;
import com.drabenix.server.ServerIndexListProvider;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.dsa.tlx.TLXNodeDefinition;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.index.Index;
import com.drabenix.server.index.TLIndexEntry;
import com.drabenix.server.index.TLIndexList;
import com.drabenix.server.io.NoSetCompleteOutputSequenceDecorator;
import com.drabenix.server.lock.ExclusiveCollectionLock;
import com.drabenix.server.lock.Lock;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;

import java.util.Iterator;

/**
 * <code>ListTLIndex</code>
 */
public class ListTLIndex
	extends PathedIndexCustomFunction
{
	
	private String m_collectionUriParameter = null;
	
	private String m_nodeFullPath = null;
		
	/**
	 * Numbers generated prefixes. It only grows and is never reset, so numbering continues across
	 * executions on the same instance.
	 */
	private int m_generatedPrefixesCounter = 1;
	private static final String DEFAULT_GENERATED_PREFIX_NAME = "ns";

	/**
	 * @see com.drabenix.server.customfunction.CustomFunction#addStringParameter(QueryRuntime,int,java.lang.String)
	 */
	public void addStringParameter(
		QueryRuntime queryRuntime,
		int parameterIndex,
		String parameterValue)
		throws TLException
	{		
		// Index 0 is the URI and index 1 the path, which is normalized on arrival. With the
		// one-argument form the path stays null, and execute lists every definition.
		if (parameterIndex == 0)
			m_collectionUriParameter = parameterValue;
		else
		if (parameterIndex == 1)
			m_nodeFullPath = normalizeFullPath(queryRuntime, parameterValue);
		else
		{
			CustomFunctionException ex = new CustomFunctionException();
			ex.setArguments("A String is not accepted as parameter " + parameterIndex);
			throw ex;
		}
	}
	
	/**
	 * @see com.drabenix.server.customfunction.CustomFunction#execute(QueryRuntime,com.drabenix.xml.io.OutputSequence)
	 */
	public void execute(
		QueryRuntime queryRuntime,
		OutputSequence resultSequence)
		throws TLException
	{
		Lock lock = null;
		try
		{
			InternalEntryId internalEntryId =
				getInternalEntryIdFromGivenUriString(
					queryRuntime,
					m_collectionUriParameter);
			
			// Collections that do not fully support indexing produce no output at all, not even a
			// completed empty sequence. This check happens before any lock is taken, so the
			// finally block has nothing to release.
			if (!XQueryFeatureSupport.isFullySupported(
					ServerRuntime.getInstance().getQueriable(
							new CharString(m_collectionUriParameter)),
					XQueryFeatures.SUPPORT_INDEX))
			{
				return;
			}

			Collection collection =
				CollectionInstanceFactory.getCollection(
					internalEntryId.getCollectionId());

			TLIndexList indexList = new TLIndexList();
			
			// Held in the outer variable so the finally block can release it however execute ends.
			lock = new ExclusiveCollectionLock(
					(CollectionId)collection.getCollectionId());
			lock.acquire();			
			collection.reload(queryRuntime);
			
			NodeDefinitionList nodeDefinitionList =
				collection.getNodeDefinitionList();		
			
			// A path selects exactly one definition, looked up as an attribute or an element
			// according to pathIsAttributeNode; without a path every definition is visited.
			if (m_nodeFullPath != null)
			{
				TLXNodeDefinition nodeDefinition;			
				if (pathIsAttributeNode(m_nodeFullPath))
					nodeDefinition = (TLXNodeDefinition)
						nodeDefinitionList.get(m_nodeFullPath, NodeTypeType.ATTRIBUTE);
				else
					nodeDefinition = (TLXNodeDefinition)
						nodeDefinitionList.get(m_nodeFullPath, NodeTypeType.ELEMENT);				
				
				addIndexEntry(queryRuntime, indexList, nodeDefinition);
			} else
			{						
				// Each definition is cast to TLXNodeDefinition, so a single non-native one ends
				// the whole listing with NodeNotNativeException.
				for (Iterator i = nodeDefinitionList.iterator(); i.hasNext(); )
				{					
					TLXNodeDefinition nodeDefinition = (TLXNodeDefinition)i.next();
					addIndexEntry(queryRuntime, indexList, nodeDefinition);								
				}
			}		

		// The provider writes the gathered entries through a decorator around resultSequence, and
		// the sequence itself is completed once, on the next line.
		new ServerIndexListProvider(indexList,m_collectionUriParameter).provide(null, new NoSetCompleteOutputSequenceDecorator(resultSequence));
		
		resultSequence.setComplete();

		}
		catch (NodeDefinitionNotFoundException e)
		{
			CustomFunctionException ex = new CustomFunctionException();
			ex.setArguments("No element or attribute found with path: " + m_nodeFullPath);
			
			throw ex;
		}
		catch (ClassCastException cce) {
            throw new NodeNotNativeException();
        }
		catch (TLException e)
		{
			InternalTransactionHandler.getInstance().rollback();
			throw e;
		}
		catch (Throwable t)
		{
			throw new TLException(t);		
		}
		finally
		{
			// Clearing the path makes a later one-argument call on this instance list all
			// definitions instead of reusing the old path; the URI is not cleared.
			m_nodeFullPath = null;
			if (lock != null) lock.release();
		}
	}
	
	/**
	 * Adds an entry only when the definition's native index reports isIndexed, so unindexed nodes
	 * are left out of the list.
	 */
	private void addIndexEntry(QueryRuntime queryRuntime, TLIndexList indexList, TLXNodeDefinition nodeDefinition)
		throws TLException
	{
		Index nativeIndex = nodeDefinition.getIndex();
		
		if (nativeIndex.isIndexed())
		{						
			String namespace = nodeDefinition.getNamespaceUri();
			String nodePath = nodeDefinition.getFullPath();			
			TLXIndexNodePath path = null;
    							
			if (namespace != null && namespace.length() > 0)
			{
				// The prefix is the text after the last '{' in the namespace. When the namespace
				// has no '{', lastIndexOf gives -1, so the substring starts at 0 and the prefix is
				// the whole namespace.
				String prefix = namespace.substring(namespace.lastIndexOf('{')+1);
				path = new TLXIndexNodePath();
				// String.replace swaps every occurrence of the namespace in the path, not just the
				// first.
				path.setFullPath(nodePath.replace(namespace, prefix));
    			path.insertNamespace(new CharString(prefix), new CharString(namespace));
			} else
			{				
				// When the definition has no namespace, any {uri} groups inside the path are
				// rewritten one by one.
				path = substituteUserDefinedPrefix(queryRuntime, nodePath);    							
			} 
			// Each entry holds the prefixed path, the index status as text, and the local name of
			// the definition's schema type.
			indexList.add(new TLIndexEntry(path, 
					nativeIndex.getIndexStatus().toString(),
					nodeDefinition.getSchemaType().getQName().getLocalName().toString()));					
		}
	}
	
	/**
	 * Rewrites each {uri} in a full path as prefix: and records every prefix and URI pair in the
	 * returned path object. For example, '/{urn:a}book/{urn:a}title' with urn:a mapped to 'a'
	 * becomes '/a:book/a:title'. With no mapping, each occurrence calls generatePrefix, giving
	 * '/ns1:book/ns2:title' on a fresh instance.
	 */
	private TLXIndexNodePath substituteUserDefinedPrefix(
		QueryRuntime queryRuntime, String nodeFullPath)
	{		
		TLXIndexNodePath path = new TLXIndexNodePath();
		UnsyncStringBuffer newPath = new UnsyncStringBuffer();
		
		int startTagIndex = 0;
		int endTagIndex = 0;
		int i = 0;
		// startTagIndex always marks the first character not yet copied into newPath.
		while ((i = nodeFullPath.indexOf('{', startTagIndex)) != -1)
		{
			newPath.append(nodeFullPath.substring(startTagIndex, i));
			
			startTagIndex = i + 1;
			endTagIndex = nodeFullPath.indexOf('}', startTagIndex);
			
			// A '{' with no closing '}' is dropped and scanning resumes after it, so '/{abc'
			// becomes '/abc'.
			if (endTagIndex != -1)
			{
				String namespace =
					nodeFullPath.substring(startTagIndex, endTagIndex);
				CharArrayReference prefixRef = queryRuntime.getPrefixMapping().resolveReverse(new CharString(namespace), false);
				
				// Falls back to a generated prefix only when the query's prefix mapping has no
				// prefix for this namespace.
				String prefix = prefixRef != null ? prefixRef.toString() : generatePrefix();					
				path.insertNamespace(new CharString(prefix), new CharString(namespace));				
				newPath.append(prefix + ':');					
						
				startTagIndex = endTagIndex +1;
			} else
			{
				//if unable to find the namespace between braces 
				//continue processing from the following char
				startTagIndex = i + 1;
			}
		}			
		// Copies the text after the last processed brace, or the whole path when it contains no
		// '{'.
		newPath.append(nodeFullPath.substring(startTagIndex));
				
		path.setFullPath(newPath.toString());
		
		return path;
	}
	
	/**
	 * Produces 'ns' followed by the counter value and then increments the counter, so the first
	 * call on an instance gives 'ns1' and the next 'ns2'.
	 */
	private String generatePrefix()
	{		
		UnsyncStringBuffer newPrefix = new UnsyncStringBuffer(DEFAULT_GENERATED_PREFIX_NAME);
		newPrefix.append(m_generatedPrefixesCounter++);
		return newPrefix.toString();			
	}
}
