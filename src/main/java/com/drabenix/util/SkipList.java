package com.drabenix.util;

import java.util.ArrayList;

/**
 * The list type used for lock listings: a {@link java.util.List} keeping its elements in insertion order.
 */
public class SkipList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;
}
