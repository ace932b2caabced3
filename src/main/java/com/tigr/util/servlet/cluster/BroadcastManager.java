package com.tigr.util.servlet.cluster;

/**
 * The cluster broadcast service of a database engine. The engines return null from
 * {@code getBroadcastManager()} when no cluster is configured, which is the only case supported:
 * there is no member to broadcast to, so nothing is declared here.
 */
public interface BroadcastManager {
}
