/*
 * Closed set of semantic codes a mapping can give a node, from full-text and plain-text through
 * structural marks such as paragraph and sentence to metadata such as author, title and hyperlink.
 * Eleven shared instances with codes 0 to 10 are created as static constants, and init() then
 * indexes them by their string. valueOf() turns text back into the instance, toString() gives the
 * text and enumerate() walks every member.
 */
package com.drabenix.server.dataobjects.types;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Semantic property a mapping gives to a node, one code per full-text concept.
 */
public class SemanticType implements java.io.Serializable {

    public static final int FULL_TEXT_TYPE = 0;
    public static final SemanticType FULL_TEXT = new SemanticType(FULL_TEXT_TYPE, "full-text");
    public static final int PLAIN_TEXT_TYPE = 1;
    public static final SemanticType PLAIN_TEXT = new SemanticType(PLAIN_TEXT_TYPE, "plain-text");
    public static final int IGNORED_TYPE = 2;
    public static final SemanticType IGNORED = new SemanticType(IGNORED_TYPE, "ignored");
    public static final int PARAGRAPH_TYPE = 3;
    public static final SemanticType PARAGRAPH = new SemanticType(PARAGRAPH_TYPE, "paragraph");
    public static final int SENTENCE_TYPE = 4;
    public static final SemanticType SENTENCE = new SemanticType(SENTENCE_TYPE, "sentence");
    public static final int FORMATTING_TYPE = 5;
    public static final SemanticType FORMATTING = new SemanticType(FORMATTING_TYPE, "formatting");
    public static final int AUTHOR_TYPE = 6;
    public static final SemanticType AUTHOR = new SemanticType(AUTHOR_TYPE, "author");
    public static final int TITLE_TYPE = 7;
    public static final SemanticType TITLE = new SemanticType(TITLE_TYPE, "title");
    public static final int SUBJECT_TYPE = 8;
    public static final SemanticType SUBJECT = new SemanticType(SUBJECT_TYPE, "subject");
    public static final int HYPERLINK_TYPE = 9;
    public static final SemanticType HYPERLINK = new SemanticType(HYPERLINK_TYPE, "hyperlink");
    public static final int PROPERTY_TYPE = 10;
    public static final SemanticType PROPERTY = new SemanticType(PROPERTY_TYPE, "property");

    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    /**
     * Private, so the eleven constants are the only instances this class creates.
     */
    private SemanticType(int type, String value) {
        this.type = type;
        this.stringValue = value;
    }

    /**
     * Enumeration of all types in this class.
     */
    public static Enumeration enumerate() {
        // Returns the lookup table's values, so the order follows Hashtable hashing rather than
        // the codes 0 to 10; a caller that needs code order has to sort by getType(). The table is
        // filled once in init() and not changed afterwards, so the enumeration yields all eleven
        // members.
        return _memberTable.elements();
    }

    /**
     * Returns the int value of this type.
     */
    public int getType() {
        return type;
    }

    private static Hashtable init() {
        Hashtable result = new Hashtable();
        result.put("full-text", FULL_TEXT);
        result.put("plain-text", PLAIN_TEXT);
        result.put("ignored", IGNORED);
        result.put("paragraph", PARAGRAPH);
        result.put("sentence", SENTENCE);
        result.put("formatting", FORMATTING);
        result.put("author", AUTHOR);
        result.put("title", TITLE);
        result.put("subject", SUBJECT);
        result.put("hyperlink", HYPERLINK);
        result.put("property", PROPERTY);
        return result;
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Returns the SemanticType named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static SemanticType valueOf(String arg) {
        Object member = null;
        // Keys are case-sensitive: "Full-Text" or "full text" throws, and only "full-text" yields
        // FULL_TEXT. A null argument skips the lookup, which would otherwise throw
        // NullPointerException, and ends in the IllegalArgumentException.
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "SemanticType");
        }
        return (SemanticType) member;
    }
}
