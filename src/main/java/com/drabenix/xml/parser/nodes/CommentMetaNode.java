package com.drabenix.xml.parser.nodes;

/**
 * Record of a comment (or of one part of it).
 */
public class CommentMetaNode extends AbstractCharacterMetaNode {
}
