/*
 * Base for filters that keep an input and output stream and can run on the caller's thread or on a
 * thread of their own. run() is the thread entry point: it calls runSynchronous() and logs
 * failures instead of passing them on, since Runnable.run cannot throw checked exceptions.
 * runAsynchronous() starts a thread on this object and keeps it, so that join() can later wait for
 * that run to finish.
 */
package com.drabenix.server.database.filters;

import com.drabenix.error.server.FilterOperationFailedException;
import com.drabenix.error.server.FilterThreadFailedException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.exception.ApplicationException;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractFilter implements Filter
{
  private InputStream m_inputStream;
  private OutputStream m_outputStream;
  private Thread m_asyncThread = null;
  
  public AbstractFilter()
  {
    this(null);
  }

  public AbstractFilter(InputStream in)
  {
    m_inputStream = in;
  }

  public final InputStream getInputStream()
  {
    return m_inputStream;
  }

  public final OutputStream getOutputStream()
  {
    return m_outputStream;
  }

  public final void run()
  {
    try
    {
      runSynchronous();
    }
    catch(FilterOperationFailedException e)
    {
      TraceLogMessage.error(e);
    }
    catch(ApplicationException e)
    {
      TraceLogMessage.error(e);
    }
  }
  
  public void runAsynchronous()
    throws FilterOperationFailedException, FilterThreadFailedException, ApplicationException
  {
    m_asyncThread = new Thread(this);
    m_asyncThread.start();
  }

  public final void setOutputStream(OutputStream out)
  {
    m_outputStream = out;
  }
  
  public final void setInputStream(InputStream in)
  {
    m_inputStream = in;
  }
  
  public void join()
    throws InterruptedException
  {
    // Returns at once when no asynchronous run was started or its thread has already ended.
    if( ( m_asyncThread != null ) && m_asyncThread.isAlive() ) 
    {
      m_asyncThread.join();
    }
  }
}
