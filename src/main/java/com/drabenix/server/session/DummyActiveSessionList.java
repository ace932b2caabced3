/*
 * Concrete base list with no extra rules; each instance still joins the static registry.
 */
package com.drabenix.server.session;

public class DummyActiveSessionList extends ActiveSessionList {
}
