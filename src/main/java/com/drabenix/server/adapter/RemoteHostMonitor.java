package com.drabenix.server.adapter;

import com.drabenix.server.Server;
import com.drabenix.server.common.TraceLogMessage;

import java.net.InetAddress;

/**
 * This class offers a means of checking whether a host is alive.
 * <p/>
 * <code>RemoteHostMonitor</code>.
 */
public class RemoteHostMonitor {

    /** The singleton instance of this class. */
    private static final RemoteHostMonitor INSTANCE = new RemoteHostMonitor();

    /** The default ping timeout, in ms. */
    private static final int DEFAULT_TIMEOUT = 3000;

    /** Returns the singleton instance of this class. */
    public static RemoteHostMonitor getInstance() {
        // isReachable is static, so the instance is not needed to check a host.
        return INSTANCE;
    }

    /**
     * Checks if the given host is alive.
     * @param host IP-address string or host name.
     * @return result of checking given host.
     */
    public static boolean isReachable(String host) {
        boolean status = false;
        try {
            // Name resolution is not bounded by DEFAULT_TIMEOUT; the 3000 ms limit covers only the
            // probe below.
            InetAddress inetAddress = InetAddress.getByName(host);
            // isReachable may use a TCP probe when ICMP is unavailable, so false does not prove
            // the host is down.
            status = inetAddress.isReachable(DEFAULT_TIMEOUT);
        } catch (Exception e) {
            // no ping response; just fall and return status as is.
        }
        RemoteHostMonitor.logDebug(new StringBuffer().append(
                "[RemoteHostMonitor]<host, status> = <").append(host).append(",").append(status).append(">").toString());
        return status;
    }

    /**
     * Logs given message at debug level.
     * @param message the message to log.
     */
    private static void logDebug(String message) {
        // Messages are dropped until the server reports ready, so checks made during startup leave
        // no trace.
        if (Server.getInstance().isServerReady()) {
            TraceLogMessage.debug(message);
        }
    }

}
