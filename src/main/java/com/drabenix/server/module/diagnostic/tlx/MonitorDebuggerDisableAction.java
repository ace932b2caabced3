package com.drabenix.server.module.diagnostic.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.action.Action;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.module.diagnostic.DiagnosticFunctions;

/**
 * Disable the monitor debugger module after specified time interval.
 */
public class MonitorDebuggerDisableAction extends Action
{
    /**
     * This represents the time to wait before disabling the monitor debugger in
     * milliseconds.
     */
    private int m_timeout;

    /**
     * The thread that actually waits for the time out.
     */
    private Thread m_sleepThread;

    /////////////////////////////////////////////
    //              public method              //
    /////////////////////////////////////////////
    //

    /**
     * Construction action.
     * 
     * @param timeout the number of ms before we successfully disable the monitor
     * debugger
     */
    public MonitorDebuggerDisableAction(int timeout)
    {
        m_timeout = timeout;
        m_sleepThread = null;
    }

    @Override
    public void doExecute() throws TLException
    {
        // The monitor debugger is disabled only when the full timeout passes without interruption.
        if (!timeout())
        {
            TraceLogMessage.info("MonitorDebuggerDisableAction: "
                    + "Disabling monitor debugger.");
            DiagnosticFunctions.getInstance().disableMonitorDebugger();
        }
        else
        {
            TraceLogMessage.info("MonitorDebuggerDisableAction: "
                    + "Disable cancelled.");
        }
    }

    /////////////////////////////////////////////
    //              private method             //
    /////////////////////////////////////////////
    //

    /**
     * waiting for timeout.
     * 
     * @return true only if disable should be cancelled
     */
    private boolean timeout()
    {
        boolean interrupted = false;

        // A new sleeper for each run means the cancelled flag always starts false.
        MonitorDebuggerSleep sleeper = new MonitorDebuggerSleep(m_timeout);

        try
        {
            // Sleeping on a separate thread lets cancel() interrupt only the sleep, which the
            // sleeper records as cancelled.
            m_sleepThread = new Thread(sleeper);
            m_sleepThread.start();
            m_sleepThread.join();
        }
        catch (InterruptedException e)
        {
            // Reached only if the executing thread itself is interrupted while joining. The
            // disable is then cancelled.
            interrupted = true;
            TraceLogMessage.info("MonitorDebuggerDisableAction interrupted, "
                    + "exception: " + e.getMessage());
        }
        // join() has returned, so the sleeper's write to m_cancelled is visible here.
        return interrupted || sleeper.isCancelled();
    }

    public void cancel()
    {
        // Before doExecute starts the thread this does nothing, so the disable still happens.
        // After the sleep ends, interrupting has no effect.
        if (m_sleepThread != null)
        {
            m_sleepThread.interrupt();
        }
    }

    /////////////////////////////////////////////
    //              inner class                //
    /////////////////////////////////////////////
    //

    /**
     * This is the thread class for sleeping.
     */
    class MonitorDebuggerSleep implements Runnable
    {
        /**
         * The amount of time to wait for.
         */
        private int m_timeout;

        /**
         * Cancelled
         */
        private boolean m_cancelled;

        /**
         * Constructor.
         * 
         * @param timeout to sleep for
         */
        public MonitorDebuggerSleep(int timeout)
        {
            m_timeout = timeout;
            m_cancelled = false;
        }

        /**
         * Sleep for the timeout we were given.
         */
        public void run()
        {
            try
            {
                // A negative timeout makes Thread.sleep throw IllegalArgumentException, which
                // leaves m_cancelled false, so the disable proceeds.
                Thread.sleep(m_timeout);
            }
            catch (InterruptedException e)
            {
                m_cancelled = true;
                TraceLogMessage.info("MonitorDebuggerSleep interrupted");
            }
        }

        /**
         * @return cancelled or not
         */
        public boolean isCancelled()
        {
            return m_cancelled;
        }
    }
}
