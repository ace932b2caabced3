/*
 * Turns each URI of a classpath into a concrete path by substituting a "${name}" placeholder with
 * that path alias's path. Resolved names are kept in the inherited lookup map, so each name goes
 * through the alias factory only once per resolver.
 */
package com.drabenix.server.pathalias;

import com.drabenix.error.TLException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.PathAliasLookupException;
import com.drabenix.server.dataobjects.Classpath;
import com.drabenix.server.names.PathAliasName;
import com.drabenix.server.names.PathAliasNameInstanceFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class PathAliasInstanceResolver extends AbstractPathResolver {
    protected Classpath m_classpath;

    protected PathAliasInstanceResolver() {
        super();
    }

    public PathAliasInstanceResolver(Classpath classpath) {
        super();
        m_classpath = classpath;
    }

    @Override
    public List resolve()
	throws TLException {
	List actualPathList = new ArrayList();

	if (m_classpath != null && m_classpath.getUriCount() > 0) {
	    Enumeration uriList = m_classpath.enumerateUri();
	    
	    while (uriList.hasMoreElements()) {
		String pathAliasUri = uriList.nextElement().toString();
		actualPathList.add(getActualPathFromPathAlias(pathAliasUri));
	    }
	}

	return actualPathList;
    }

    /**
     * Only the last "${" and the last "}" are used, so at most one placeholder is replaced. For
     * example, "a${ lib }/x" gives start 1 and end 8, and the name " lib " is trimmed to "lib".
     * The result is "a" plus lib's path plus "/x". Without a placeholder the URI is returned
     * unchanged.
     */
    private String getActualPathFromPathAlias(String pathAliasUri) 
        throws com.drabenix.error.TLException {
	int startIndex = pathAliasUri.lastIndexOf("${");
	int endIndex = pathAliasUri.lastIndexOf('}');
	String actualPathFromPathAlias = pathAliasUri;
	
	if (startIndex >= 0 && endIndex > 0) {
	    String pathAliasName = pathAliasUri.substring(
	            startIndex + "${".length(), endIndex).trim();
	    String pathAliasInstance = getResolvedPath(pathAliasName);
	    
	    StringBuffer path = new StringBuffer(pathAliasUri.substring(0,  
		    startIndex)).append(pathAliasInstance).append(pathAliasUri.substring(
			    endIndex + 1));
	    actualPathFromPathAlias = path.toString();
	}
	
	return actualPathFromPathAlias;
    }
    
    /**
     * Returns the cached path when the name is in the lookup map. Otherwise it resolves name to
     * alias to path, stores the result, and wraps name or lookup failures in TLException.
     */
    protected String getResolvedPath(String pathAliasNameUri)
	throws com.drabenix.error.TLException {
	String pathInstanceUri;
	
	if (m_optimizedLookupMap.containsKey(pathAliasNameUri)) {
	    pathInstanceUri = m_optimizedLookupMap.get(pathAliasNameUri).toString();
	}
	else {
	    try {
		PathAliasName pathAliasName = 
		    PathAliasNameInstanceFactory.getInstance().getName(pathAliasNameUri);
		PathAlias pathAlias = 
		    PathAliasInstanceFactory.getInstance().getPathAlias(pathAliasName);
		pathInstanceUri = pathAlias.getPath();
		m_optimizedLookupMap.put(pathAliasNameUri, pathInstanceUri);
	    } catch (NameCreationException e) {
		throw new com.drabenix.error.TLException(e);
	    } catch (PathAliasLookupException e) {
		throw new com.drabenix.error.TLException(e);
	    }
	}
	
	return pathInstanceUri;
    }
}
