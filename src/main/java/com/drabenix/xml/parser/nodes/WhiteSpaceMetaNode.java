package com.drabenix.xml.parser.nodes;

/**
 * Record of ignorable white space (or of one part of it).
 */
public class WhiteSpaceMetaNode extends AbstractCharacterMetaNode {
}
