/*
 * Wraps one file's text and turns a Span into a StructureHit by finding the line around
 * span.start: its 1-based line number and column, and its trimmed text unless the caller supplies
 * text.
 */
package app.graphql

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureHit
import java.nio.file.Path

/** A file's text, and the hits made in it. */
class HclSource(private val content: String) {
    fun text(): String = content

    /** A hit at [span] with its 1-based line and column; [text] defaults to that line, trimmed. */
    fun hit(
        file: Path,
        span: Span,
        kind: String,
        text: String? = null,
        searchedWithin: String? = null,
        note: String? = null,
    ): StructureHit {
        // lastIndexOf returns -1 when no newline precedes, giving 0; for "ab\ncd" and start 4,
        // lineStart is 3, the line is 2 and the column is 2.
        val lineStart = content.lastIndexOf('\n', span.start - 1) + 1
        // With no later newline, the line runs to the end of the text.
        val lineEnd = content.indexOf('\n', span.start).let { if (it < 0) content.length else it }
        val line = content.substring(0, lineStart).count { it == '\n' } + 1
        return StructureHit(
            file, span, line, span.start - lineStart + 1, kind,
            text ?: content.substring(lineStart, lineEnd).trim(), searchedWithin, note,
        )
    }
}
