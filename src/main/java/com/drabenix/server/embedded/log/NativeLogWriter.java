package com.drabenix.server.embedded.log;

public abstract class NativeLogWriter {
    // if maximum is exceeded, start back over at 0
    private static final int MAX_RETAIN = 50;
    
    private int m_id = 0;

    protected NativeLogWriter() {
    }

    /**
     * Returns 1 through 51 and then wraps: after 51, the next call returns 1.
     */
    protected synchronized int nextId() {
        if (m_id > MAX_RETAIN)
            m_id = 0;
        return ++m_id;
    }
}
