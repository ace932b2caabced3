package com.drabenix.xquery.streaming.protocol.http;

/**
 * The cookies of one session's http: streams, kept in memory and sent back to the servers that
 * set them (the JDK's cookie handling, one store per session).
 */
public class CookieManager extends java.net.CookieManager {
}
