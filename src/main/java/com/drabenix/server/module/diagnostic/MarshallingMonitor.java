package com.drabenix.server.module.diagnostic;

import com.drabenix.util.io.NullInputStream;
import com.drabenix.util.io.TraceOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps a copy of the bytes written for each traced id so they can be read back later.
 */
public class MarshallingMonitor {    
    private MarshallingMonitor() {
        m_traced = Collections.synchronizedMap(new HashMap<String, ByteArrayOutputStream>());
    }
 
    // this method is thread-safe
    public static MarshallingMonitor getInstance() {
        return INSTANCE;
    }

    
    // this method is thread-safe
    public final OutputStream begin(String id, OutputStream outbound) {
        ByteArrayOutputStream nuBaos = new ByteArrayOutputStream();
        // A later begin with the same id replaces the earlier buffer.
        m_traced.put(id, nuBaos);
        return new TraceOutputStream(outbound, nuBaos);
    }
    
    
    // this method is thread-safe
    public final Iterator<String> monitored() {
        // The iterator walks a copy of the key set, taken while holding the map's lock.
        synchronized (m_traced) {
            return new ArrayList<String>(m_traced.keySet()).iterator();
        }
    }
    
    
    // this method is thread-safe
    public final void clear() {
        m_traced.clear();
    }
    
    
    // this method is thread-safe
    public final InputStream get(String id) {
        ByteArrayOutputStream traced = m_traced.get(id);
        if (traced != null) {
            // A copy of the bytes traced so far. An unknown id gives an empty stream.
            return new ByteArrayInputStream(traced.toByteArray());
        } else {
            return NullInputStream.getInstance();
        }
    }
    
    private final Map<String, ByteArrayOutputStream> m_traced;
    private static final MarshallingMonitor INSTANCE = new MarshallingMonitor();
}
