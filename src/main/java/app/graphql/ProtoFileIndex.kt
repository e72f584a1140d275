/*
 * Builds a searchable index of one proto source file. The companion `parse` gets a syntax tree and
 * makes one recursive pass with `collect`, which fills three lists: imports, declarations and type
 * references, each tagged with a `Span`. `findAt` then scans those lists for a cursor offset, so
 * an index exists only after `parse` succeeds. Declaration names are qualified by the package and
 * by any enclosing message or enum, e.g. message `Inner` in `Outer` under package `a.b` becomes
 * `a.b.Outer.Inner`.
 */
package app.graphql

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.proto.ProtoAt
import com.altatix.navigation.structure.proto.ProtoDecl
import com.altatix.navigation.structure.proto.ProtoImport
import com.altatix.navigation.structure.proto.ProtoTypeRef
import java.nio.file.Path

class ProtoFileIndex(
    val path: Path,
    val source: HclSource,
    val packageName: String?,
    val imports: List<ProtoImport>,
    val decls: List<ProtoDecl>,
    val typeRefs: List<ProtoTypeRef>,
) {
    /**
     * Checks imports, then declarations, then type references, and returns the first match. Where
     * spans overlap, that order decides which kind wins. Returns null when nothing contains the
     * offset.
     */
    fun findAt(offset: Int): ProtoAt? {
        for (imp in imports) if (imp.span.contains(offset)) return ProtoAt.Import(imp)
        for (decl in decls) if (decl.span.contains(offset)) return ProtoAt.Decl(decl)
        for (ref in typeRefs) if (ref.span.contains(offset)) return ProtoAt.TypeRef(ref)
        return null
    }

    companion object {
        fun parse(path: Path, content: String): ProtoFileIndex? {
            // When the parser can't handle the content, the result is no index at all rather than
            // an empty one.
            val parser = SyntaxSupport.parse("proto", content) ?: return null
            val tree = parser.root()
            // `pkg` is null if there is no package statement or it has no `full_ident`; names then
            // stay unqualified.
            val pkg = tree.child("package")
                ?.let { it.child("full_ident") }
                ?.let { ident -> parser.text(ident).trim() }

            val imports = mutableListOf<ProtoImport>()
            val decls = mutableListOf<ProtoDecl>()
            val typeRefs = mutableListOf<ProtoTypeRef>()

            collect(parser, imports, decls, path, typeRefs, pkg, tree, emptyList(), null)
            return ProtoFileIndex(path, HclSource(content), pkg, imports, decls, typeRefs)
        }

        /**
         * For example, ("a.b", "Foo") gives "a.b.Foo", and (null, "Foo") or ("", "Foo") gives
         * "Foo".
         */
        private fun joinName(pkg: String?, name: String): String =
            if (pkg.isNullOrEmpty()) name else "$pkg.$name"

        /**
         * `enclosing` lists message and enum names from the outermost down. `serviceName` is the
         * context string stored on each type reference found below this node.
         */
        private fun collect(
            parser: HclParser,
            imports: MutableList<ProtoImport>,
            decls: MutableList<ProtoDecl>,
            path: Path,
            typeRefs: MutableList<ProtoTypeRef>,
            pkg: String?,
            node: ParseNode,
            enclosing: List<String>,
            serviceName: String?,
        ) {
            when (node.type()) {
                "import" -> {
                    // Uses the `path` field first, then a `string` child; an import with neither
                    // is dropped.
                    val str = node.field("path") ?: node.child("string") ?: return
                    val content = str.child("string_content") ?: str
                    val text = SyntaxSupport.unquote(parser.text(content)).trim()
                    // Empty paths are skipped. When a `string_content` node exists, the span
                    // covers only the text inside the quotes.
                    if (text.isNotEmpty()) imports.add(ProtoImport(text, Span.fromNode(content)))
                    return
                }
                "message" -> {
                    val nameNode = node.child("message_name")?.child("identifier")
                        ?: node.child("message_name") ?: return
                    val name = parser.text(nameNode).trim()
                    // With `enclosing` = [Outer] and `name` = Inner, `fqnSuffix` becomes
                    // "Outer.Inner".
                    val nestedEnclosing = enclosing + name
                    val fqnSuffix = nestedEnclosing.joinToString(".")
                    decls.add(ProtoDecl("message", name, joinName(pkg, fqnSuffix), fqnSuffix, path, Span.fromNode(nameNode)))
                    // Body children receive the message's own suffix as `serviceName`, so type
                    // references inside a message record that message as their context.
                    node.child("message_body")?.children().orEmpty().forEach {
                        collect(parser, imports, decls, path, typeRefs, pkg, it, nestedEnclosing, fqnSuffix)
                    }
                    return
                }
                "enum" -> {
                    val nameNode = node.child("enum_name")?.child("identifier")
                        ?: node.child("enum_name") ?: return
                    val name = parser.text(nameNode).trim()
                    val nestedEnclosing = enclosing + name
                    val fqnSuffix = nestedEnclosing.joinToString(".")
                    decls.add(ProtoDecl("enum", name, joinName(pkg, fqnSuffix), fqnSuffix, path, Span.fromNode(nameNode)))
                    val body = node.child("enum_body")
                    body?.children().orEmpty().forEach { entry ->
                        if (entry.type() == "enum_field") {
                            // Values without an identifier are skipped. Values are named under the
                            // enum, e.g. "Color.RED", and are not walked any further.
                            val valueNode = entry.child("identifier") ?: return@forEach
                            val valueName = parser.text(valueNode).trim()
                            val valueSuffix = "$fqnSuffix.$valueName"
                            decls.add(ProtoDecl("enum_value", valueName, joinName(pkg, valueSuffix), valueSuffix, path, Span.fromNode(valueNode)))
                        }
                    }
                    return
                }
                "service" -> {
                    val nameNode = node.child("service_name")?.child("identifier")
                        ?: node.child("service_name") ?: return
                    val name = parser.text(nameNode).trim()
                    // A service's suffix is just its own name; `enclosing` is passed on unchanged
                    // rather than extended.
                    decls.add(ProtoDecl("service", name, joinName(pkg, name), name, path, Span.fromNode(nameNode)))
                    node.children().forEach { if (it.type() != "service_name") collect(parser, imports, decls, path, typeRefs, pkg, it, enclosing, name) }
                    return
                }
                "rpc" -> {
                    val ident = node.child("rpc_name")?.child("identifier") ?: node.child("rpc_name")
                    // For example, service "Svc" with rpc "Get" gives "Svc.Get". When
                    // `serviceName` is null, `trimStart` drops the leading dot, leaving "Get".
                    val nextServiceName = if (ident != null) {
                        ((serviceName ?: "") + "." + parser.text(ident).trim()).trimStart('.')
                    } else serviceName
                    if (ident != null) {
                        val rpcName = parser.text(ident).trim()
                        val rpcFqnSuffix = if (serviceName != null) "$serviceName.$rpcName" else rpcName
                        decls.add(ProtoDecl("rpc", rpcName, joinName(pkg, rpcFqnSuffix), rpcFqnSuffix, path, Span.fromNode(ident)))
                    }
                    node.children().forEach { if (it.type() != "rpc_name") collect(parser, imports, decls, path, typeRefs, pkg, it, enclosing, nextServiceName) }
                    return
                }
                "message_or_enum_type" -> {
                    // The reference text is stored as written, together with its context; it is
                    // not resolved here.
                    typeRefs.add(ProtoTypeRef(parser.text(node).trim(), Span.fromNode(node), enclosing, serviceName))
                    return
                }
            }
            // Any other node type is passed through, and the walk continues into its children with
            // the same context.
            node.children().forEach { collect(parser, imports, decls, path, typeRefs, pkg, it, enclosing, serviceName) }
        }
    }
}
