/*
 * Writes diagnostic messages and stack traces to one process-wide log file in the logs folder of
 * the directory named by a system property. Whether anything is written depends on a flag: it is
 * set at construction if the file already exists and by enableTracing, and it is cleared by
 * delete. The print stream is opened lazily on the first trace. Before each write, the file is
 * restarted empty once it grows past 8,388,608 bytes. trace, enableTracing and delete are
 * synchronized on the single shared instance.
 */
package com.drabenix.server.datasources.file.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class FileSystemTracing 
{
    private static final int MAX_TRACE_SIZE = 0x800000;
    
    private static String FSTRACE_LOC = System.getProperties().getProperty("tigerlogic.home") + File.separator + "logs" +  File.separator + "fstrace.log";      
    private final static FileSystemTracing INSTANCE = new FileSystemTracing();
    
    private final File m_tracingFile;
    private PrintStream m_printStream;
    private boolean m_isTraceEnabled;
    
    private FileSystemTracing() 
    {
        m_tracingFile = new File(FSTRACE_LOC);
        // A file left from an earlier run turns tracing on without any call to enableTracing.
        m_isTraceEnabled = m_tracingFile.exists();
    }
    
    /**
     *单例模式
     */
    public static FileSystemTracing getInstance() 
    {
        return INSTANCE;
    }

    /**
     * 追踪错误日志
     */
    public void trace(String error) 
    {
        trace(error, null);
    }
    
    /**
     * 追踪异常情况
     */
    public void trace(Throwable th) 
    {
        trace(null, th);
    }
    
    /**
     * 追踪异常情况
     */
    public synchronized void trace(String error, Throwable th) 
    {
      // Any failure, including one during rollover or stream opening, is printed to standard error
      // and swallowed, so tracing never throws to its caller.
      try 
      {
        ensureRollover();
        if (isTraceable()) 
          {
            if (error != null) 
              {
                m_printStream.println(error);
            }
            if (th != null) 
              {
                th.printStackTrace(m_printStream);
            }        
        }
      } 
       catch (Throwable t) 
       {
           t.printStackTrace();
       }
    }

    /**
     * 是否需要启动文件追踪功能
     */
    public boolean isEnabled() 
    {
        return m_isTraceEnabled;
    }
    
    /**
     * 启动文件追踪功能
     */
    public synchronized boolean enableTracing() 
    {
      try 
      {
        // Returns false when tracing is already on, so a second call does not truncate the
        // existing log.
        if (m_isTraceEnabled)
        {
          return false;
        }
        
            m_tracingFile.createNewFile();
            
            FileOutputStream fos = new FileOutputStream(this.m_tracingFile);
            m_printStream = new PrintStream(fos, true);
            m_isTraceEnabled = true;
          return true;
      } 
      catch (IOException e) 
      {
          System.out.println("FileSystemTracing::<init> - error:" + e.getMessage());
          // After an IOException, delete resets the flag, closes the stream and removes the file.
          delete();
          return false;
      }
    }

    /**
     * 删除文件追踪功能
     */
    public synchronized boolean delete() 
    {
        try 
        {
            close();
            if (m_isTraceEnabled) 
            {
                m_tracingFile.delete();
                m_isTraceEnabled = false;
            }
            return true;
        }
        catch (Exception e) 
        {
            return false;
        }
    }

    /**
     * 追踪情况
     */
    private boolean isTraceable() 
    {
        boolean traceable = false;
    try 
    {
            if (m_isTraceEnabled) 
            {
                traceable = true;
                
                if (m_printStream == null) 
                {
                    // The stream is opened without append, so a log kept from an earlier run is
                    // emptied on the first trace.
                    FileOutputStream fos = new FileOutputStream(this.m_tracingFile);
                    m_printStream = new PrintStream(fos, true);
                }
            }
            else
            {
            close();
        }
    }
    catch (IOException e) 
    {
        System.out.println("FileSystemTracing::<init> - error:" + e.getMessage());
        traceable = false;
    }

    return traceable;
    }

    /**
     * 确保日志文件超过大小时重新开始
     */
    private void ensureRollover() 
    {
        if (m_isTraceEnabled && m_tracingFile.length() > MAX_TRACE_SIZE) 
        {
            // Calling delete and then enableTracing replaces the oversized file with an empty one
            // and a fresh stream.
            delete();
            enableTracing();
        }
    }

    /**
     * 关闭打印流
     */
    private void close() 
    {
        if (m_printStream != null)
        {
            m_printStream.close();
            m_printStream = null;
        }
    }
      
}
