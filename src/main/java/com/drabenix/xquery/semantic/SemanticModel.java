package com.drabenix.xquery.semantic;

/**
 * A model telling the meaning of the parts of documents; FullTextModel.isCompatibleWith names the
 * kinds of model a full-text model can stand for.
 */
public interface SemanticModel {
}
