/*
 * Parses one GraphQL file into a flat, searchable index of schema declarations, operations,
 * fragments and the references between them. `parse` runs a single recursive walk from the tree
 * root. `collectDefinitions` handles top-level definitions and type expressions, and hands
 * selection sets to `collectSelections`, which in turn calls `collectDirectives`. Every step
 * appends into one shared `ParseCtx`, whose lists become the index fields unchanged. `findAt` then
 * maps a character offset back to the first recorded symbol whose span covers it. Variable
 * declarations and references are only recorded beneath an operation, because only that branch
 * supplies a non-null operation span.
 */
package app.graphql

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.graphql.GqlArgDecl
import com.altatix.navigation.structure.graphql.GqlArgSelection
import com.altatix.navigation.structure.graphql.GqlAt
import com.altatix.navigation.structure.graphql.GqlDecl
import com.altatix.navigation.structure.graphql.GqlFieldDecl
import com.altatix.navigation.structure.graphql.GqlFieldSelection
import com.altatix.navigation.structure.graphql.GqlRef
import com.altatix.navigation.structure.graphql.GqlRefKind
import com.altatix.navigation.structure.graphql.GqlVarDecl

import java.nio.file.Path

// Per-file GraphQL index

class GraphqlIndex(
    val path: Path,
    val source: HclSource,
    /** `query|mutation|subscription` → root type name (schema file only). */
    val rootTypes: Map<String, String>,
    /** union type name → member type names (schema file only). */
    val unionMembers: Map<String, List<String>>,
    val decls: List<GqlDecl>,
    val fieldDecls: List<GqlFieldDecl>,
    val argDecls: List<GqlArgDecl>,
    val varDecls: List<GqlVarDecl>,
    val refs: List<GqlRef>,
    val fieldSelections: List<GqlFieldSelection>,
    val argSelections: List<GqlArgSelection>,
) {

    /** Returns the first symbol whose span contains [offset], checking declarations before selections and references. */
    fun findAt(offset: Int): GqlAt? {
        // The order sets priority when spans overlap: declarations win over argument and field
        // declarations, then variables, then selections, and generic references come last. Within
        // each list the earliest-added entry wins.
        decls.firstOrNull { it.span.contains(offset) }?.let { return GqlAt.Decl(it) }
        argDecls.firstOrNull { it.span.contains(offset) }?.let { return GqlAt.ArgDecl(it) }
        fieldDecls.firstOrNull { it.span.contains(offset) }?.let { return GqlAt.FieldDecl(it) }
        varDecls.firstOrNull { it.span.contains(offset) }?.let { return GqlAt.VarDecl(it) }
        argSelections.firstOrNull { it.span.contains(offset) }?.let { return GqlAt.ArgSelection(it) }
        fieldSelections.firstOrNull { it.span.contains(offset) }?.let { return GqlAt.FieldSelection(it) }
        // Reference spans can be wider than name spans, since a VARIABLE ref covers the whole
        // variable node. Checking refs last keeps a declaration or selection on the same text
        // ahead of them.
        refs.firstOrNull { it.span.contains(offset) }?.let { return GqlAt.Ref(it) }
        return null
    }

    /**
     * All parsing state lives in a `ParseCtx` created per `parse` call. The companion only holds
     * constant tables and stateless helpers.
     */
    companion object Parser {
        /**
         * Maps tree node types to the kind label stored on each `GqlDecl`. `in kindNames` in
         * `collectDefinitions` tests these keys, so adding an entry here makes that node type a
         * declaration.
         */
        private val kindNames = mapOf(
            "object_type_definition" to "type",
            "interface_type_definition" to "interface",
            "union_type_definition" to "union",
            "enum_type_definition" to "enum",
            "input_object_type_definition" to "input",
            "scalar_type_definition" to "scalar",
        )

        /**
         * Extension nodes never create a `GqlDecl`. Their name becomes a TYPE reference, while
         * their fields and union members are still catalogued under the extended type's name.
         */
        private val extensionKinds = setOf(
            "object_type_extension",
            "interface_type_extension",
            "union_type_extension",
            "enum_type_extension",
            "input_object_type_extension",
            "scalar_type_extension",
        )

        /**
         * Returns null only when `HclParserFactory.create` gives no parser. Otherwise it returns
         * an index even for an empty or partly broken document, which simply yields empty lists.
         */
        fun parse(path: Path, text: String): GraphqlIndex? {
            val parser = HclParserFactory.create("graphql", text) ?: return null
            val ctx = ParseCtx()
            // The walk starts with no enclosing definition name and no operation span.
            collectDefinitions(parser, ctx, path, parser.rootNode(), null, null)
            // The accumulator collections are handed over as they are, so list order is the order
            // of the depth-first walk.
            return GraphqlIndex(
                path = path,
                source = HclSource(text),
                rootTypes = ctx.rootTypes,
                unionMembers = ctx.unionMembers,
                decls = ctx.decls,
                fieldDecls = ctx.fieldDecls,
                argDecls = ctx.argDecls,
                varDecls = ctx.varDecls,
                refs = ctx.refs,
                fieldSelections = ctx.fieldSelections,
                argSelections = ctx.argSelections,
            )
        }

        /** A named type reference's name, descending a type-expression chain. */
        private fun typeName(parser: HclParser, typeNode: ParseNode?): String? {
            // Uses the first `named_type` found among the descendants, which skips list and
            // non-null wrappers. For a field typed `[User!]!` it yields "User".
            val chain = typeNode?.descendants() ?: return null
            val named = chain.firstOrNull { it.nodeType() == "named_type" } ?: return null
            // Returns null when there is no type node, no `named_type` below it, or no name child.
            return named.findChild("name")?.let { parser.textOf(it).trim() }
        }

        /** `field_definition` children of a fields block → declarations.
         * Also recurses into `field_definition`'s own `arguments_definition`
         * to catalog argument declarations. */
        private fun collectFields(
            parser: HclParser, ctx: ParseCtx, path: Path,
            owner: String, block: ParseNode,
        ) {
            // Only `field_definition` children count; punctuation or any other child type falls
            // through the `when` and is ignored.
            for (field in block.children()) {
                when (field.nodeType()) {
                    "field_definition" -> {
                        // A field without a name node is skipped along with all of its arguments.
                        val nameNode = field.findChild("name") ?: continue
                        val name = parser.textOf(nameNode).trim()
                        val typeNode = field.findChild("type")
                        // `returnType` is the bare named type used for resolution, while
                        // `fullReturnType` keeps the whole expression, including list and non-null
                        // markers, after `normalizeType`.
                        ctx.fieldDecls += GqlFieldDecl(
                            owner = owner,
                            name = name,
                            returnType = typeName(parser, typeNode),
                            fullReturnType = typeNode?.let {
                                HclParserFactory.normalizeType(parser.textOf(it))
                            },
                            path = path,
                            span = Span.of(nameNode),
                        )

                        // catalog arguments declared on this field
                        field.findChild("arguments_definition")?.let { argsDef ->
                            for (arg in argsDef.children()) {
                                // Only `input_value_definition` nodes are arguments.
                                if (arg.nodeType() != "input_value_definition") continue
                                val argNameNode = arg.findChild("name") ?: continue
                                val argName = parser.textOf(argNameNode).trim()
                                val argTypeNode = arg.findChild("type")
                                // Arguments are keyed by owner and field. For `type Query {
                                // user(id: ID!): User }`, this adds owner "Query", field "user",
                                // name "id".
                                ctx.argDecls += GqlArgDecl(
                                    owner = owner,
                                    field = name,
                                    name = argName,
                                    fullType = argTypeNode?.let {
                                        HclParserFactory.normalizeType(parser.textOf(it))
                                    },
                                    path = path,
                                    span = Span.of(argNameNode),
                                )
                            }
                        }
                    }
                }
            }
        }

        /** Walk a selection set, cataloging field selections, argument
         * keywords, type refs (inline fragment type-condition), fragment
         * spreads, directives, and variable references. */
        private fun collectSelections(
            parser: HclParser, ctx: ParseCtx,
            node: ParseNode, enclosingType: String?, parentType: String?,
            path: List<String>, scope: String?, opSpan: Span?,
        ) {
            // Node types not listed here are ignored without descending, so anything a selection
            // set holds beyond these shapes is not catalogued.
            when (node.nodeType()) {
                "selection_set", "selection" -> {
                    // descend
                    for (child in node.children()) {
                        // Grouping nodes pass every context value through unchanged.
                        collectSelections(parser, ctx, child, enclosingType, parentType, path, scope, opSpan)
                    }
                }

                "field" -> {
                    val nameNode = node.findChild("name")
                    val name = nameNode?.let { parser.textOf(it).trim() }
                    // A selection is recorded only when the field has a non-empty name. Otherwise
                    // its arguments are not catalogued as argument selections either.
                    val selection: GqlFieldSelection? = if (nameNode != null && !name.isNullOrEmpty()) {
                        val fs = GqlFieldSelection(
                            enclosingType = enclosingType,
                            parentType = parentType,
                            path = path,
                            field = name,
                            span = Span.of(nameNode),
                            scope = scope,
                        )
                        // The field is appended before its nested selections are walked, so a
                        // parent always precedes its children in `fieldSelections`.
                        ctx.fieldSelections += fs
                        fs
                    } else null

                    // arguments
                    node.findChild("arguments")?.let { args ->
                        for (arg in args.children()) {
                            // Only `argument` nodes are examined.
                            if (arg.nodeType() != "argument") continue
                            val argNameNode = arg.findChild("name")
                            val argName = argNameNode?.let { parser.textOf(it).trim() }
                            // Each argument selection points at its owning `GqlFieldSelection`
                            // object, so consumers can read the field's type context from it.
                            if (selection != null && argNameNode != null && !argName.isNullOrEmpty()) {
                                ctx.argSelections += GqlArgSelection(
                                    field = selection,
                                    name = argName,
                                    span = Span.of(argNameNode),
                                    scope = scope,
                                )
                            }
                            // variables used as values
                            for (valueNode in arg.descendants()) {
                                // Every variable anywhere inside the argument value is recorded,
                                // however deeply nested. For `user(filter: {id: $id})` this yields
                                // a VARIABLE ref for "id", spanning the whole variable node.
                                if (isVariableArg(valueNode)) {
                                    val varNameNode = valueNode.findChild("name")
                                    val varName = varNameNode?.let { parser.textOf(it).trim() }
                                    // When `opSpan` is null, as inside a fragment definition, no
                                    // variable reference is produced.
                                    if (!varName.isNullOrEmpty() && opSpan != null) {
                                        ctx.refs += GqlRef(GqlRefKind.VARIABLE, varName, Span.of(valueNode), scope, opSpan)
                                    }
                                }
                            }
                        }
                    }

                    // Directives are collected after the arguments and before nested selections,
                    // which fixes their relative order in `refs`.
                    collectDirectives(parser, ctx, node, scope, opSpan)

                    // descend into nested selection set with this field appended to the path
                    node.findChild("selection_set")?.let { nested ->
                        if (!name.isNullOrEmpty()) {
                            // `path + name` builds a new list, so sibling fields keep the parent's
                            // path. Inside `user { friends { name } }`, "name" gets path ["user",
                            // "friends"]. A nameless field's nested selections are not walked.
                            collectSelections(parser, ctx, nested, enclosingType, parentType, path + name, scope, opSpan)
                        }
                    }
                }

                "inline_fragment" -> {
                    // The type-condition name is found through a fixed child chain; a missing link
                    // leaves it null.
                    val tcNode = node.findChild("type_condition")?.findChild("named_type")?.findChild("name")
                    val tcName = tcNode?.let { parser.textOf(it).trim() }
                    if (tcNode != null && !tcName.isNullOrEmpty()) {
                        // The type condition is recorded as a TYPE reference in the current scope.
                        ctx.refs += GqlRef(GqlRefKind.TYPE, tcName, Span.of(tcNode), scope, opSpan)
                    }
                    collectDirectives(parser, ctx, node, scope, opSpan)
                    node.findChild("selection_set")?.let { sset ->
                        if (!tcName.isNullOrEmpty()) {
                            // A typed inline fragment restarts type context. For `... on Admin {
                            // level }`, "level" gets enclosingType null, parentType "Admin" and an
                            // empty path.
                            collectSelections(parser, ctx, sset, null, tcName, emptyList(), scope, opSpan)
                        } else {
                            // Without a type condition, as in `... @include(if: $x) { a }`, the
                            // selections keep the surrounding context and path.
                            collectSelections(parser, ctx, sset, enclosingType, parentType, path, scope, opSpan)
                        }
                    }
                }

                "fragment_spread" -> {
                    // Fragment spreads carry no selection set of their own, so only the name and
                    // directives are recorded.
                    val fnNode = node.findChild("fragment_name")?.findChild("name")
                    val fnName = fnNode?.let { parser.textOf(it).trim() }
                    if (fnNode != null && !fnName.isNullOrEmpty()) {
                        // The name becomes a FRAGMENT reference, which points at the `GqlDecl` of
                        // kind "fragment" recorded by `collectDefinitions`.
                        ctx.refs += GqlRef(GqlRefKind.FRAGMENT, fnName, Span.of(fnNode), scope, opSpan)
                    }
                    collectDirectives(parser, ctx, node, scope, opSpan)
                }

                else -> {}
            }
        }

        /** Directives on a field, fragment spread or inline fragment, and the variables in their arguments. */
        private fun collectDirectives(parser: HclParser, ctx: ParseCtx, node: ParseNode, scope: String?, opSpan: Span?) {
            // directives — @skip(if: $var) etc. tree-sitter-graphql puts a field's
            // `directive` straight under `field`; other shapes wrap them in `directives`.
            for (directivesNode in node.children()) {
                // Both layouts are accepted: a bare `directive` child or a `directives` wrapper.
                if (directivesNode.nodeType() != "directives" && directivesNode.nodeType() != "directive") continue
                // A bare directive is wrapped in a one-element list so both layouts share the loop
                // below.
                for (directive in if (directivesNode.nodeType() == "directive") listOf(directivesNode) else directivesNode.children()) {
                    // Wrapper children that are not directives are skipped.
                    if (directive.nodeType() != "directive") continue
                    val directiveNameNode = directive.findChild("name")
                    val directiveName = directiveNameNode?.let { parser.textOf(it).trim() }
                    if (directiveNameNode != null && !directiveName.isNullOrEmpty()) {
                        // The directive's name becomes a DIRECTIVE reference in the current scope.
                        ctx.refs += GqlRef(GqlRefKind.DIRECTIVE, directiveName, Span.of(directiveNameNode), scope, opSpan)
                    }
                    // variables used as directive argument values
                    for (valueNode in directive.descendants()) {
                        // Variables are found at any depth in the directive's arguments, as in
                        // `@skip(if: $hide)`.
                        if (isVariableValue(valueNode)) {
                            val varNameNode = valueNode.findChild("name")
                            val varName = varNameNode?.let { parser.textOf(it).trim() }
                            if (!varName.isNullOrEmpty() && opSpan != null) {
                                // As with field arguments, a variable reference is kept only when
                                // an operation span exists.
                                ctx.refs += GqlRef(GqlRefKind.VARIABLE, varName, Span.of(valueNode), scope, opSpan)
                            }
                        }
                    }
                }
            }
        }

        /** Mutable accumulators threaded through the recursive walk. */
        private class ParseCtx {
            /**
             * The key is the operation keyword and the value is the type name. A later root
             * definition for the same keyword overwrites the earlier one.
             */
            val rootTypes = LinkedHashMap<String, String>()
            /**
             * Members are appended across a union and its extensions. `union U = A | B` followed
             * by `extend union U = C` gives U → [A, B, C], and duplicates are kept.
             */
            val unionMembers = LinkedHashMap<String, MutableList<String>>()
            val decls = mutableListOf<GqlDecl>()
            val fieldDecls = mutableListOf<GqlFieldDecl>()
            val argDecls = mutableListOf<GqlArgDecl>()
            val varDecls = mutableListOf<GqlVarDecl>()
            /**
             * All reference kinds, including TYPE, FRAGMENT, DIRECTIVE and VARIABLE, share this
             * single list in walk order.
             */
            val refs = mutableListOf<GqlRef>()
            val fieldSelections = mutableListOf<GqlFieldSelection>()
            val argSelections = mutableListOf<GqlArgSelection>()
        }

        /** Walks the document, cataloging declarations, root operation types,
         * union members, variable declarations and references. */
        private fun collectDefinitions(
            parser: HclParser, ctx: ParseCtx, path: Path,
            node: ParseNode, enclosingDefName: String?, opSpan: Span?,
        ) {
            // Each handled branch returns, so the generic descent at the end runs only for node
            // types not matched here.
            when (val nt = node.nodeType()) {
                in kindNames -> {
                    val nameNode = node.findChild("name")
                    val name = nameNode?.let { parser.textOf(it).trim() }
                    if (nameNode != null && !name.isNullOrEmpty()) {
                        // The `!!` cannot fail here because this branch only runs when `nt` is a
                        // key of `kindNames`.
                        ctx.decls += GqlDecl(kindNames[nt]!!, name, path, Span.of(nameNode))

                        // Catalog fields if this is a type/interface/input/enum
                        // definition with a fields block.
                        node.findChild("fields_definition")?.let { fields ->
                            collectFields(parser, ctx, path, name, fields)
                        }
                        // Input object fields go into the same `fieldDecls` list, with the input
                        // type as owner.
                        node.findChild("input_fields_definition")?.let { fields ->
                            collectInputFields(parser, ctx, path, name, fields)
                        }

                        // Union members
                        if (nt == "union_type_definition") {
                            // Each `named_type` below the member list is a member. `union
                            // SearchResult = User | Post` yields ["User", "Post"].
                            val members = node.findChild("union_member_types")
                                ?.descendants()
                                ?.filter(::isUnionMemberType)
                                ?.mapNotNull { unionMemberName(parser, it) }
                                ?.toList() ?: emptyList()
                            // `getOrPut` appends rather than replaces, so a second definition with
                            // the same name merges its members.
                            ctx.unionMembers.getOrPut(name) { mutableListOf() }.addAll(members)
                        }
                    }
                    // Children inherit the type's name as their scope, or the outer scope if the
                    // type has no name.
                    val newContext = name ?: enclosingDefName
                    for (child in node.children()) {
                        // The definition's own name node is skipped. The remaining children, such
                        // as field types and union members, reach the `named_type` branch through
                        // the generic fallback and each becomes a TYPE reference scoped to this
                        // type.
                        if (child === nameNode) continue
                        collectDefinitions(parser, ctx, path, child, newContext, opSpan)
                    }
                    // Returning here prevents the generic fallback from walking these children a
                    // second time.
                    return
                }

                in extensionKinds -> {
                    val nameNode = node.findChild("name")
                    val name = nameNode?.let { parser.textOf(it).trim() }
                    if (nameNode != null && !name.isNullOrEmpty()) {
                        // The extension's name is recorded as a TYPE reference with scope "extend
                        // Name" and no operation span. A lookup on that name therefore returns a
                        // Ref, not a Decl.
                        ctx.refs += GqlRef(GqlRefKind.TYPE, name, Span.of(nameNode), "extend $name")
                        node.findChild("fields_definition")?.let { fields ->
                            collectFields(parser, ctx, path, name, fields)
                        }
                        node.findChild("input_fields_definition")?.let { fields ->
                            collectInputFields(parser, ctx, path, name, fields)
                        }
                        // Extended union members merge into the same list as the base union's
                        // members.
                        if (nt == "union_type_extension") {
                            val members = node.findChild("union_member_types")
                                ?.descendants()
                                ?.filter(::isExtendedUnionMember)
                                ?.mapNotNull { extendedUnionMemberName(parser, it) }
                                ?.toList() ?: emptyList()
                            ctx.unionMembers.getOrPut(name) { mutableListOf() }.addAll(members)
                        }
                    }
                    // Children are walked as for definitions, so types inside the extension also
                    // become TYPE references.
                    val newContext = name ?: enclosingDefName
                    for (child in node.children()) {
                        if (child === nameNode) continue
                        collectDefinitions(parser, ctx, path, child, newContext, opSpan)
                    }
                    // Returning here prevents a second walk by the generic fallback.
                    return
                }

                "operation_definition" -> {
                    val nameNode = node.findChild("name")
                    val opName = nameNode?.let { parser.textOf(it).trim() }
                    val opTypeNode = node.findChild("operation_type")
                    // An operation with no keyword is shorthand, so "query" is the default.
                    val opType = opTypeNode?.let { parser.textOf(it).trim() } ?: "query"
                    // The scope string joins keyword and name, as in "query GetUser". An anonymous
                    // mutation gets just "mutation".
                    val newContext = if (opName != null) "$opType $opName" else opType
                    // op span = whole operation definition
                    val operationSpan = Span.of(node)
                    // variable definitions
                    node.findChild("variable_definitions")?.let { vds ->
                        collectDefinitions(parser, ctx, path, vds, newContext, operationSpan)
                    }
                    // operation directives
                    node.findChild("directives")?.let { dir ->
                        collectDefinitions(parser, ctx, path, dir, newContext, operationSpan)
                    }
                    // selection set
                    node.findChild("selection_set")?.let { sset ->
                        collectSelections(parser, ctx, sset, opType, null, emptyList(), newContext, operationSpan)
                    }
                    // Other children of the operation, apart from these three, are not walked.
                    return
                }

                "fragment_definition" -> {
                    val frNameNode = node.findChild("fragment_name")?.findChild("name")
                    val frName = frNameNode?.let { parser.textOf(it).trim() }
                    // The scope becomes "fragment Name", or the outer scope if the fragment has no
                    // name.
                    val newContext = if (frName != null) "fragment $frName" else enclosingDefName
                    if (frNameNode != null && !frName.isNullOrEmpty()) {
                        // Fragments are declared with kind "fragment" so that FRAGMENT refs can
                        // resolve to them.
                        ctx.decls += GqlDecl("fragment", frName, path, Span.of(frNameNode))
                    }
                    // The type-condition name is read here for the selection context. The same
                    // node is also walked below, so it becomes a TYPE ref as well.
                    val tcName = node.findChild("type_condition")
                        ?.findChild("named_type")?.findChild("name")
                        ?.let { parser.textOf(it).trim() }
                    // type condition ref
                    node.findChild("type_condition")?.let { tc ->
                        collectDefinitions(parser, ctx, path, tc, newContext, opSpan)
                    }
                    // directives
                    node.findChild("directives")?.let { dir ->
                        collectDefinitions(parser, ctx, path, dir, newContext, opSpan)
                    }
                    // Fragment selections start with parentType set to the type condition,
                    // enclosingType null and an empty path. They inherit `opSpan`, which is null
                    // for a top-level fragment.
                    node.findChild("selection_set")?.let { sset ->
                        collectSelections(parser, ctx, sset, null, tcName, emptyList(), newContext, opSpan)
                    }
                    // Returning here keeps the generic fallback from walking the fragment a second
                    // time.
                    return
                }

                "root_operation_type_definition" -> {
                    val opTypeNode = node.findChild("operation_type")
                    val opType = opTypeNode?.let { parser.textOf(it).trim() }
                    val namedNode = node.findChild("named_type")?.findChild("name")
                    val namedType = namedNode?.let { parser.textOf(it).trim() }
                    // For `schema { query: Query }`, this records rootTypes["query"] = "Query". An
                    // entry missing either part is dropped.
                    if (!opType.isNullOrEmpty() && !namedType.isNullOrEmpty()) {
                        ctx.rootTypes[opType] = namedType
                    }
                    // Children are still walked, so the named root type also becomes a TYPE
                    // reference.
                    for (child in node.children()) {
                        collectDefinitions(parser, ctx, path, child, enclosingDefName, opSpan)
                    }
                    return
                }

                "directive_definition" -> {
                    val nameNode = node.findChild("name")
                    val name = nameNode?.let { parser.textOf(it).trim() }
                    if (nameNode != null && !name.isNullOrEmpty()) {
                        // The directive is declared without its "@".
                        ctx.decls += GqlDecl("directive", name, path, Span.of(nameNode))
                    }
                    // The directive's arguments are scoped under "@name".
                    val newContext = if (name != null) "@$name" else enclosingDefName
                    for (child in node.children()) {
                        if (child === nameNode) continue
                        collectDefinitions(parser, ctx, path, child, newContext, opSpan)
                    }
                    return
                }

                "variable_definition" -> {
                    val varNode = node.findChild("variable")
                    val varNameNode = varNode?.findChild("name")
                    val varName = varNameNode?.let { parser.textOf(it).trim() }
                    // The declaration spans the whole variable node and belongs to the current
                    // operation. Without an operation span, nothing is recorded.
                    if (varNode != null && !varName.isNullOrEmpty() && opSpan != null) {
                        ctx.varDecls += GqlVarDecl(varName, Span.of(varNode), opSpan)
                    }
                    // The variable node itself is skipped so its declaration is not also counted
                    // as a reference. The type and any default value are still walked.
                    for (child in node.children()) {
                        if (child === varNode) continue
                        collectDefinitions(parser, ctx, path, child, enclosingDefName, opSpan)
                    }
                    return
                }

                "named_type" -> {
                    val nameNode = node.findChild("name")
                    val name = nameNode?.let { parser.textOf(it).trim() }
                    if (nameNode != null && !name.isNullOrEmpty()) {
                        // `named_type` is a leaf for indexing, so nothing below it is walked.
                        ctx.refs += GqlRef(GqlRefKind.TYPE, name, Span.of(nameNode), enclosingDefName, opSpan)
                    }
                    return
                }

                "variable" -> {
                    val nameNode = node.findChild("name")
                    val name = nameNode?.let { parser.textOf(it).trim() }
                    // A variable found through this walk, for example in an operation directive,
                    // becomes a reference spanning the whole variable node.
                    if (!name.isNullOrEmpty() && opSpan != null) {
                        ctx.refs += GqlRef(GqlRefKind.VARIABLE, name, Span.of(node), enclosingDefName, opSpan)
                    }
                    return
                }

                "directive" -> {
                    val nameNode = node.findChild("name")
                    val name = nameNode?.let { parser.textOf(it).trim() }
                    if (nameNode != null && !name.isNullOrEmpty()) {
                        // Directives reached through this walk, as on operations, fragments or
                        // schema elements, become DIRECTIVE refs scoped to the enclosing
                        // definition.
                        ctx.refs += GqlRef(GqlRefKind.DIRECTIVE, name, Span.of(nameNode), enclosingDefName, opSpan)
                    }
                    // argument values — descend
                    for (child in node.children()) {
                        // Arguments are walked so that nested variables and types inside them are
                        // caught.
                        if (child === nameNode) continue
                        collectDefinitions(parser, ctx, path, child, enclosingDefName, opSpan)
                    }
                    return
                }

                else -> {}
            }

            // Generic fallback — descend into children.
            for (child in node.children()) {
                // Unrecognised nodes, including the document root, are traversed without being
                // recorded, and all context passes through unchanged.
                collectDefinitions(parser, ctx, path, child, enclosingDefName, opSpan)
            }
        }

        /**
         * Works like the field-definition path but reads `input_value_definition` entries, and
         * input fields have no arguments to catalogue.
         */
        private fun collectInputFields(
            parser: HclParser, ctx: ParseCtx, path: Path,
            owner: String, block: ParseNode,
        ) {
            for (field in block.children()) {
                if (field.nodeType() != "input_value_definition") continue
                val nameNode = field.findChild("name") ?: continue
                val name = parser.textOf(nameNode).trim()
                val typeNode = field.findChild("type")
                ctx.fieldDecls += GqlFieldDecl(
                    owner = owner,
                    name = name,
                    returnType = typeName(parser, typeNode),
                    fullReturnType = typeNode?.let {
                        HclParserFactory.normalizeType(parser.textOf(it))
                    },
                    path = path,
                    span = Span.of(nameNode),
                )
            }
        }

        // ---- generic helpers ----

        private fun isVariableArg(node: ParseNode): Boolean =
            node.nodeType() == "variable"

        /**
         * Used for directive values and matches the same node type as `isVariableArg`.
         */
        private fun isVariableValue(node: ParseNode): Boolean =
            node.nodeType() == "variable"

        /**
         * Used on every descendant of a union member list in a base union definition.
         */
        private fun isUnionMemberType(node: ParseNode): Boolean =
            node.nodeType() == "named_type"

        /**
         * Returns null when the node has no name child, which `mapNotNull` then drops.
         */
        private fun unionMemberName(parser: HclParser, node: ParseNode): String? =
            node.findChild("name")?.let { parser.textOf(it).trim() }

        /**
         * Plays the same role for union extensions.
         */
        private fun isExtendedUnionMember(node: ParseNode): Boolean =
            node.nodeType() == "named_type"

        /**
         * Returns null when the node has no name child, and the caller drops it.
         */
        private fun extendedUnionMemberName(parser: HclParser, node: ParseNode): String? =
            node.findChild("name")?.let { parser.textOf(it).trim() }
    }
}
