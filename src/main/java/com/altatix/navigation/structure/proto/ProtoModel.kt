/*
 * Models a proto file's imports, its declarations with fully qualified names, and type references
 * with their scope; ProtoAt names whichever stands at a caret offset.
 */
package com.altatix.navigation.structure.proto

import com.altatix.navigation.structure.Span
import java.nio.file.Path

data class ProtoImport(val path: String, val span: Span)

/**
 * fqn is the package plus the nesting chain, e.g. acme.shop.Outer.Inner.
 */
data class ProtoDecl(
    val kind: String,
    val name: String,
    val fqn: String,
    val fqnSuffix: String,
    val path: Path,
    val span: Span,
)

/** A message or enum type as written, with the enclosing message chain and service/rpc context. */
data class ProtoTypeRef(val text: String, val span: Span, val scope: List<String>, val serviceName: String?)

sealed class ProtoAt {
    data class Import(val import: ProtoImport) : ProtoAt()
    data class Decl(val decl: ProtoDecl) : ProtoAt()
    data class TypeRef(val ref: ProtoTypeRef) : ProtoAt()
}
