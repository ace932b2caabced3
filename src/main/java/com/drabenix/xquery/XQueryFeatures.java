/*
 * Interns, as static QName constants, the names of the optional features a data source can report
 * support for, all in the engine's tig namespace. Each constant is made during class
 * initialization by register, which looks the name up in the shared FEATURES_TABLE under the class
 * lock. Because register is public, other code can add further feature names to the same table
 * later. Callers pass these QNames to Queriable.isFeatureSupported or
 * XQueryFeatureSupport.isFullySupported and compare the QNames they get back.
 */
package com.drabenix.xquery;

import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

/**
 * Names of the optional features a Queriable may support (Queriable.isFeatureSupported). Every
 * feature is interned in FEATURES_TABLE, so its getUniqueId() is a small index for bit sets.
 */
public final class XQueryFeatures {
	/**
	 * Declared before every constant: static fields initialize in text order, so if this line
	 * moved below the register calls they would run against a null table and fail.
	 */
	public static final QNameTable FEATURES_TABLE = new QNameTable();
	/**
	 * Must also precede the constants; NS is built by a method call, so it is not a compile-time
	 * constant, and declared later it would still be null when the features register.
	 */
	private static final String NS = Namespaces.TIG_URI.toString();

	/**
	 * Reading any one of these fields initializes the class, which registers all of them, in
	 * declaration order.
	 */
	public static final QName SIMPLE_RESTRICTION = register(NS, "simple-restriction");
	public static final QName JOIN_RESTRICTION = register(NS, "join-restriction");
	public static final QName EXISTS_RESTRICTION = register(NS, "exists-restriction");
	public static final QName DYNAMIC_RESTRICTION = register(NS, "dynamic-restriction");
	public static final QName PROPERTY_RESTRICTION = register(NS, "property-restriction");
	public static final QName ANYURI_COMPARISON = register(NS, "anyuri-comparison");
	public static final QName BOOLEAN_COMPARISON = register(NS, "boolean-comparison");
	public static final QName BASE64_BINARY_COMPARISON = register(NS, "base64binary-comparison");
	public static final QName HEXBINARY_COMPARISON = register(NS, "hexbinary-comparison");
	public static final QName UNTYPED_COMPARISON = register(NS, "untyped-comparison");
	public static final QName STRING_COMPARISON = register(NS, "string-comparison");
	public static final QName DOUBLE_COMPARISON = register(NS, "double-comparison");
	public static final QName FLOAT_COMPARISON = register(NS, "float-comparison");
	public static final QName DECIMAL_COMPARISON = register(NS, "decimal-comparison");
	public static final QName INTEGER_COMPARISON = register(NS, "integer-comparison");
	public static final QName DATE_COMPARISON = register(NS, "date-comparison");
	public static final QName DATETIME_COMPARISON = register(NS, "datetime-comparison");
	public static final QName TIME_COMPARISON = register(NS, "time-comparison");
	public static final QName GDAY_COMPARISON = register(NS, "gday-comparison");
	public static final QName GMONTH_COMPARISON = register(NS, "gmonth-comparison");
	public static final QName GMONTHDAY_COMPARISON = register(NS, "gmonthday-comparison");
	public static final QName GYEAR_COMPARISON = register(NS, "gyear-comparison");
	public static final QName GYEARMONTH_COMPARISON = register(NS, "gyearmonth-comparison");
	public static final QName DURATION_COMPARISON = register(NS, "duration-comparison");
	public static final QName CONTAINS_WORD_INSENSITIVE = register(NS, "contains-word-insensitive");
	public static final QName CONTAINS_WORD_SENSITIVE = register(NS, "contains-word-sensitive");
	public static final QName FTCONTAINS = register(NS, "ftcontains");
	public static final QName NODE_ITERATION = register(NS, "node-iteration");
	public static final QName META_NODES_STABLE = register(NS, "meta-nodes-stable");
	public static final QName NO_INDEXING = register(NS, "no-indexing");
	public static final QName SEQUENCE_PROPERTIES = register(NS, "sequence-properties");
	public static final QName COLLECTION_STATISTICS = register(NS, "collection-statistics");
	public static final QName DOCUMENT_COUNT = register(NS, "document-count");
	public static final QName LAST_UPDATE_TIME = register(NS, "last-update-time");
	public static final QName RANDOM_ACCESS_CURSORING = register(NS, "random-access-cursoring");
	public static final QName DESCRIPTOR_PROPERTY = register(NS, "descriptor-property");
	public static final QName SUPPORT_INDEX = register(NS, "support-index");
	public static final QName INDEX_ONLY = register(NS, "index-only");
	public static final QName FULL_TEXT_INDEX = register(NS, "full-text-index");
	/** The queriable parses its documents from streams whose content type it knows. */
	public static final QName STREAMING_CONTENT_TYPE = register(NS, "streaming-content-type");

	/**
	 * Only static names live here, so the class is never instantiated.
	 */
	private XQueryFeatures() {}

	/** Interns a feature name; registering the same name twice gives the same QName. */
	public static synchronized QName register(String namespace, String name) {
		// Locking on the class makes registrations from any thread enter the shared table one at a
		// time, including names added by other code after these constants exist.
		return FEATURES_TABLE.get(namespace, name);
	}
}
