/*
 * Describes what the GraphQL index records. This covers schema declarations, fields with their
 * return types, field arguments and operation variables. It also covers typed references, plus the
 * field and argument selections made in operations. Declarations carry their file path, and
 * selections and references carry the operation scope they sit in. GqlAt names whichever one
 * stands at a caret offset.
 */
package com.altatix.navigation.structure.graphql

import com.altatix.navigation.structure.Span
import java.nio.file.Path

/** A type, interface, union, enum, input, scalar, fragment or directive declaration. */
data class GqlDecl(val kind: String, val name: String, val path: Path, val span: Span)

/**
 * returnType is the named type without list or non-null wrappers, and fullReturnType is the
 * whitespace-free text: "User" and "[User!]!" for [ User ! ] !.
 */
data class GqlFieldDecl(
    val owner: String,
    val name: String,
    val returnType: String?,
    val fullReturnType: String?,
    val path: Path,
    val span: Span,
)

/**
 * fullType is the argument's type text without whitespace.
 */
data class GqlArgDecl(
    val owner: String,
    val field: String,
    val name: String,
    val fullType: String?,
    val path: Path,
    val span: Span,
)

/**
 * opSpan is the span of the operation that declares the variable; variable references carry the
 * same span so the two can be matched.
 */
data class GqlVarDecl(val name: String, val span: Span, val opSpan: Span)

enum class GqlRefKind { TYPE, VARIABLE, DIRECTIVE, FRAGMENT }

/**
 * scope names the operation, e.g. "query GetUsers"; opSpan is filled in for variable references.
 */
data class GqlRef(
    val kind: GqlRefKind,
    val name: String,
    val span: Span,
    val scope: String?,
    val opSpan: Span? = null,
)

/**
 * path lists the enclosing selected field names, enclosingType is the operation type at the root,
 * and parentType is the type that owns the field.
 */
data class GqlFieldSelection(
    val enclosingType: String?,
    val parentType: String?,
    val path: List<String>,
    val field: String,
    val span: Span,
    val scope: String?,
)

data class GqlArgSelection(val field: GqlFieldSelection, val name: String, val span: Span, val scope: String?)

/** What stands at a caret offset in a GraphQL file. */
sealed class GqlAt {
    data class Decl(val decl: GqlDecl) : GqlAt()
    data class ArgDecl(val decl: GqlArgDecl) : GqlAt()
    data class FieldDecl(val decl: GqlFieldDecl) : GqlAt()
    data class VarDecl(val decl: GqlVarDecl) : GqlAt()
    data class ArgSelection(val selection: GqlArgSelection) : GqlAt()
    data class FieldSelection(val selection: GqlFieldSelection) : GqlAt()
    data class Ref(val ref: GqlRef) : GqlAt()
}
