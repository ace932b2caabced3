package com.drabenix.server.database.filters;

import com.drabenix.error.TLException;
import com.drabenix.error.server.FilterOperationFailedException;
import com.drabenix.error.server.FilterThreadFailedException;
import com.drabenix.util.exception.ApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extends Runnable so a filter can be handed to a Thread for asynchronous runs.
 */
public interface Filter
  extends Runnable
{
  /**
   * Stream into which data to be filtered is written.
   */
  public PipeOutputStream getPipeOutputStream()
    throws TLException;
  
  /**
   * Do synchronous filtering using the input and output streams
   * that have previously been set. This operation will not
   * return until the filter operation has completed.
   * @throws FilterOperationFailedException
   * @throws ApplicationException
   */
  public void runSynchronous()
    throws FilterOperationFailedException, ApplicationException;
  
  /**
   * Do asynchronous filtering using the input and output streams
   * that have previously been set.
   * @throws FilterOperationFailedException
   * @throws FilterThreadFailedException
   * @throws ApplicationException
   */
  public void runAsynchronous()
    throws FilterOperationFailedException, FilterThreadFailedException, ApplicationException;
  
  public void setOutputStream( OutputStream out )
    throws TLException;
  
  public void setInputStream( InputStream in )
    throws TLException;
  
  public InputStream getInputStream();
  
  public boolean isRunningAsynchronous();
  
  /**
   * Records an error so it can be reported through getTLException.
   */
  public void notifyOfError( TLException e );
  
  public String getOutputEncoding();
  
  /**
   * PipeOutputStream.close rethrows a non-null result as an IOException cause.
   */
  public TLException getTLException();
  
  public void close()
    throws IOException;
  
  /**
   * Waits for an asynchronous run to end; PipeOutputStream.close calls it before checking
   * getTLException.
   */
  public void join()
    throws InterruptedException;
  
}
