/*
 * Parses HCL text into an HclFile whose blocks, top-level attributes, Terragrunt inputs and
 * traversals all come from the root node's body. When the parser factory returns null or the root
 * has no body, the file keeps its source but every list is empty. A locals block is split into one
 * "local" block per attribute. Each traversal is tagged with the address of the smallest block
 * span containing its start, the same innermost rule findBlock uses.
 */
package app.graphql

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.terraform.TfAttribute
import com.altatix.navigation.structure.terraform.TfBlock
import com.altatix.navigation.structure.terraform.TfLabel
import com.altatix.navigation.structure.terraform.TfTraversal
import java.nio.file.Path

/** A parsed HCL document with its Terraform blocks, attributes and traversals. */
class HclFile(
    val path: Path,
    val source: HclSource,
    val blocks: List<TfBlock>,
    val attributes: List<TfAttribute>,
    val traversals: List<TfTraversal>,
    /** Parsed `inputs = { ... }` assignments from Terragrunt files. */
    val inputs: List<TfAttribute> = emptyList(),
) {
    /**
     * Returns the innermost terraform block containing [offset].
     */
    fun findBlock(offset: Int): TfBlock? =
        blocks.filter { it.span.contains(offset) }.minByOrNull { it.span.end - it.span.start }

    companion object Parser {
        fun parse(
            path: Path,
            text: String,
        ): HclFile {
            val source = HclSource(text)
            // The source is built before parsing, so even a file that fails to parse can still
            // expose its text.
            val parser = HclParserFactory.parse("terraform", text)
                ?: return HclFile(path, source, emptyList(), emptyList(), emptyList(), emptyList())
            val root = parser.rootNode()
            val body = root.child("body")
                ?: return HclFile(path, source, emptyList(), emptyList(), emptyList(), emptyList())
            // flatMap is needed because one locals node expands to several TfBlocks, while other
            // block nodes yield one or none.
            val blocks = body.children().filter { it.type() == "block" }.flatMap { parseBlocks(parser, it) }
            val bodyAttrs = body.children().filter { it.type() == "attribute" }
            val attrs = bodyAttrs.mapNotNull { node -> parseAttribute(parser, node) }
            // Only top-level attributes named exactly inputs are read, and if several exist their
            // entries are concatenated.
            val inputs = bodyAttrs
                .filter { it.child("identifier")?.let(parser::text) == "inputs" }
                .flatMap { parseInputs(parser, it.child("expression")) }
            // The address is assigned only after all blocks exist: with block spans 0–100 and
            // 10–40, a traversal starting at 15 takes the inner block's address, and one outside
            // every block gets null.
            val traversals = body.descendants()
                .flatMap { node -> node.expandTraversals(parser) }
                .map { it.copy(address = blocks.filter { block -> block.span.contains(it.span.start) }.minByOrNull { block -> block.span.end - block.span.start }?.address) }
                .toList()
            return HclFile(path, source, blocks, attrs, traversals, inputs)
        }

        private fun parseBlocks(
            parser: HclParser,
            node: ParseNode,
        ): List<TfBlock> {
            // A block node without an identifier child is dropped entirely.
            val type = node.child("identifier")?.let(parser::text) ?: return emptyList()
            // The first identifier child is the block type, so dropping one leaves the labels:
            // `resource "x" "y"` gives type resource and labels x, y.
            val labels = node.children()
                .filter { it.type() == "string_lit" || it.type() == "identifier" }
                .drop(1)
                .map { parseLabel(parser, it) }
            // Each local becomes its own block spanning just its attribute node and labelled with
            // its name, so lookups by offset resolve to the individual local rather than the whole
            // locals block.
            if (type == "locals") {
                return (node.child("body")?.children()?.filter { it.type() == "attribute" } ?: emptyList<ParseNode>())
                    .mapNotNull { child ->
                        parseAttribute(parser, child)?.let { attr ->
                            TfBlock("local", listOf(TfLabel(attr.name, attr.nameSpan)), Span.of(child), listOf(attr))
                        }
                    }
            }
            val attrs = (node.child("body")?.children()?.filter { it.type() == "attribute" } ?: emptyList<ParseNode>())
                .mapNotNull { parseAttribute(parser, it) }

            return listOf(TfBlock(type, labels, Span.of(node), attrs))
        }

        private fun parseLabel(
            parser: HclParser,
            node: ParseNode,
        ): TfLabel {
            // A quoted label keeps only template_literal parts, and its span runs from the first
            // part to the last, excluding the quotes.
            if (node.type() == "identifier") return TfLabel(parser.text(node), Span.of(node))
            val parts = node.children().filter { it.type() == "template_literal" }
            // An empty quoted label gets an empty name and a zero-width span just after the
            // opening quote.
            if (parts.isEmpty()) return TfLabel("", Span(node.startOffset() + 1, node.startOffset() + 1))
            return TfLabel(parts.joinToString("") { templateText(parser, it) }, Span(parts.first().startOffset(), parts.last().endOffset()))
        }

        private fun parseAttribute(
            parser: HclParser,
            node: ParseNode,
        ): TfAttribute? {
            // Returning null here lets callers drop incomplete attributes through mapNotNull.
            val id = node.child("identifier") ?: return null
            val expr = node.child("expression") ?: return null
            // The raw expression text is always kept, and the string value is filled only for
            // plain literals.
            return TfAttribute(parser.text(id), Span.of(id), parser.text(expr), Span.of(expr), parseStringValue(parser, expr), expr.findParentConfigName(parser))
        }

        private fun parseInputs(
            parser: HclParser,
            node: ParseNode?,
        ): List<TfAttribute> {
            if (node == null) return emptyList()
            // Only an object literal such as `inputs = { a = 1 }` is read, and any other
            // expression form gives no inputs.
            val collection = node.child("collection_value") ?: return emptyList()
            return collection.child("object")?.children()
                ?.filter { it.type() == "object_elem" }
                ?.mapNotNull { elem ->
                    val exprs = elem.children().filter { it.type() == "expression" }
                    val keyNode = exprs.getOrNull(0) ?: return@mapNotNull null
                    val valueNode = exprs.getOrNull(1) ?: return@mapNotNull null
                    // A key may be a bare identifier or a quoted string, and any other key
                    // expression skips the element.
                    val nameLabel = keyNode.child("variable_expr")?.child("identifier")
                        ?.let { TfLabel(parser.text(it), Span.of(it)) }
                        ?: keyNode.child("literal_value")?.child("string_lit")?.let { parseLabel(parser, it) }
                        ?: return@mapNotNull null
                    TfAttribute(nameLabel.text, nameLabel.span, parser.text(valueNode), Span.of(valueNode), parseStringValue(parser, valueNode), valueNode.findParentConfigName(parser))
                } ?: emptyList()
        }

        /**
         * Only a direct function_call child named find_in_parent_folders counts, so wrapped or
         * nested calls return null.
         */
        private fun ParseNode.findParentConfigName(parser: HclParser): String? {
            val fc = child("function_call") ?: return null
            val name = fc.child("identifier")?.let(parser::text)
            if (name != "find_in_parent_folders") return null
            val args = fc.child("function_arguments")?.children()
            val firstArg = args?.firstOrNull { it.type() == "expression" }
            // The default applies both with no arguments and when the first argument is not a
            // plain string: `find_in_parent_folders("root.hcl")` gives root.hcl, while
            // `find_in_parent_folders()` gives terragrunt.hcl.
            return firstArg?.let { parseStringValue(parser, it) } ?: "terragrunt.hcl"
        }

        private fun parseStringValue(
            parser: HclParser,
            node: ParseNode,
        ): String? {
            // The chain must be exactly expression, then a single literal_value, then a single
            // string_lit, otherwise the value is null.
            val lv = node.children().singleOrNull() ?: return null
            if (lv.type() != "literal_value") return null
            val lit = lv.children().singleOrNull() ?: return null
            if (lit.type() != "string_lit") return null
            val parts = lit.children()
            // Any interpolation or directive makes the value unknowable statically, so null is
            // returned rather than partial text.
            if (
                parts.any { it.type() == "template_interpolation" || it.type() == "template_directive" }
            ) {
                return null
            }
            return parts
                .filter { it.type() == "template_literal" }
                .joinToString("") { templateLiteralText(parser, it) }
        }

        /**
         * Scans direct children only, and parse reaches nested expressions by calling this on
         * every descendant.
         */
        private fun parseTraversals(
            parser: HclParser,
            node: ParseNode,
        ): List<TfTraversal> {
            val children = node.children()
            val out = mutableListOf<TfTraversal>()
            children.indices.forEach { index ->
                if (children[index].type() != "variable_expr") return@forEach
                val root = children[index].child("identifier") ?: return@forEach
                // Keys are the get_attr siblings directly following the root, so `module.vpc.id`
                // gives root module and keys vpc, id, and an index or other step ends the chain.
                val keys = children
                    .drop(index + 1)
                    .takeWhile { it.type() == "get_attr" }
                    .mapNotNull { it.child("identifier") }
                out.add(
                    TfTraversal(
                        TfLabel(parser.text(root), Span.of(root)),
                        keys.map { TfLabel(parser.text(it), Span.of(it)) },
                        null,
                    ),
                )
            }
            return out
        }

        private fun ParseNode.expandTraversals(parser: HclParser): Iterable<TfTraversal> =
            parseTraversals(parser, this)

        /**
         * Both text helpers return the node's raw text, one for labels and one for string values.
         */
        private fun templateText(
            parser: HclParser,
            node: ParseNode,
        ): CharSequence = parser.text(node)

        private fun templateLiteralText(
            parser: HclParser,
            node: ParseNode,
        ): CharSequence = parser.text(node)
    }
}
