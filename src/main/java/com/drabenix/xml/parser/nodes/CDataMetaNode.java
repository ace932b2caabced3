package com.drabenix.xml.parser.nodes;

/**
 * Record of a CDATA section (or of one part of it).
 */
public class CDataMetaNode extends AbstractCharacterMetaNode {
}
