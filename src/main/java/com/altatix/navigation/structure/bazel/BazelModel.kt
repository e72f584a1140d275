/*
 * Records what a Bazel file parse finds: rule calls that declare targets, other symbol
 * declarations, load bindings, and references to target labels, identifiers and glob patterns,
 * each with its span. BzlAt wraps whichever of these stands at a caret offset.
 */
package com.altatix.navigation.structure.bazel

import com.altatix.navigation.structure.Span
import java.nio.file.Path

/** A rule call that declares target [name]. */
data class BzlRuleDecl(val rule: String, val name: String, val path: Path, val span: Span)

/**
 * The kind is a word such as "binding" for a top-level assignment or "function" for a def.
 */
data class BzlSymbolDecl(val kind: String, val name: String, val span: Span)

/**
 * For `alias = "other"` in a load call, alias is the keyword name "alias" and symbol is "other";
 * aliasSpan is nullable.
 */
data class BzlLoadBinding(
    val module: String,
    val symbol: String,
    val alias: String,
    val symbolSpan: Span,
    val aliasSpan: Span?,
)

/**
 * owner is the name of the rule target whose call holds the label, e.g. "lib" for ":dep" inside
 * my_rule(name = "lib").
 */
data class BzlTargetRef(val label: String, val span: Span, val owner: String?)

data class BzlIdentRef(val name: String, val span: Span, val owner: String?)

/**
 * excludes holds the patterns of the glob's exclude argument.
 */
data class BzlPathRef(val pattern: String, val span: Span, val excludes: List<String>)

/**
 * What stands at a caret offset in a Bazel file.
 */
sealed class BzlAt {
    data class LoadFile(val file: String, val span: Span) : BzlAt()
    data class LoadSymbol(val binding: BzlLoadBinding) : BzlAt()
    data class RuleDecl(val decl: BzlRuleDecl) : BzlAt()
    data class SymbolDecl(val decl: BzlSymbolDecl) : BzlAt()
    data class TargetRef(val ref: BzlTargetRef) : BzlAt()
    data class IdentRef(val ref: BzlIdentRef) : BzlAt()
    data class PathRef(val ref: BzlPathRef) : BzlAt()
}
