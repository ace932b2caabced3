/*
 * Exposes the server configuration as an eager output sequence. provide builds a
 * ServerConfigurationObject and serializes it into the target, while lazy next and getDocumentURI
 * throw UnsupportedOperationException.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.server.configuration.ServerConfigurationObject;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceProvider;

/**
 * Provides the server configuration as an output sequence.
 */
public class ServerProvider implements OutputSequenceProvider
{
  public boolean isAggregated()
  {
    return true;
  }
	
	public boolean next(QueryRuntime runtime)
    throws TLException
  {
    // non-lazy support only
    throw new UnsupportedOperationException();
  }
  
  public CharArrayReference getDocumentURI()
    throws TLException
  {
    throw new UnsupportedOperationException();
  }
  
  public void release()
    throws TLException
  {
  }
  
		/**
		 * Nothing is cached between calls; each call serializes a newly constructed configuration
		 * object.
		 */
		public void provide(QueryRuntime runtime, OutputSequence out) throws TLException
		{
	ServerConfigurationObject configuration = new ServerConfigurationObject();
	configuration.serialize(out);

		}
}
