/*
 * Scans a Starlark (Bazel) file's top-level statements and records the rule, function and binding
 * declarations, the load() modules and symbols, and the label, path and identifier references
 * found in them. parse walks the root node's named children, sends load() calls to collectLoad,
 * other calls to collectRule, and function bodies and assignment right-hand sides to collectRefs.
 * The results go into one BzlFile holding a list per kind. findAt then maps a text offset back to
 * whichever recorded item covers it.
 */
package app.graphql

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.bazel.BzlAt
import com.altatix.navigation.structure.bazel.BzlIdentRef
import com.altatix.navigation.structure.bazel.BzlLoadBinding
import com.altatix.navigation.structure.bazel.BzlPathRef
import com.altatix.navigation.structure.bazel.BzlRuleDecl
import com.altatix.navigation.structure.bazel.BzlSymbolDecl
import com.altatix.navigation.structure.bazel.BzlTargetRef
import java.nio.file.Path

/** Parse result for a Starlark (Bazel) file. */
internal class BzlFile(
    val filePath: Path,
    val source: HclSource,
    val ruleDecls: List<BzlRuleDecl>,
    val symbolDecls: List<BzlSymbolDecl>,
    val loadFiles: List<Pair<String, Span>>,
    val loadBindings: List<BzlLoadBinding>,
    val targetRefs: List<BzlTargetRef>,
    val identRefs: List<BzlIdentRef>,
    private val pathRefs: List<BzlPathRef>,
) {
    /**
     * Checks the lists in a fixed order and returns the first span that contains the offset, so a
     * load module string beats a load symbol, and declarations beat references. Returns null when
     * no span covers the offset.
     */
    fun findAt(offset: Int): BzlAt? {
        for ((file, span) in loadFiles) {
            if (span.contains(offset)) return BzlAt.LoadFile(file, span)
        }
        for (binding in loadBindings) {
            // A binding matches on either its symbol string or its alias name; bindings without an
            // alias have a null aliasSpan and match only on the symbol.
            if (binding.symbolSpan.contains(offset) || binding.aliasSpan?.contains(offset) == true) {
                return BzlAt.LoadSymbol(binding)
            }
        }
        for (decl in ruleDecls) {
            if (decl.span.contains(offset)) return BzlAt.RuleDecl(decl)
        }
        for (decl in symbolDecls) {
            if (decl.span.contains(offset)) return BzlAt.SymbolDecl(decl)
        }
        for (t in targetRefs) {
            if (t.span.contains(offset)) return BzlAt.TargetRef(t)
        }
        for (i in identRefs) {
            if (i.span.contains(offset)) return BzlAt.IdentRef(i)
        }
        for (p in pathRefs) {
            if (p.span.contains(offset)) return BzlAt.PathRef(p)
        }
        return null
    }

    companion object {
        /**
         * Returns null when the factory cannot parse the text. Only the root node's direct named
         * children are inspected, so only function definitions and expression statements add
         * entries and other top-level statements are skipped.
         */
        fun parse(path: Path, text: String): BzlFile? {
            val parser = HclParserFactory.parse("starlark", text) ?: return null
            val ruleDecls = ArrayList<BzlRuleDecl>()
            val symbolDecls = ArrayList<BzlSymbolDecl>()
            val loadFiles = ArrayList<Pair<String, Span>>()
            val loadBindings = ArrayList<BzlLoadBinding>()
            val targetRefs = ArrayList<BzlTargetRef>()
            val identRefs = ArrayList<BzlIdentRef>()
            val pathRefs = ArrayList<BzlPathRef>()

            for (child in parser.rootNode().namedChildren()) {
                when (child.type()) {
                    "function_definition" -> {
                        val nameNode = child.child("name")
                        // When the name is missing or blank, no declaration is added, but the body
                        // is still scanned with that null or empty owner.
                        val name = nameNode?.let { parser.text(it).trim() }
                        if (nameNode != null && !name.isNullOrEmpty()) {
                            symbolDecls.add(BzlSymbolDecl("function", name, Span.of(nameNode)))
                        }
                        collectRefs(parser, child.child("body"), owner = name, targetRefs, identRefs, pathRefs)
                    }
                    "expression_statement" -> {
                        // Only the statement's first named child is examined.
                        val expr = child.firstNamedChild() ?: continue
                        if (expr.type() == "assignment") {
                            val left = expr.child("left")
                            if (left?.type() == "identifier") {
                                val name = parser.text(left).trim()
                                if (name.isNotEmpty()) {
                                    symbolDecls.add(BzlSymbolDecl("binding", name, Span.of(left)))
                                }
                            }
                            // The owner is the untrimmed text of the left side, even when that
                            // side is not a plain identifier and no binding was recorded.
                            collectRefs(parser, expr.child("right"), owner = left?.let { parser.text(it) }, targetRefs, identRefs, pathRefs)
                        } else if (expr.type() == "call") {
                            val function = expr.child("function")
                            val name = function?.takeIf { it.type() == "identifier" }?.let { parser.text(it).trim() }
                            if (name == "load") {
                                collectLoad(parser, expr, loadFiles, loadBindings)
                                // A load call is not also treated as a rule call, so "load" never
                                // becomes a rule declaration or identifier reference.
                                continue
                            }
                            collectRule(parser, path, expr, function, name, ruleDecls, targetRefs, identRefs, pathRefs)
                        }
                    }
                }
            }

            val source = HclSource(text)
            return BzlFile(path, source, ruleDecls, symbolDecls, loadFiles, loadBindings, targetRefs, identRefs, pathRefs)
        }

        private fun collectLoad(
            parser: HclParser,
            call: ParseNode,
            loadFiles: MutableList<Pair<String, Span>>,
            loadBindings: MutableList<BzlLoadBinding>,
        ) {
            val args = call.child("arguments")?.namedChildren() ?: emptyList()
            // The module is the first string argument. Symbols are then read from every argument
            // after the first position. For load("//a:b.bzl", "x", y = "z"), the module is
            // "//a:b.bzl" and the bindings are x as x and z as y.
            val moduleNode = args.firstOrNull { it.type() == "string" } ?: return
            val (module, moduleSpan) = stringValue(parser, moduleNode) ?: return
            loadFiles.add(module to moduleSpan)

            for (arg in args.drop(1)) {
                when (arg.type()) {
                    "string" -> {
                        val (sym, symSpan) = stringValue(parser, arg) ?: continue
                        // A positional symbol is bound under its own name and has no alias span.
                        loadBindings.add(BzlLoadBinding(module, sym, sym, symSpan, null))
                    }
                    "keyword_argument" -> {
                        val name = arg.child("name") ?: continue
                        val value = arg.child("value") ?: continue
                        // Keyword arguments whose value is not a string literal are skipped.
                        val valueNode = if (value.type() == "string") value else null
                        val (sym, symSpan) = valueNode?.let { stringValue(parser, it) } ?: continue
                        val alias = parser.text(name).trim()
                        loadBindings.add(BzlLoadBinding(module, sym, alias, symSpan, Span.of(name)))
                    }
                }
            }
        }

        private fun collectRule(
            parser: HclParser,
            path: Path,
            call: ParseNode,
            callee: ParseNode?,
            ruleName: String?,
            ruleDecls: MutableList<BzlRuleDecl>,
            targetRefs: MutableList<BzlTargetRef>,
            identRefs: MutableList<BzlIdentRef>,
            pathRefs: MutableList<BzlPathRef>,
        ) {
            val args = call.child("arguments")?.namedChildren() ?: emptyList()
            // Finds the target name from a name = "..." keyword argument. For cc_library(name =
            // "lib"), nameValue is "lib" with its span.
            val nameArg = args.firstOrNull {
                it.type() == "keyword_argument" && it.child("name")?.let { n -> parser.text(n) } == "name"
            }
            val nameValue = nameArg?.child("value")?.let { if (it.type() == "string") stringValue(parser, it) else null }

            if (callee != null && !ruleName.isNullOrEmpty()) {
                // The callee is recorded as a reference owned by the target name, or by the rule
                // name when there is none.
                identRefs.add(BzlIdentRef(ruleName, Span.of(callee), nameValue?.first ?: ruleName))
            }

            // A rule declaration is recorded only when the call has a string name and the callee
            // is not in BzlNames.builtinNames().
            if (nameValue != null && !ruleName.isNullOrEmpty() && !BzlNames.builtinNames().contains(ruleName)) {
                ruleDecls.add(BzlRuleDecl(
                    ruleName,
                    nameValue.first,
                    path,
                    nameValue.second,
                ))
            }

            for (arg in args) {
                // The name argument is skipped, so the target's own name string is not collected
                // as a path reference.
                if (arg === nameArg) continue
                collectRefs(parser, arg, owner = nameValue?.first ?: ruleName, targetRefs, identRefs, pathRefs)
            }
        }

        private fun collectRefs(
            parser: HclParser,
            node: ParseNode?,
            owner: String?,
            targetRefs: MutableList<BzlTargetRef>,
            identRefs: MutableList<BzlIdentRef>,
            pathRefs: MutableList<BzlPathRef>,
        ) {
            // Each string is sorted by prefix: "//" or ":" makes a target reference, "@" is
            // ignored, and anything else becomes a path reference. Calls with identifier callees
            // become identifier references. All entries carry the given owner.
            if (node == null) return
            // Glob excludes are computed once per scanned subtree, so that include patterns can be
            // looked up by span as strings are met.
            val globExcludes = collectGlobs(parser, node)
            for (expr in node.descendants()) {
                when (expr.type()) {
                    "string" -> {
                        val (value, span) = stringValue(parser, expr) ?: continue
                        when {
                            value.startsWith("//") || value.startsWith(":") ->
                                targetRefs.add(BzlTargetRef(value, span, owner))
                            value.startsWith("@") -> Unit
                            else -> {
                                // The key is the whole string node's span, matching collectGlobs.
                                // For glob(["*.cc"], exclude = ["a.cc"]), "*.cc" gets the excludes
                                // ["a.cc"], while "a.cc" itself is also added as a path reference
                                // with no excludes.
                                val excludes = globExcludes[Span.of(expr)] ?: emptyList()
                                pathRefs.add(BzlPathRef(value, span, excludes))
                            }
                        }
                    }
                    "call" -> {
                        val function = expr.child("function")
                        if (function?.type() == "identifier") {
                            identRefs.add(BzlIdentRef(parser.text(function).trim(), Span.of(function), owner))
                        }
                    }
                }
            }
        }

        /** Maps each glob include pattern's span to the exclude patterns of the same glob call. */
        private fun collectGlobs(parser: HclParser, node: ParseNode): Map<Span, List<String>> {
            val out = HashMap<Span, List<String>>()
            for (call in node.descendants()) {
                if (call.type() != "call") continue
                val function = call.child("function")
                // The callee name is compared untrimmed.
                val name = function?.takeIf { it.type() == "identifier" }?.let { parser.text(it) }
                if (name != "glob") continue
                val args = call.child("arguments")?.namedChildren() ?: emptyList()
                // The include list is the first positional list argument, with an include =
                // keyword as a fallback. Globs without one are skipped.
                val include = args.firstOrNull { it.type() == "list" } ?: findKeywordArg(args, parser, "include")
                val exclude = findKeywordArg(args, parser, "exclude")
                if (include == null) continue
                val excludePatterns = (exclude?.namedChildren() ?: emptyList())
                    .filter { it.type() == "string" }
                    .mapNotNull { stringValue(parser, it)?.first }
                for (item in include.namedChildren()) {
                    if (item.type() == "string") {
                        out[Span.of(item)] = excludePatterns
                    }
                }
            }
            return out
        }

        /** Returns a string literal's inner text and its span, or null when the text is empty. */
        private fun stringValue(parser: HclParser, node: ParseNode): Pair<String, Span>? {
            // A string_content child gives the text between the quotes and its narrower span.
            // Otherwise the whole literal is unquoted and the whole node's span is used. Empty
            // strings yield null, so they never produce references or bindings.
            val content = node.firstChildOfType("string_content")
            return if (content != null) {
                val value = parser.text(content)
                if (value.isEmpty()) null else value to Span.of(content)
            } else {
                HclParserFactory.unquote(parser.text(node))
                    .takeIf { it.isNotEmpty() }
                    ?.let { it to Span.of(node) }
            }
        }

        /**
         * Returns the value node of the first keyword argument named key, or null when it is
         * absent or has no value.
         */
        private fun findKeywordArg(args: List<ParseNode>, parser: HclParser, key: String): ParseNode? =
            args.firstOrNull { it.type() == "keyword_argument" && it.child("name")?.let { n -> parser.text(n) } == key }
                ?.child("value")
    }
}
