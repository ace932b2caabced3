package com.drabenix.xml.parser.nodes;

/**
 * Record of a text node (or of one part of it).
 */
public class TextMetaNode extends AbstractCharacterMetaNode {
}
