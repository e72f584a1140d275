/*
 * Shared result types for navigation: a Span of String indices, a StructureHit that locates one
 * result with its line, column and line text, and a StructureAnswer holding the hits or a message
 * saying why there are none.
 */
package com.altatix.navigation.structure

import app.graphql.ParseNode
import java.nio.file.Path

/** A range of String indices into a file's text, [start] and [end] both counted as inside. */
data class Span(val start: Int, val end: Int) {
    /**
     * Both ends are inclusive, so a caret just after a node's last character still counts: Span(4,
     * 8) contains 8.
     */
    fun contains(offset: Int): Boolean = offset in start..end

    companion object {
        /**
         * A node's endOffset is the index just past its last character, so that caret position
         * falls inside.
         */
        fun of(node: ParseNode): Span = Span(node.startOffset, node.endOffset)
        fun fromNode(node: ParseNode): Span = of(node)
    }
}

/** One navigation result: where it is (1-based line and column), what it is, and the line's text. */
data class StructureHit(
    val file: Path,
    val span: Span,
    val line: Int,
    val column: Int,
    val kind: String,
    val text: String,
    val searchedWithin: String?,
    val note: String?,
)

/** The hits for one query, or a message saying why there are none. */
data class StructureAnswer(val hits: List<StructureHit>, val message: String? = null) {
    companion object {
        /**
         * An answer with no hits, carrying only the message.
         */
        fun empty(message: String): StructureAnswer = StructureAnswer(emptyList(), message)
    }
}
